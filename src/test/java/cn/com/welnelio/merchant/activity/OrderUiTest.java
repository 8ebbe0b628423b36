package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.UiTest;
import cn.com.welnelio.merchant.Welcome;
import cn.com.welnelio.merchant.util.XListView;

/** What the order tests share: starting the app and logging in, opening the order lists, reading and tapping order rows. */
@Config(qualifiers = "w360dp-h2000dp")
public abstract class OrderUiTest extends UiTest {

	/** The first page of 全部订单. */
	protected static final List<String> ALL_FIRST_PAGE = Arrays.asList("100003", "100002", "100001", "100007", "100009");
	/** The first page of 待发货. */
	protected static final List<String> WAITING_FIRST_PAGE = Arrays.asList("100003", "100002", "100001", "100004", "100005");

	/** Starts the app (Welcome fetches the courier list), logs in and returns the hub. */
	protected static MainActivity hub() {
		open(Welcome.class);
		return login(next(LoginActivity.class));
	}

	/** The order rows of a list on screen, top to bottom. */
	protected static List<View> rows(Activity a, int listId) {
		return rowsHolding(a, listId, R.id.order_number_text1);
	}

	/** The order numbers of a list on screen ("订单号:100001" gives "100001"). */
	protected static List<String> orders(Activity a, int listId) {
		List<String> orders = new ArrayList<>();
		for (View row : rows(a, listId)) {
			orders.add(text(row, R.id.order_number_text1).replace("订单号:", ""));
		}
		return orders;
	}

	/**
	 * The whole list is compared in order, so a missing, extra or reordered row keeps this
	 * waiting.
	 */
	protected static void waitForOrders(Activity a, int listId, List<String> expected) {
		waitUntil("orders " + expected, () -> expected.equals(orders(a, listId)));
	}

	/** Taps the row of an order. */
	protected static void openRow(Activity a, int listId, String order) {
		tapRow(a.findViewById(listId), rowShowing(a, listId, R.id.order_number_text1, "订单号:" + order));
	}

	/** Taps the row of a plain list (history, couriers) that shows the text. */
	protected static void tapItem(ListView list, String item) {
		// Pending work on the main looper is run first, so the rows are laid out before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getCount(); i++) {
			// getChildAt counts from the first visible row, and a position off screen gives null.
			// Only rows on screen can be tapped.
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			if (row != null && item.equals(itemText(row))) {
				tapRow(list, row);
				return;
			}
		}
		// Reached when no row on screen shows exactly this text.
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
		// The search is depth first, so the first TextView in layout order wins. A row without
		// text gives null.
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

	/** The popup window the screen opened last. */
	protected static PopupWindow popup() {
		shadowOf(Looper.getMainLooper()).idle();
		// The looper is idled first, so a popup opened by posted work is the one returned.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Pulls the list down and waits until the list it asked for is back (the screens log each reply under "dzq"). */
	protected static void refresh(Activity a, int listId) {
		// Replies are counted before the pull, so a listMerchantOrder line logged earlier cannot
		// end the wait.
		long before = listReplies();
		pullDown(a.findViewById(listId));
		waitUntil("the refreshed list", () -> listReplies() > before);
	}

	private static long listReplies() {
		return ShadowLog.getLogsForTag("dzq").stream()
				.filter(l -> l.msg.contains("listMerchantOrder")).count();
	}

	/** Pulls the list down, after clearing the toasts so that the next one can be waited for. */
	protected static void pull(Activity a, int listId) {
		// Without the reset, a toast left from earlier with the same text would end the caller's
		// wait at once.
		ShadowToast.reset();
		pullDown(a.findViewById(listId));
	}

	/** Taps 查看更多 under the list, after clearing the toasts. */
	protected static void loadMore(Activity a, int listId) {
		ShadowToast.reset();
		((XListView) a.findViewById(listId)).getmFooterView().performClick();
	}

	/**
	 * Taps 查看更多 three times: a failed request and a refused one each say so, and the third, which
	 * the server answers again, asks for the page that they missed.
	 */
	protected void loadMoreAfterAFailureAndARefusal(Activity a, int listId) {
		// 503 is shown as NO_INTERNET, while a 200 carrying SERVER_FAULT gets its own message.
		server.answerEveryCall(503, "down");
		loadMore(a, listId);
		waitForToast(NO_INTERNET);
		server.answerEveryCall(200, SERVER_FAULT);
		loadMore(a, listId);
		waitForToast("服务器内部错误");
		// With (0, null) the server answers again, so this tap has to fetch the page both failures
		// missed. The caller waits for it.
		server.answerEveryCall(0, null);
		loadMore(a, listId);
	}

	/** Taps 查看更多 while the device is offline and waits for the screen to say so. */
	protected static void loadMoreOffline(Activity a, int listId) {
		online(false);
		loadMore(a, listId);
		waitForToast(NO_INTERNET);
		// The device is put back online so the steps after it can reach the server.
		online(true);
	}

	/** No loading dialog (加载中) is left showing. */
	protected static void assertNoLoading() {
		// Dialogs that were shown and then dismissed stay in the shown list. Only one still
		// showing with loading_tv fails this.
		assertTrue(ShadowDialog.getShownDialogs().stream()
				.noneMatch(d -> d.isShowing() && d.findViewById(R.id.loading_tv) != null));
	}

	/** Logs in and opens 全部订单. */
	protected static AllOederActivity allOrders() {
		return allOrders(hub());
	}

	/** Opens 全部订单 from the hub. */
	protected static AllOederActivity allOrders(MainActivity hub) {
		tap(hub, R.id.main_rl_qbdd);
		return next(AllOederActivity.class);
	}

	/** Opens 待发货 from the hub and waits for its first page. */
	protected static WaitForSendGoodsActivity waitingOrders(MainActivity hub) {
		tap(hub, R.id.main_rl_dfh);
		WaitForSendGoodsActivity waiting = next(WaitForSendGoodsActivity.class);
		waitForOrders(waiting, R.id.order_listview, WAITING_FIRST_PAGE);
		return waiting;
	}

	/** Picks the tab (button_1..4) of 全部订单, waits for its first page and opens the order's detail. */
	protected static TodayOederDetailsActivity detailFromTab(AllOederActivity all, int tab, List<String> firstPage,
			String order) {
		// Another tab is tapped only once 全部 has shown rows, so the list awaited next is the
		// chosen tab's.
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
		// The order number fills in after the detail's request returns, so this waits for it to
		// show this order.
		waitUntil("the detail of " + order, () -> order.equals(text(detail, R.id.order_number)));
		return detail;
	}

	/**
	 * Confirms the success dialog of a screen that handles an order (shipping, pickup); that screen and
	 * the order's detail close and 待发货 drops the order.
	 */
	protected static void confirmSuccess(Activity handling, TodayOederDetailsActivity detail,
			WaitForSendGoodsActivity waiting) {
		// The order matters. The handling screen closes and its result reaches the detail, and
		// only then does the detail close and pass its own result to 待发货.
		dialogSaying("操作成功").findViewById(R.id.quit_ok).performClick();
		assertTrue(handling.isFinishing());
		returnResult(handling, detail);
		assertTrue(detail.isFinishing());
		returnResult(detail, waiting);
	}
}
