package cn.com.welnelio.merchant;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.com.welnelio.merchant.activity.LoginActivity;
import cn.com.welnelio.merchant.activity.MainActivity;
import cn.com.welnelio.merchant.util.XListView;
import stubserver.BackendServer;

/** Runs the app's screens under Robolectric against the backend replacement from stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class UiTest {

	/**
	 * Each test gets a fresh backend, so data changed by one test never reaches the next;
	 * restartServerWithSeed replaces this handle.
	 */
	protected BackendServer.Handle server;

	@Before
	public void startServer() throws Exception {
		// restartServerWithSeed starts on this same port, so a change of port has to be made in
		// both places.
		server = BackendServer.start(18080);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The screens' toast for no network, and for a request that failed. */
	protected static final String NO_INTERNET = "网络连接失败，请检查网络";

	/** An error reply of the backend that is not the login-expired code 21. */
	protected static final String SERVER_FAULT = "{\"code\":\"99\",\"message\":\"服务器内部错误\",\"solution\":\"服务器处理出错，请稍后再试\"}";

	/** How long waitUntil waits before it fails. */
	protected static final long WAIT_MILLIS = 10000;

	/** Runs the main looper until the condition holds (network replies arrive through it). */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		waitUntil(what, WAIT_MILLIS, condition);
	}

	/** Runs the main looper until the condition holds; fails after timeoutMillis. */
	protected static void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
		// The deadline uses the wall clock because replies come in on other threads in real time,
		// which idling the looper does not move forward.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			// Idles before each check so that callbacks posted by a reply have run when the
			// condition is tested.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// Gives the network threads time to answer. At the default 10000 ms this allows
				// roughly 500 passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps polling until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		// fail throws, so a caller never goes on past a condition that did not hold.
		fail("timed out waiting for " + what);
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		// setup runs the screen through create, start and resume and makes it visible, as a launch
		// would.
		return controller.setup().get();
	}

	protected static <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** Waits for the next screen that the app starts, and opens it as Android would. */
	protected static <T extends Activity> T next(Class<T> cls) {
		// Opens the screen with the intent the app built, so the extras the app put in reach it.
		return open(cls, nextStarted(cls, WAIT_MILLIS));
	}

	/** Waits (at most timeoutMillis) for the app to start the screen, and answers the intent that started it. */
	protected static Intent nextStarted(Class<? extends Activity> cls, long timeoutMillis) {
		return nextStarted("a started " + cls.getSimpleName(), timeoutMillis,
				i -> cls.getName().equals(i.getComponent().getClassName()));
	}

	/** Waits for the next intent the app starts that is wanted, passing over the others. */
	protected static Intent nextStarted(String what, long timeoutMillis, Predicate<Intent> wanted) {
		// A one-element array, because the lambda can only capture effectively final locals.
		Intent[] started = new Intent[1];
		waitUntil(what, timeoutMillis, () -> {
			// getNextStartedActivity takes the intent off the queue, so unwanted intents passed
			// over here are gone for later calls too.
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			while (i != null && !wanted.test(i)) {
				i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			started[0] = i;
			// An empty queue counts as not yet, and waitUntil polls again.
			return i != null;
		});
		return started[0];
	}

	/** Logs in as the seed merchant and returns the hub. */
	protected static MainActivity login() {
		return login(open(LoginActivity.class));
	}

	/** Logs in on that login screen as the seed merchant and returns the hub. */
	protected static MainActivity login(LoginActivity screen) {
		// These must be the name and password of the merchant in stubs/data/seed.json.
		submitLogin(screen, "merchant", "123456");
		return next(MainActivity.class);
	}

	/** Types the name and the password into the login screen and taps 登录. */
	protected static void submitLogin(LoginActivity screen, String name, String password) {
		type(screen, R.id.login_edit_name, name);
		type(screen, R.id.login_edit_pass, password);
		tap(screen, R.id.login_linear_login);
	}

	/** Logs in and opens the screen of the hub's entry with that id. */
	protected static <T extends Activity> T loginAndOpen(int hubEntryId, Class<T> screen) {
		tap(login(), hubEntryId);
		return next(screen);
	}

	/** The app's preferences, where it keeps the session and the express dictionary. */
	protected static SharedPreferences preferences() {
		// The name must be the one the app opens, or the test reads a different, empty file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Welnelio", Context.MODE_PRIVATE);
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void tap(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + id, v);
		v.performClick();
		// performClick runs the handler at once; idling runs what it posted. Network replies still
		// need waitUntil.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Text of the view id in a row, or null when the row has no such view. */
	protected static String text(View row, int id) {
		TextView v = row.findViewById(id);
		return v == null ? null : v.getText().toString();
	}

	protected static boolean shown(Activity a, int id) {
		// Throws when the screen has no view with that id.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Types into a search box and presses the keyboard's done key. */
	protected static void searchFor(Activity screen, int fieldId, String words) {
		EditText field = screen.findViewById(fieldId);
		field.setText(words);
		// Calls the editor action listener with DONE, as the keyboard's done key does.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The rows of a list on screen that hold the view viewId (its header and footer do not), top to
	 * bottom; none while the list is hidden.
	 */
	protected static List<View> rowsHolding(Activity a, int listId, int viewId) {
		shadowOf(Looper.getMainLooper()).idle(); // lets the list lay out its rows
		ListView list = a.findViewById(listId);
		List<View> rows = new ArrayList<>();
		if (list.getVisibility() != View.VISIBLE) {
			return rows;
		}
		// Only laid-out children are seen, so rows scrolled off screen are not counted. The tall
		// screens set by @Config in the tests keep every row on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(viewId) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	/** What those rows show in the view viewId, top to bottom. */
	protected static List<String> textsIn(Activity a, int listId, int viewId) {
		List<String> texts = new ArrayList<>();
		for (View row : rowsHolding(a, listId, viewId)) {
			texts.add(text(row, viewId));
		}
		return texts;
	}

	/** The first of those rows that shows the text in the view viewId. */
	protected static View rowShowing(Activity a, int listId, int viewId, String text) {
		for (View row : rowsHolding(a, listId, viewId)) {
			if (text.equals(text(row, viewId))) {
				return row;
			}
		}
		// The message lists what the rows did show, to make a mismatch readable.
		throw new AssertionError("no row showing " + text + " in " + textsIn(a, listId, viewId));
	}

	/** Taps a row of a list as a finger would. */
	protected static void tapRow(ListView list, View row) {
		// getPositionForView counts header views, so the position matches what the item click
		// listener gets.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The latest dialog once it is showing the text in its view textId. */
	protected static Dialog dialogSaying(int textId, String text) {
		Dialog[] dialog = new Dialog[1];
		waitUntil("a dialog saying " + text, () -> {
			dialog[0] = ShadowDialog.getLatestDialog();
			// The latest dialog may have another layout, so the view is checked for null before
			// the cast.
			return dialog[0] != null && dialog[0].isShowing() && dialog[0].findViewById(textId) != null
					&& text.equals(((TextView) dialog[0].findViewById(textId)).getText().toString());
		});
		return dialog[0];
	}

	/** The latest dialog once it is showing, as MyDialog shows quit_builder. */
	protected static Dialog dialogSaying(String message) {
		return dialogSaying(R.id.quit_message, message);
	}

	/** Hands what a finished screen set as its result to the screen that started it. */
	protected static void returnResult(Activity finished, Activity caller) {
		// Robolectric matches this intent against the caller's startActivityForResult to find the
		// request code, so the finished screen must have been opened with the very intent the
		// caller started, as next does.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the latest toast, which ToastShow puts in its own view. */
	protected static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		// ToastShow's custom view holds the text; a plain toast has none, so the text given to the
		// toast is read instead.
		TextView view = toast.getView() == null ? null : toast.getView().findViewById(R.id.toastbtom_text);
		return view != null ? view.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	protected static void waitForToast(String text) {
		waitUntil("toast " + text, () -> text.equals(latestToast()));
	}

	/** Taps 查看更多 under a list that holds all there is, and waits for its 没有更多数据了！. */
	protected static void askForMore(Activity screen, int listId) {
		// Clears earlier toasts, so a 没有更多数据了！ left over from before cannot end the wait.
		ShadowToast.reset();
		((XListView) screen.findViewById(listId)).getmFooterView().performClick();
		waitForToast("没有更多数据了！");
	}

	/**
	 * Restarts the backend on a copy of stubs/data/seed.json changed by {@code edit}, for a test that
	 * needs data the shared seed does not hold (more rows, or none of a kind).
	 */
	protected void restartServerWithSeed(Consumer<JsonObject> edit) throws Exception {
		// Stopped first because the new server takes the same port.
		server.stop();
		JsonObject seed = JsonParser.parseString(
				new String(Files.readAllBytes(Paths.get("stubs/data/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
		edit.accept(seed);
		Path file = Files.createTempFile("seed", ".json");
		Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
		// The server reads the seed path only while it starts. The property is cleared and the
		// file deleted afterwards, so later starts use the shared seed.
		System.setProperty("stubserver.seed", file.toString());
		try {
			server = BackendServer.start(18080);
		} finally {
			System.clearProperty("stubserver.seed");
			Files.delete(file);
		}
	}

	/** Pulls a list down with a finger from its top and lets go (an XListView then refreshes). */
	protected static void pullDown(ListView list) {
		// All events share one time t. The finger goes down at y 10 and moves from 40 to 640 in
		// steps of 30 (21 moves), a 630 px pull.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 40; y <= 640; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 640, 0));
		// Lays the list out as a frame would, so a list whose rows changed without notifying its
		// adapter fails inside this pull.
		layOut(list);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lays a list out again at once, without measuring it first, as a frame may while a request is
	 * out: a list whose rows changed without its adapter telling it throws here.
	 */
	protected static void layOut(ListView list) {
		// The bottom moves one pixel away and back, so each call changes the bounds and lays out
		// the rows, ending where the list began.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
	}

	/**
	 * Lets an ended pull's header slide back in (Robolectric draws no frames, so its scroll is run
	 * here); without it, pulls pile the header up and push the rows off screen.
	 */
	protected static void headerBack(ListView list) {
		// Moves the looper clock a second on so the header's scroll runs to its end; computeScroll
		// then applies it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.computeScroll();
	}

	/**
	 * Kept between calls so online(true) can put back the network that online(false) took away.
	 * Call online(false) first: until then this is null, which means no network.
	 */
	private static NetworkInfo network;

	/** Takes the device off its network, or puts it back on, as Tools.isConnect sees it. */
	protected static void online(boolean on) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		if (!on) {
			// Saved only when going offline; going online again reuses it.
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
	}
}
