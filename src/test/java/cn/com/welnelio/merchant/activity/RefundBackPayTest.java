/*
 * Robolectric tests drive the 退款 screens (the list, its search and a request's detail) against the
 * test server and its seeded refund requests. Each test logs in, opens the list through
 * loginAndOpen, waits until the rows show the expected order numbers, then taps row or detail
 * buttons and checks toasts, dialogs and which rows remain. server.answerEveryCall switches the
 * replies to simulate a down server (503) or a server fault, and online(false) simulates a device
 * with no network. Tests set server.answerEveryCall(0, null) again before they expect the seeded
 * rows back. The private helpers at the end bind the shared request-list lookups to the
 * order-number view.
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.com.welnelio.merchant.MyGoodDetail;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.SearchBackPay;
import cn.com.welnelio.merchant.util.XListView;

/** 退款 (refund-only requests): the list, its search, a request's detail, agreeing and forcing the shipment. */
public class RefundBackPayTest extends RefundUiTest {

	/** The refund requests of the seed, newest first. */
	private static final List<String> REQUESTS = Arrays.asList("100004", "100010");

	/** What SERVER_FAULT says. */
	private static final String FAULT = "服务器内部错误";

	/**
	 * The first page once seedMoreRequests has run: the seed's two requests, then the first three
	 * added ones. A page holds five rows, so with five added (seven in all) 查看更多 brings two more,
	 * and a third tap finds none.
	 */
	private static final List<String> PAGE1 = Arrays.asList("100004", "100010", "100005", "100005", "100005");

	@Test
	public void listShowsNewestFirstLoadsMoreAndRefreshes() throws Exception {
		// Five added requests make seven in all, so the list needs exactly two pages.
		seedMoreRequests(5);
		BackPay list = openBackPay();
		waitForOrders(list, PAGE1);
		XListView listView = list.findViewById(R.id.refund_listview);

		listView.getmFooterView().performClick(); // 查看更多
		List<String> all = new ArrayList<>(PAGE1);
		all.addAll(Arrays.asList("100005", "100005"));
		waitForOrders(list, all);
		// The third page is empty, so the screen only toasts and keeps the seven rows it has.
		listView.getmFooterView().performClick();
		waitForToast("没有更多数据了！");
		assertEquals(all, orders(list));

		// A pull-down starts again from page 1, so the list shrinks back to the first five rows.
		pullDown(listView);
		waitForOrders(list, PAGE1);
	}

	@Test
	public void agreeingAndForcingFromTheListTakeTheRowsOffUntilTheListSaysItIsEmpty() {
		BackPay list = openBackPay();
		waitForOrders(list, REQUESTS);
		// The row's amount is shown with the ￥ sign and two decimals.
		assertEquals("￥65.00", ((TextView) row(list, "100004").findViewById(R.id.order_money)).getText().toString());

		row(list, "100004").findViewById(R.id.setting_btn_clear).performClick(); // 同意退款
		waitForToast("退款成功");
		// The list drops the row as soon as the action succeeds, without asking the server again.
		assertEquals(Arrays.asList("100010"), orders(list));
		row(list, "100010").findViewById(R.id.setting_btn_clear1).performClick(); // 强制发货
		waitForToast("强制发货成功");
		assertEquals(new ArrayList<String>(), orders(list));

		// Only a fresh reply can show the empty notice, and it also hides the list view itself.
		pullDownRequests(list);
		waitUntil("the no-request notice", () -> shown(list, R.id.eva_nodata));
		assertEquals(View.GONE, list.findViewById(R.id.refund_listview).getVisibility());
	}

	@Test
	public void detailShowsTheRequestWithItsGoodsAndTheBuyersPicture() {
		BackPay list = openBackPay();
		waitForOrders(list, REQUESTS);
		ReturnMoneyDetail detail = openDetail(list, row(list, "100010"), ReturnMoneyDetail.class);
		// The detail and its goods row arrive in separate steps, so both are waited for before
		// reading any field.
		waitUntil("the request", () -> "￥12.50".equals(text(detail, R.id.shitui)) && goods(detail) != null);
		assertEquals("小明同学", text(detail, R.id.user_name));
		assertEquals("1件", text(detail, R.id.user_count));
		View goods = goods(detail);
		assertEquals("手工挂面 1kg", text(goods, R.id.commodity_name));
		assertEquals("x1", text(goods, R.id.commodity_count));
		assertEquals("商家订单编号:100010", text(goods, R.id.order_number));
		assertEquals("退款原因: 其他", text(goods, R.id.commodity_re));
		assertEquals("退货说明：发货太慢", text(goods, R.id.commodity_reason));
		assertEquals(View.VISIBLE, goods.findViewById(R.id.rfd_rl_img).getVisibility());
		LinearLayout pictures = goods.findViewById(R.id.image_cache_parent_layout);
		assertEquals(1, pictures.getChildCount());
		// Both pictures load asynchronously, so the test waits until each ImageView has a
		// drawable.
		waitUntil("the goods picture and the buyer's picture", () -> ((ImageView) goods.findViewById(R.id.image)).getDrawable() != null
				&& ((ImageView) pictures.getChildAt(0)).getDrawable() != null);

		ListView lv = detail.findViewById(R.id.lv);
		// Tapping the goods row opens the goods page, and the goods id travels in the goodsInfoId
		// extra.
		lv.performItemClick(goods, 0, lv.getItemIdAtPosition(0));
		assertEquals("1006", next(MyGoodDetail.class).getIntent().getStringExtra("goodsInfoId"));
	}

	@Test
	public void agreeingInTheDetailAndContinuingTakesTheRequestOffTheList() {
		BackPay list = openBackPay();
		waitForOrders(list, REQUESTS);
		ReturnMoneyDetail detail = openDetail(list, row(list, "100004"), ReturnMoneyDetail.class);
		waitUntil("the request", () -> "￥65.00".equals(text(detail, R.id.shitui)));

		tap(detail, R.id.setting_btn_clear); // 同意退款
		Dialog done = dialogSaying("退款成功");
		// The success dialog's confirm button reads 继续退款 here, not a plain OK.
		assertEquals("继续退款", ((TextView) done.findViewById(R.id.quit_ok)).getText().toString());
		done.findViewById(R.id.quit_ok).performClick();
		assertTrue(detail.isFinishing());
		// The list learns about the refund only through the detail's result, and it drops the row
		// without reloading.
		returnResult(detail, list);
		assertEquals(Arrays.asList("100010"), orders(list));

		// The refresh confirms that the server no longer lists 100004 either.
		pullDownRequests(list);
		waitForOrders(list, Arrays.asList("100010"));
	}

	@Test
	public void afterForcingTheShipmentTheRequestCanNoLongerBeRefunded() {
		BackPay list = openBackPay();
		waitForOrders(list, REQUESTS);
		ReturnMoneyDetail detail = openDetail(list, row(list, "100004"), ReturnMoneyDetail.class);
		waitUntil("the request", () -> "￥65.00".equals(text(detail, R.id.shitui)));

		tap(detail, R.id.setting_btn_clear1); // 强制发货
		waitForToast("操作成功");
		tap(detail, R.id.setting_btn_clear); // 同意退款
		// Once the shipment is forced, the server refuses the refund and names the request's
		// status; the detail stays open so the merchant can read why.
		waitForToast("该申请已处理（状态104），不能同意退款，请刷新后查看");
		assertFalse(detail.isFinishing());

		pullDownRequests(list);
		waitForOrders(list, Arrays.asList("100010"));
	}

	@Test
	public void searchFindsByGoodsNameAndKeepsTheHistory() {
		BackPay list = openBackPay();
		waitForOrders(list, REQUESTS);
		tap(list, R.id.search);
		SearchBackPay search = next(SearchBackPay.class);
		// A first search screen has no history, and the history list shows a single placeholder
		// row.
		assertEquals(Arrays.asList("没有搜索记录"), history(search));

		searchFor(search, "挂面");
		waitForOrders(search, Arrays.asList("100010"));
		searchFor(search, "咖啡");
		waitUntil("the nothing-found notice", () -> shown(search, R.id.eva_nodata));
		tap(search, R.id.delete);
		assertTrue(search.isFinishing());

		tap(list, R.id.search);
		SearchBackPay again = next(SearchBackPay.class);
		// History lists newest first and ends with a 清除搜索记录 entry, so index 1 is 挂面 and index 2
		// clears the history.
		assertEquals(Arrays.asList("咖啡", "挂面", "清除搜索记录"), history(again));
		searchFromHistoryTwice(again, 1, () -> waitForOrders(again, Arrays.asList("100010")));
		assertEquals("挂面", ((EditText) again.findViewById(R.id.myeditText)).getText().toString());
		assertEquals(Arrays.asList("100010"), orders(again));
		clickHistory(again, 2);
		assertEquals(Arrays.asList("没有搜索记录"), history(again));
		// After loading more, a new search must restart from page 1 rather than continue the old
		// paging.
		askForMore(again);
		searchFor(again, "手工"); // from page 1 again
		waitForOrders(again, Arrays.asList("100010"));
		tap(again, R.id.delete);
		tap(list, R.id.search);
		// Clearing the history dropped 咖啡 and 挂面, so only the search made afterwards is kept.
		assertEquals(Arrays.asList("手工", "清除搜索记录"), history(next(SearchBackPay.class)));
	}

	@Test
	public void aFailedPullTellsTheUserAndTheNextPullLoadsTheRequests() throws Exception {
		BackPay list = openBackPay();
		waitForOrders(list, REQUESTS);
		server.answerEveryCall(503, "down");
		pullExpecting(list, NO_INTERNET);
		server.answerEveryCall(0, null);
		online(false);
		pullExpecting(list, NO_INTERNET);
		online(true);
		pullDownRequests(list);
		waitForOrders(list, REQUESTS);

		// A reply without a refunds field is treated as an empty list.
		server.answerEveryCall(200, "{}"); // a reply without the list: nothing to show
		pullDownRequests(list);
		waitUntil("the no-request notice", () -> shown(list, R.id.eva_nodata));
		server.answerEveryCall(200, "{\"refunds\":null}");
		pullDownRequests(list);
		// A null refunds field gives no change to wait for, so the test lets pending work settle
		// and then checks that the notice is still shown.
		GoodsManagerTest.settle();
		assertTrue(shown(list, R.id.eva_nodata));
	}

	@Test
	public void failedLoadsOfMoreTellTheUserAndSkipNoPage() throws Exception {
		// Six added requests give eight in all: five on page 1, so page 2 must bring the last
		// three.
		seedMoreRequests(6);
		BackPay list = openBackPay();
		waitForOrders(list, PAGE1);
		failLoadsOfMore(list);
		loadMore(list);
		// All eight rows arrive, so none of the three failed loads moved the page counter past
		// page 2.
		waitForOrders(list, Arrays.asList("100004", "100010", "100005", "100005", "100005", "100005", "100005", "100005"));
	}

	@Test
	public void requestsActionedBeforeTheFirstReplyAreEachTakenOffAndAFailedActionTellsTheUser() throws Exception {
		BackPay list = openBackPay();
		waitForOrders(list, REQUESTS);
		server.answerEveryCall(503, "down");
		row(list, "100004").findViewById(R.id.setting_btn_clear).performClick(); // 同意退款
		waitForToast(NO_INTERNET);
		// The failed agree leaves both rows in place.
		assertEquals(REQUESTS, orders(list));
		server.answerEveryCall(0, null);

		// Both row views are taken before any action, because removing the first row could rebind
		// the views of the rows that remain.
		View first = row(list, "100004"), second = row(list, "100010");
		first.findViewById(R.id.setting_btn_clear).performClick(); // 同意退款
		Thread.sleep(500); // its reply is in first, and the rows are not bound again in between
		second.findViewById(R.id.setting_btn_clear1).performClick(); // 强制发货
		// Both actions complete and each takes its own row off, leaving the list empty.
		waitForOrders(list, new ArrayList<String>());
		pullDownRequests(list);
		waitUntil("the no-request notice", () -> shown(list, R.id.eva_nodata));
	}

	@Test
	public void aFailedSearchTellsTheUserAndTheNextPullFindsTheRequests() throws Exception {
		SearchBackPay search = openSearch();
		searchFor(search, "挂面");
		waitForOrders(search, Arrays.asList("100010"));
		server.answerEveryCall(503, "down");
		pullExpecting(search, NO_INTERNET);
		server.answerEveryCall(200, SERVER_FAULT);
		// The search screen reports a server fault with the same text as the list.
		pullExpecting(search, FAULT);
		server.answerEveryCall(0, null);
		online(false);
		pullExpecting(search, NO_INTERNET);
		online(true);
		pullDownRequests(search);
		waitForOrders(search, Arrays.asList("100010"));

		server.answerEveryCall(200, "{}");
		searchFor(search, "挂面");
		waitUntil("the nothing-found notice", () -> shown(search, R.id.eva_nodata));
		server.answerEveryCall(200, "{\"refunds\":null}");
		searchFor(search, "挂面");
		GoodsManagerTest.settle();
		assertTrue(shown(search, R.id.eva_nodata));
	}

	@Test
	public void failedLoadsOfMoreOfASearchSkipNoPage() throws Exception {
		seedMoreRequests(6);
		SearchBackPay search = openSearch();
		// The search matches only the six added requests, so page 1 holds five and page 2 the last
		// one.
		searchFor(search, "坚果");
		waitForOrders(search, Arrays.asList("100005", "100005", "100005", "100005", "100005"));
		failLoadsOfMore(search);
		loadMore(search);
		// Six rows after three failures: the single remaining row still came back, so no page was
		// skipped.
		waitForOrders(search, Arrays.asList("100005", "100005", "100005", "100005", "100005", "100005"));
	}

	/** Adds n refund requests of 每日坚果礼盒 (order 100005), older than those of the seed. */
	private void seedMoreRequests(int n) throws Exception {
		// restartServerWithSeed lets the callback edit the seed JSON before the server starts
		// again; the added requests go into its refunds array.
		restartServerWithSeed(seed -> {
			JsonArray refunds = seed.getAsJsonArray("refunds");
			for (int i = 0; i < n; i++) {
				JsonObject r = new JsonObject();
				// Ids count up from 21, so each added request has its own id.
				r.addProperty("id", 21 + i);
				r.addProperty("kind", "refund");
				r.addProperty("status", "100");
				r.addProperty("merchantOrderId", 100005);
				r.addProperty("goodsId", 1005);
				r.addProperty("count", 1);
				r.addProperty("money", "128.00");
				r.addProperty("freight", 0);
				r.addProperty("reason", "3");
				r.addProperty("explain", "");
				// Each request is a day older than the one before it, which keeps them in
				// insertion order after the seed under newest-first sorting.
				r.addProperty("daysAgo", 2 + i);
				r.addProperty("time", "10:00:00");
				refunds.add(r);
			}
		});
	}

	/**
	 * Asks for more while the server is down, while it answers an error and while offline: each
	 * time the user is told and the footer's spinner stops.
	 */
	private void failLoadsOfMore(Activity a) {
		server.answerEveryCall(503, "down");
		loadMoreAndWaitFor(a, NO_INTERNET);
		server.answerEveryCall(200, SERVER_FAULT);
		loadMoreAndWaitFor(a, FAULT);
		// The server answers normally again, so the third failure comes only from the device being
		// offline.
		server.answerEveryCall(0, null);
		online(false);
		loadMoreAndWaitFor(a, NO_INTERNET);
		online(true);
	}

	private static void loadMoreAndWaitFor(Activity a, String toast) {
		// Clearing the toasts first means the wait sees this load's toast, not one left from
		// earlier.
		ShadowToast.reset();
		loadMore(a);
		waitForToast(toast);
		View footer = ((XListView) a.findViewById(R.id.refund_listview)).getmFooterView();
		// The footer's spinner must have stopped; otherwise the next 查看更多 could be ignored as a
		// load still running.
		assertEquals(View.INVISIBLE, footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
	}

	/** Opens 退款 and its search. */
	private static SearchBackPay openSearch() {
		tap(openBackPay(), R.id.search);
		return next(SearchBackPay.class);
	}

	/** Logs in and opens 退款 from the hub. */
	private static BackPay openBackPay() {
		// The 退款 screen is opened from the hub's tk_rl entry.
		return loginAndOpen(R.id.tk_rl, BackPay.class);
	}

	/** The order numbers of the requests on screen, top to bottom. */
	private static List<String> orders(Activity a) {
		// Rows here are identified by their order number.
		return requestTexts(a, R.id.order_number);
	}

	private static void waitForOrders(Activity a, List<String> expected) {
		waitForRequestTexts(a, R.id.order_number, expected);
	}

	/**
	 * The row whose order-number view shows the given order; the seed gives each of its own
	 * requests a distinct order.
	 */
	private static View row(Activity a, String order) {
		return requestRow(a, R.id.order_number, order);
	}
}
