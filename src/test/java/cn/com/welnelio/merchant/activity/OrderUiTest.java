package cn.com.welnelio.merchant.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.UiTest;
import cn.com.welnelio.merchant.Welcome;

/** What the order tests share: starting the app and logging in, reading and tapping order rows, dialogs, results. */
@Config(qualifiers = "w360dp-h2000dp")
public abstract class OrderUiTest extends UiTest {

	/** Starts the app (Welcome fetches the courier list), logs in and returns the hub. */
	protected static MainActivity hub() {
		open(Welcome.class);
		LoginActivity login = next(LoginActivity.class);
		type(login, R.id.login_edit_name, "merchant");
		type(login, R.id.login_edit_pass, "123456");
		tap(login, R.id.login_linear_login);
		return next(MainActivity.class);
	}

	/** The order rows of a list on screen, top to bottom. */
	protected static List<View> rows(Activity a, int listId) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = a.findViewById(listId);
		List<View> rows = new ArrayList<>();
		if (list.getVisibility() != View.VISIBLE) {
			return rows;
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.order_number_text1) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	/** The order numbers of a list on screen ("订单号:100001" gives "100001"). */
	protected static List<String> orders(Activity a, int listId) {
		List<String> orders = new ArrayList<>();
		for (View row : rows(a, listId)) {
			orders.add(text(row, R.id.order_number_text1).replace("订单号:", ""));
		}
		return orders;
	}

	protected static void waitForOrders(Activity a, int listId, List<String> expected) {
		waitUntil("orders " + expected, () -> expected.equals(orders(a, listId)));
	}

	/** Taps the row of an order. */
	protected static void openRow(Activity a, int listId, String order) {
		ListView list = a.findViewById(listId);
		for (View row : rows(a, listId)) {
			if (text(row, R.id.order_number_text1).equals("订单号:" + order)) {
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no order " + order + " in " + orders(a, listId));
	}

	/** Taps the row of a plain list (history, couriers) that shows the text. */
	protected static void tapItem(ListView list, String item) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			if (row != null && item.equals(itemText(row))) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + item);
	}

	/** The texts of a plain list's rows on screen. */
	protected static List<String> items(ListView list) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			items.add(itemText(list.getChildAt(i)));
		}
		return items;
	}

	/** The first text in a row. */
	private static String itemText(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				String t = itemText(g.getChildAt(i));
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The latest dialog once it is showing, as MyDialog shows quit_builder. */
	protected static Dialog dialogSaying(String message) {
		Dialog[] dialog = new Dialog[1];
		waitUntil("a dialog saying " + message, () -> {
			dialog[0] = ShadowDialog.getLatestDialog();
			return dialog[0] != null && dialog[0].isShowing() && dialog[0].findViewById(R.id.quit_message) != null
					&& message.equals(((TextView) dialog[0].findViewById(R.id.quit_message)).getText().toString());
		});
		return dialog[0];
	}

	/** The popup window the screen opened last. */
	protected static PopupWindow popup() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Pulls the list down and waits until the list it asked for is back (the screens log each reply under "dzq"). */
	protected static void refresh(Activity a, int listId) {
		long before = listReplies();
		pullDown(a.findViewById(listId));
		waitUntil("the refreshed list", () -> listReplies() > before);
	}

	private static long listReplies() {
		return ShadowLog.getLogsForTag("dzq").stream()
				.filter(l -> l.msg.contains("listMerchantOrder")).count();
	}

	/** Hands what a finished screen set as its result to the screen that started it. */
	protected static void returnResult(Activity finished, Activity caller) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in and opens 全部订单. */
	protected static AllOederActivity allOrders() {
		tap(hub(), R.id.main_rl_qbdd);
		return next(AllOederActivity.class);
	}

	/** Picks the tab (button_1..4) of 全部订单, waits for its first page and opens the order's detail. */
	protected static TodayOederDetailsActivity detailFromTab(AllOederActivity all, int tab, List<String> firstPage,
			String order) {
		if (tab != R.id.button_1) { // 全部 is the tab the screen opens on
			waitUntil("the first page", () -> !orders(all, R.id.order_listview).isEmpty());
			tap(all, tab);
		}
		waitForOrders(all, R.id.order_listview, firstPage);
		return openDetail(all, R.id.order_listview, order);
	}

	/** Taps the order's row and waits for its detail. */
	protected static TodayOederDetailsActivity openDetail(Activity list, int listId, String order) {
		openRow(list, listId, order);
		TodayOederDetailsActivity detail = next(TodayOederDetailsActivity.class);
		waitUntil("the detail of " + order, () -> order.equals(text(detail, R.id.order_number)));
		return detail;
	}
}
