/*
 * Robolectric tests drive the 退货退款 screens (the list, its search, a request's detail, the
 * return-address form and the refusal-reason screen) against the seeded test server. Rows are
 * found and compared by their amount, and actions reads which state label and buttons a row makes
 * visible. A typical test opens the list, waits for the first page, acts from a row or a detail,
 * checks that the list drops the row via the returned result, then pulls down to confirm the
 * server's new state. server.answerEveryCall and online(false) simulate a down server, a server
 * fault or no network, and each failure test later checks that a normal pull or load still returns
 * the right page.
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.SearchReturnRefund;
import cn.com.welnelio.merchant.picture.BrowserPictureActivity;
import cn.com.welnelio.merchant.util.XListView;

/**
 * 退货退款 (return-and-refund requests): the list, its search, a request's detail, agreeing with a
 * return address, refunding without a return, refusing, and confirming goods that came back.
 * Rows are told apart by their amounts: ￥59.00 and ￥36.90 wait for the merchant (the second with
 * freight and three pictures), ￥65.00 waits for the goods, ￥25.00 has the goods back, ￥69.00 was
 * refused and ￥128.00 was cancelled by the buyer.
 */
public class RefundReturnTest extends RefundUiTest {

	/**
	 * The first page is five rows; ￥128.00 comes only with the second page.
	 */
	private static final List<String> PAGE_1 = Arrays.asList("￥59.00", "￥36.90", "￥65.00", "￥25.00", "￥69.00");

	@Test
	public void listShowsWhatEachStateAllowsAndLoadsMore() {
		RefundList list = openRefundList();
		waitForAmounts(list, PAGE_1);
		// actions lists the visible state label and buttons, so a request waiting for the merchant
		// shows two buttons and no label.
		assertEquals("[拒绝退货, 同意退货退款]", actions(row(list, "￥59.00")));
		assertEquals("[等待买家寄回商品]", actions(row(list, "￥65.00")));
		assertEquals("[确认退货退款]", actions(row(list, "￥25.00")));
		assertEquals("[已拒绝退货标签]", actions(row(list, "￥69.00")));

		XListView listView = list.findViewById(R.id.refund_listview);
		listView.getmFooterView().performClick(); // 查看更多
		List<String> all = new ArrayList<>(PAGE_1);
		all.add("￥128.00");
		waitForAmounts(list, all);
		// The cancelled request, loaded with the second page, shows only its label.
		assertEquals("[用户取消退货标签]", actions(row(list, "￥128.00")));
		listView.getmFooterView().performClick();
		// The third page is empty, so the screen toasts and the six rows stay.
		waitForToast("没有更多数据了！");
		assertEquals(all, amounts(list));
	}

	@Test
	public void searchFindsByGoodsNameAndKeepsTheHistory() {
		RefundList list = openRefundList();
		waitForAmounts(list, PAGE_1);
		tap(list, R.id.search);
		SearchReturnRefund search = next(SearchReturnRefund.class);

		searchFor(search, "苹果");
		waitForAmounts(search, Arrays.asList("￥36.90"));
		searchFor(search, "咖啡");
		waitUntil("the nothing-found notice", () -> shown(search, R.id.eva_nodata));
		// A search with no match shows the notice and leaves no rows behind from the previous
		// search.
		assertEquals(new ArrayList<String>(), amounts(search));
		tap(search, R.id.delete);

		tap(list, R.id.search);
		SearchReturnRefund again = next(SearchReturnRefund.class);
		// History is newest first with a clear entry last, so index 1 is 苹果 and index 2 clears it.
		assertEquals(Arrays.asList("咖啡", "苹果", "清除搜索记录"), history(again));
		searchFromHistoryTwice(again, 1, () -> waitForAmounts(again, Arrays.asList("￥36.90")));
		assertEquals(Arrays.asList("￥36.90"), amounts(again));
		clickHistory(again, 2);
		assertEquals(Arrays.asList("没有搜索记录"), history(again));
		// A new search after loading more must start from page 1 again.
		askForMore(again);
		searchFor(again, "红富士"); // from page 1 again
		waitForAmounts(again, Arrays.asList("￥36.90"));
		tap(again, R.id.delete);
		tap(list, R.id.search);
		assertEquals(Arrays.asList("红富士", "清除搜索记录"), history(next(SearchReturnRefund.class)));
	}

	@Test
	public void detailShowsTheRequestAndItsPicturesOpenFullScreen() {
		RefundList list = openRefundList();
		waitForAmounts(list, PAGE_1);
		ReturnRefundDetail detail = openDetail(list, row(list, "￥36.90"), ReturnRefundDetail.class);
		waitUntil("the request", () -> "￥36.90".equals(text(detail, R.id.byyuan)) && goods(detail) != null);
		assertEquals("周周", text(detail, R.id.user_nickname));
		assertEquals("1件", text(detail, R.id.user_nickname1));
		// This request still waits for the merchant, so the action buttons are shown and the
		// message block is hidden.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_btn).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.ll_msg).getVisibility());
		View goods = goods(detail);
		assertEquals("烟台红富士苹果 5斤装", text(goods, R.id.commodity_name));
		assertEquals("退款原因: 破损", text(goods, R.id.commodity_re));
		assertEquals("退货说明：收到时苹果有磕碰，烂了好几个", text(goods, R.id.commodity_reason));
		// This request carries three buyer pictures.
		assertEquals(3, ((LinearLayout) goods.findViewById(R.id.image_cache_parent_layout)).getChildCount());

		goods.findViewById(R.id.rfd_rl_img).performClick();
		// Tapping the picture area starts the full-screen browser with the three image paths in
		// EXTRA_IMGS.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(Arrays.asList("refund/11a", "refund/11b", "refund/11c"),
				started.getStringArrayListExtra(BrowserPictureActivity.EXTRA_IMGS));
		BrowserPictureActivity pictures = open(BrowserPictureActivity.class, started);
		// The page indicator starts at the first picture: "1" and "/3".
		assertEquals("1", text(pictures, R.id.page_textview_1));
		assertEquals("/3", text(pictures, R.id.page_textview_2));
	}

	@Test
	public void agreeingWithAReturnAddressWantsEveryFieldAndTheRequestThenWaitsForTheGoods() {
		RefundList list = openRefundList();
		waitForAmounts(list, PAGE_1);
		row(list, "￥36.90").findViewById(R.id.setting_btn_clear).performClick(); // 同意退货退款
		dialogSaying(R.id.refund_info, "请选择退款方式").findViewById(R.id.refund_button02).performClick(); // 需要退货
		SumbitGoodsInfo form = next(SumbitGoodsInfo.class);
		assertEquals(0, form.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK); // its result reaches the list
		// The freight section is shown because this request includes freight.
		assertEquals(View.VISIBLE, form.findViewById(R.id.freight_layout).getVisibility());

		tap(form, R.id.next_sure);
		// The form checks the receiver's name first; with it empty the toast names that field.
		waitForToast("收货人不能为空");
		type(form, R.id.sent_name, "张店长");
		type(form, R.id.express_adress, "杭州市西湖区文三路100号");
		type(form, R.id.sent_tel, "1380000000");
		type(form, R.id.sent_code, "310012");
		tap(form, R.id.next_sure);
		// A ten-digit phone number is rejected and the form stays open.
		waitForToast("手机号非法");
		assertFalse(form.isFinishing());

		// Eleven digits pass, so the form submits.
		type(form, R.id.sent_tel, "13800000000");
		tap(form, R.id.send_refund_feight); // 退运费
		tap(form, R.id.next_sure);
		waitUntil("the form to close", form::isFinishing);
		returnResult(form, list);
		// The form's result alone makes the list drop ￥36.90.
		assertEquals(Arrays.asList("￥59.00", "￥65.00", "￥25.00", "￥69.00"), amounts(list));

		pullDownRequests(list);
		waitForAmounts(list, PAGE_1);
		// After the refresh the request is back, now waiting for the buyer to send the goods.
		assertEquals("[等待买家寄回商品]", actions(row(list, "￥36.90")));
	}

	@Test
	public void refundingWithoutReturnAsksAboutTheFreightAndBackToHomeReachesTheHub() {
		RefundList list = openRefundList();
		waitForAmounts(list, PAGE_1);
		row(list, "￥36.90").findViewById(R.id.setting_btn_clear).performClick(); // 同意退货退款
		// Refunding without a return asks a second question, whether to refund the freight.
		dialogSaying(R.id.refund_info, "请选择退款方式").findViewById(R.id.refund_button01).performClick(); // 直接退款
		dialogSaying(R.id.refund_info, "是否退运费").findViewById(R.id.refund_button02).performClick(); // 退
		Dialog done = dialogSaying(R.id.refund_info, "恭喜你,退款成功!");
		// The list has already dropped the row while the success dialog is still up.
		assertEquals(Arrays.asList("￥59.00", "￥65.00", "￥25.00", "￥69.00"), amounts(list));

		done.findViewById(R.id.refund_button01).performClick(); // 返回首页
		MainActivity hub = next(MainActivity.class);
		// 返回首页 reaches the hub with FLAG_ACTIVITY_CLEAR_TOP and finishes the list.
		assertTrue((hub.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(list.isFinishing());

		tap(hub, R.id.tkth_rl);
		RefundList again = next(RefundList.class);
		// Reopening the list shows that ￥36.90 is gone on the server, and ￥128.00 now fits on the
		// first page.
		waitForAmounts(again, Arrays.asList("￥59.00", "￥65.00", "￥25.00", "￥69.00", "￥128.00"));
	}

	@Test
	public void refusingWantsAReasonAndTheRequestIsThenRefused() {
		RefundList list = openRefundList();
		waitForAmounts(list, PAGE_1);
		row(list, "￥59.00").findViewById(R.id.setting_btn_clear1).performClick(); // 拒绝退货
		RefuseReason refuse = next(RefuseReason.class);
		assertEquals(0, refuse.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK); // its result reaches the list

		// Both an empty reason and one of only spaces are rejected with the same toast.
		tap(refuse, R.id.next_sure);
		waitForToast("请写拒绝理由");
		type(refuse, R.id.refuse_name, "  ");
		tap(refuse, R.id.next_sure);
		waitForToast("请写拒绝理由");
		assertFalse(refuse.isFinishing());

		type(refuse, R.id.refuse_name, "商品已拆封使用，不支持退货");
		tap(refuse, R.id.next_sure);
		// The reason screen closes first, and the success toast follows.
		waitUntil("the reason screen to close", refuse::isFinishing);
		waitForToast("操作成功");
		returnResult(refuse, list);
		// The list drops ￥59.00 on the result alone.
		assertEquals(Arrays.asList("￥36.90", "￥65.00", "￥25.00", "￥69.00"), amounts(list));
		assertEquals("[等待买家寄回商品]", actions(row(list, "￥65.00"))); // in the row that showed 拒绝退货
		// The rows that moved up are bound again with their own state's buttons.
		assertEquals("[确认退货退款]", actions(row(list, "￥25.00")));

		// refused from the request's detail: the detail closes and the list drops the row
		ReturnRefundDetail detail = openDetail(list, row(list, "￥36.90"), ReturnRefundDetail.class);
		tap(detail, R.id.setting_btn_clear1); // 拒绝退货
		RefuseReason again = next(RefuseReason.class);
		type(again, R.id.refuse_name, "超过退货期限");
		tap(again, R.id.next_sure);
		waitUntil("the reason screen to close", again::isFinishing);
		// The detail passes the refusal on: it finishes, and its own result makes the list drop
		// ￥36.90.
		returnResult(again, detail);
		assertTrue(detail.isFinishing());
		returnResult(detail, list);
		assertEquals(Arrays.asList("￥65.00", "￥25.00", "￥69.00"), amounts(list));

		pullDownRequests(list);
		waitForAmounts(list, PAGE_1);
		// After the refresh both refused requests show only the refused label.
		assertEquals("[已拒绝退货标签]", actions(row(list, "￥59.00")));
		assertEquals("[已拒绝退货标签]", actions(row(list, "￥36.90")));
	}

	@Test
	public void confirmingReturnedGoodsFinishesTheRequestOnce() {
		RefundList list = openRefundList();
		waitForAmounts(list, PAGE_1);
		ReturnRefundDetail detail = openDetail(list, row(list, "￥25.00"), ReturnRefundDetail.class);
		waitUntil("the request", () -> "￥25.00".equals(text(detail, R.id.byyuan)));
		assertEquals("确认退货退款", text(detail, R.id.setting_btn_clear));
		// A request whose goods are back offers only the confirm button.
		assertEquals(View.GONE, detail.findViewById(R.id.setting_btn_clear1).getVisibility());

		tap(detail, R.id.setting_btn_clear);
		waitForToast("操作成功");
		tap(detail, R.id.setting_btn_clear);
		// A second confirm is refused by the server, and the toast names the request's status.
		waitForToast("该申请已处理（状态103），不能确认退货退款，请刷新后查看");

		pullDownRequests(list);
		// The confirmed request leaves the list, so ￥128.00 moves up onto the first page.
		waitForAmounts(list, Arrays.asList("￥59.00", "￥36.90", "￥65.00", "￥69.00", "￥128.00"));
	}

	@Test
	public void offlineLoadMoreAndPullTellTheUserAndOnlineTheySkipNoPage() {
		RefundList list = openRefundList();
		waitForAmounts(list, PAGE_1);
		online(false);
		// Offline, 查看更多 only toasts; once online again the next load still brings page 2.
		expectToast(NO_INTERNET, () -> loadMore(list));
		online(true);
		loadMore(list);
		List<String> all = new ArrayList<>(PAGE_1);
		all.add("￥128.00");
		waitForAmounts(list, all);
		online(false);
		// An offline pull toasts and stops its spinner, which the next pull depends on.
		pullExpecting(list, NO_INTERNET);
		online(true);
		pullDownRequests(list); // the offline pull's spinner stopped, so this pull is taken
		waitForAmounts(list, PAGE_1);
	}

	@Test
	public void failedListRequestsEndTheLoadingTellTheUserAndSkipNoPage() {
		RefundList list = openRefundList();
		waitForAmounts(list, PAGE_1);
		server.answerEveryCall(503, "down");
		expectToast(NO_INTERNET, () -> loadMore(list));
		server.answerEveryCall(200, SERVER_FAULT);
		expectToast("服务器内部错误", () -> loadMore(list));
		server.answerEveryCall(0, null);
		loadMore(list);
		List<String> all = new ArrayList<>(PAGE_1);
		all.add("￥128.00");
		waitForAmounts(list, all);

		server.answerEveryCall(503, "down");
		pullExpecting(list, NO_INTERNET);
		server.answerEveryCall(200, SERVER_FAULT);
		pullExpecting(list, "服务器内部错误");
		// A reply without the list counts as an empty page: it toasts and clears the rows.
		server.answerEveryCall(200, "{}"); // no list: an empty page
		pullExpecting(list, "没有更多数据了！");
		assertEquals(new ArrayList<String>(), amounts(list));
		// A null list is handled the same way as a missing one.
		server.answerEveryCall(200, "{\"refundsGoods\":null}");
		pullExpecting(list, "没有更多数据了！");
		server.answerEveryCall(0, null);
		pullDownRequests(list);
		// A normal pull after all these failures brings page 1 back.
		waitForAmounts(list, PAGE_1);
	}

	@Test
	public void failedSearchRequestsEndTheLoadingAndTellTheUser() {
		RefundList list = openRefundList();
		waitForAmounts(list, PAGE_1);
		tap(list, R.id.search);
		SearchReturnRefund search = next(SearchReturnRefund.class);
		searchFor(search, "苹果");
		waitForAmounts(search, Arrays.asList("￥36.90"));
		server.answerEveryCall(503, "down");
		pullExpecting(search, NO_INTERNET);
		server.answerEveryCall(200, SERVER_FAULT);
		// The search screen reports a server fault with its own text, unlike the list.
		pullExpecting(search, "服务器处理出错，请稍后再试");
		server.answerEveryCall(200, "{}");
		pullExpecting(search, "没有更多数据了！");
		assertEquals(new ArrayList<String>(), amounts(search));
		server.answerEveryCall(200, "{\"refundsGoods\":null}");
		pullExpecting(search, "没有更多数据了！");
		server.answerEveryCall(0, null);
		pullDownRequests(search);
		waitForAmounts(search, Arrays.asList("￥36.90"));
	}

	@Test
	public void failedRequestsOfARequestAreToldToTheMerchant() {
		RefundList list = openRefundList();
		waitForAmounts(list, PAGE_1);
		server.answerEveryCall(503, "down");
		// A failed row action only toasts.
		expectToast(NO_INTERNET, () -> row(list, "￥25.00").findViewById(R.id.setting_btn_clear).performClick()); // 确认退货退款
		ShadowToast.reset();
		// Opening the detail needs the request's data, which also fails while the server is down,
		// so the toasts are cleared before it.
		ReturnRefundDetail detail = openDetail(list, row(list, "￥25.00"), ReturnRefundDetail.class);
		waitForToast(NO_INTERNET);
		expectToast(NO_INTERNET, () -> tap(detail, R.id.setting_btn_clear)); // 确认退货退款

		server.answerEveryCall(200, SERVER_FAULT);
		ShadowToast.reset();
		ReturnRefundDetail other = openDetail(list, row(list, "￥36.90"), ReturnRefundDetail.class);
		waitForToast("服务器处理出错，请稍后再试");
		server.answerEveryCall(503, "down");
		expectToast(NO_INTERNET, () -> tap(other, R.id.setting_btn_clear)); // 同意退货退款 asks for the detail again
		// None of the failed actions took a row off the list.
		assertEquals(PAGE_1, amounts(list));
		server.answerEveryCall(0, null);
		// The first tap with the server back only reloads the detail.
		tap(other, R.id.setting_btn_clear);
		waitUntil("the request's detail", () -> "￥36.90".equals(text(other, R.id.byyuan)));
		// Once the detail is loaded, the same button opens the refund choice and then the freight
		// question.
		tap(other, R.id.setting_btn_clear);
		dialogSaying(R.id.refund_info, "请选择退款方式").findViewById(R.id.refund_button01).performClick(); // 直接退款
		dialogSaying(R.id.refund_info, "是否退运费");
	}

	/** Logs in and opens 退货退款 from the hub. */
	private static RefundList openRefundList() {
		// The 退货退款 screen is opened from the hub's tkth_rl entry.
		return loginAndOpen(R.id.tkth_rl, RefundList.class);
	}

	/** The amounts of the requests on screen, top to bottom. */
	private static List<String> amounts(Activity a) {
		// Rows here are told apart by their amount, which the seed makes distinct for each
		// request.
		return requestTexts(a, R.id.order_money);
	}

	private static void waitForAmounts(Activity a, List<String> expected) {
		waitForRequestTexts(a, R.id.order_money, expected);
	}

	private static View row(Activity a, String amount) {
		return requestRow(a, R.id.order_money, amount);
	}

	/** The state text and buttons a row shows, left to right. */
	private static String actions(View row) {
		List<String> shown = new ArrayList<>();
		// The views are read in the order a row shows them, left to right: the state label, then
		// the two buttons.
		for (int id : new int[] { R.id.status_done, R.id.setting_btn_clear1, R.id.setting_btn_clear }) {
			if (row.findViewById(id).getVisibility() == View.VISIBLE) {
				shown.add(text(row, id));
			}
		}
		// The result is in the form "[a, b]", which the tests compare as a string.
		return shown.toString();
	}
}
