/*
 * Covers the 今日订单 and 待发货 lists reached from the hub: the first page, load-more through the footer
 * until nothing is left, refresh without duplicates, empty lists, and recovery from failed,
 * refused or faulty replies. Two tests restart the server with a changed seed, to get an empty
 * list or six of today's orders.
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.util.XListView;

/** 今日订单 and 待发货: the orders waiting for shipment, five a page, newest first. */
public class OrderListTest extends OrderUiTest {

	@Test
	public void todaysListShowsTodaysOrdersToShipAndRefreshesWithoutDuplicates() {
		tap(hub(), R.id.main_rl_jrdd);
		TodayOederActivity today = next(TodayOederActivity.class);
		List<String> todays = Arrays.asList("100003", "100002", "100001");
		waitForOrders(today, R.id.todayorder_listview, todays);
		// The third row is order 100001, the oldest of today's three.
		View row = rows(today, R.id.todayorder_listview).get(2);
		assertEquals("李小明", text(row, R.id.order_person));
		assertEquals("3", text(row, R.id.order_count));
		assertEquals("139.80", text(row, R.id.order_money));

		XListView list = today.findViewById(R.id.todayorder_listview);
		// Today has only three orders, so the footer's load must answer with the no-more toast and
		// leave the list unchanged.
		list.getmFooterView().performClick(); // 查看更多
		waitForToast("没有更多数据了！");
		assertEquals(todays, orders(today, R.id.todayorder_listview));

		// Refreshing must replace rather than append: the same three orders, once each.
		refresh(today, R.id.todayorder_listview);
		assertEquals(todays, orders(today, R.id.todayorder_listview));
	}

	@Test
	public void waitingListLoadsMoreUntilNoMoreAndARefreshStartsOver() {
		WaitForSendGoodsActivity waiting = waitingOrders(hub());
		XListView list = waiting.findViewById(R.id.order_listview);

		list.getmFooterView().performClick();
		waitForOrders(waiting, R.id.order_listview,
				Arrays.asList("100003", "100002", "100001", "100004", "100005", "100006"));
		list.getmFooterView().performClick();
		waitForToast("没有更多数据了！");

		refresh(waiting, R.id.order_listview);
		assertEquals(WAITING_FIRST_PAGE, orders(waiting, R.id.order_listview));
	}

	@Test
	public void withNothingToShipBothListsSayThereAreNoOrders() throws Exception {
		restartServerWithSeed(seed -> {
			for (JsonElement o : seed.getAsJsonArray("orders")) {
				JsonObject order = o.getAsJsonObject();
				// Every order with status 102 is moved to 104, so neither list has anything left
				// to show.
				if (order.get("status").getAsInt() == 102) {
					order.addProperty("status", 104);
				}
			}
		});
		MainActivity hub = hub();
		tap(hub, R.id.main_rl_jrdd);
		TodayOederActivity today = next(TodayOederActivity.class);
		// Polled until the no-orders notice shows; the list itself must stay empty.
		waitUntil("the no-orders notice", () -> shown(today, R.id.eva_nodata));
		assertEquals("暂无订单", text(today, R.id.norecord_text_to));
		assertTrue(orders(today, R.id.todayorder_listview).isEmpty());

		tap(hub, R.id.main_rl_dfh);
		WaitForSendGoodsActivity waiting = next(WaitForSendGoodsActivity.class);
		waitUntil("the no-orders notice", () -> shown(waiting, R.id.eva_nodata));
		assertTrue(orders(waiting, R.id.order_listview).isEmpty());
	}

	@Test
	public void todaysListEndsAFailedOrRefusedRequestAndTheNextLoadsTheNextPage() throws Exception {
		restartServerWithSeed(seed -> {
			for (JsonElement o : seed.getAsJsonArray("orders")) {
				// With every order dated today, six qualify, one more than the first page holds.
				o.getAsJsonObject().addProperty("daysAgo", 0); // six of them to ship today
			}
		});
		tap(hub(), R.id.main_rl_jrdd);
		TodayOederActivity today = next(TodayOederActivity.class);
		// Five rows, a full first page, must be in place before the failing load-more is tried.
		waitUntil("the first page", () -> orders(today, R.id.todayorder_listview).size() == 5);
		loadMoreAfterAFailureAndARefusal(today, R.id.todayorder_listview);
		// The sixth order arrives only with the load-more that follows the failure and the
		// refusal.
		waitUntil("the second page", () -> orders(today, R.id.todayorder_listview).size() == 6);
	}

	@Test
	public void waitingListEndsAFailedOrRefusedRequestAndTheNextLoadsTheNextPage() {
		MainActivity hub = hub();
		server.answerEveryCall(503, "down");
		tap(hub, R.id.main_rl_dfh);
		WaitForSendGoodsActivity waiting = next(WaitForSendGoodsActivity.class);
		// The first load fails, so the list opens with the no-network toast and no loading left.
		waitForToast(NO_INTERNET);
		assertNoLoading();
		// Back to normal replies, after which the refresh must bring the first page.
		server.answerEveryCall(0, null);
		refresh(waiting, R.id.order_listview);
		waitForOrders(waiting, R.id.order_listview, WAITING_FIRST_PAGE);

		loadMoreOffline(waiting, R.id.order_listview);
		loadMoreAfterAFailureAndARefusal(waiting, R.id.order_listview);
		waitUntil("order 100006", () -> orders(waiting, R.id.order_listview).contains("100006"));

		// A reply with status 200 carrying a fault body must surface the server's message as a
		// toast.
		server.answerEveryCall(200, SERVER_FAULT);
		pull(waiting, R.id.order_listview);
		waitForToast("服务器内部错误");
		server.answerEveryCall(0, null);
		refresh(waiting, R.id.order_listview);
		waitForOrders(waiting, R.id.order_listview, WAITING_FIRST_PAGE);
	}

	@Test
	public void aReplyWithoutAListShowsNoOrdersInBothLists() {
		MainActivity hub = hub();
		tap(hub, R.id.main_rl_jrdd);
		TodayOederActivity today = next(TodayOederActivity.class);
		waitForOrders(today, R.id.todayorder_listview, Arrays.asList("100003", "100002", "100001"));
		// An empty object and a null list must each be read as no orders, giving the no-more toast
		// and the no-data notice.
		server.answerEveryCall(200, "{}");
		pull(today, R.id.todayorder_listview);
		waitForToast("没有更多数据了！");
		assertTrue(shown(today, R.id.eva_nodata));
		server.answerEveryCall(200, "{\"listMerchantOrder\":null}");
		pull(today, R.id.todayorder_listview);
		waitForToast("没有更多数据了！");

		// Normal replies again, so the waiting list can open with its first page before the empty
		// replies are served.
		server.answerEveryCall(0, null);
		WaitForSendGoodsActivity waiting = waitingOrders(hub);
		server.answerEveryCall(200, "{}");
		pull(waiting, R.id.order_listview);
		waitForToast("没有更多数据了！");
		assertTrue(shown(waiting, R.id.eva_nodata));
		server.answerEveryCall(200, "{\"listMerchantOrder\":null}");
		pull(waiting, R.id.order_listview);
		waitForToast("没有更多数据了！");
	}
}
