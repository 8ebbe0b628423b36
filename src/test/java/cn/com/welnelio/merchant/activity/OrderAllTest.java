/*
 * Checks the 全部订单 screen: each status tab must show its own orders, a reply for a tab left before
 * it arrived must not replace the newer tab's list, failures must end the loading state, and
 * replies without a list must show the no-data notice.
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.com.welnelio.merchant.R;

/** 全部订单: the tabs 全部 / 待发货 / 已发货 / 已完成 filter the orders by status. */
public class OrderAllTest extends OrderUiTest {

	@Test
	public void eachTabShowsTheOrdersOfItsStatus() throws Exception {
		AllOederActivity all = allOrders();
		waitForOrders(all, R.id.order_listview, ALL_FIRST_PAGE);

		tap(all, R.id.button_2); // 待发货
		waitForOrders(all, R.id.order_listview, WAITING_FIRST_PAGE);
		tap(all, R.id.button_3); // 已发货
		waitForOrders(all, R.id.order_listview, Arrays.asList("100009", "100010"));
		tap(all, R.id.button_4); // 已完成
		waitForOrders(all, R.id.order_listview, Arrays.asList("100011", "100012", "100013"));
		// Two taps with no wait in between: after settling, the list must hold only the 已完成 orders
		// and not the late 已发货 reply.
		all.findViewById(R.id.button_3).performClick(); // 已发货, left for 已完成 before it is answered
		tap(all, R.id.button_4);
		GoodsManagerTest.settle();
		waitForOrders(all, R.id.order_listview, Arrays.asList("100011", "100012", "100013"));
		all.findViewById(R.id.button_1).performClick(); // 全部, and a pull before it is answered
		pullDown(all.findViewById(R.id.order_listview));
		// A pull while the tab's first request is still open is expected to be turned away with
		// this toast.
		waitForToast("正在加载，请稍候");
		waitForOrders(all, R.id.order_listview, ALL_FIRST_PAGE);
	}

	@Test
	public void aFailedOrRefusedRequestEndsTheLoadingAndTheNextLoadsTheNextPage() {
		AllOederActivity all = allOrders();
		waitForOrders(all, R.id.order_listview, ALL_FIRST_PAGE);
		loadMoreAfterAFailureAndARefusal(all, R.id.order_listview);
		List<String> twoPages = new ArrayList<>(ALL_FIRST_PAGE);
		// The second page is the five orders that follow the first page, in this order.
		twoPages.addAll(Arrays.asList("100004", "100005", "100006", "100008", "100010"));
		waitForOrders(all, R.id.order_listview, twoPages);

		server.answerEveryCall(503, "down");
		tap(all, R.id.button_2);
		waitForToast(NO_INTERNET);
		assertNoLoading();
	}

	@Test
	public void aReplyWithoutAListShowsNoOrders() {
		AllOederActivity all = allOrders();
		waitForOrders(all, R.id.order_listview, ALL_FIRST_PAGE);
		server.answerEveryCall(200, "{}");
		tap(all, R.id.button_2);
		waitForToast("没有更多数据了！");
		assertTrue(shown(all, R.id.eva_nodata));
		// Clears the recorded toasts so the next wait cannot be met by the toast already shown.
		ShadowToast.reset();
		server.answerEveryCall(200, "{\"listMerchantOrder\":null}");
		tap(all, R.id.button_3);
		waitForToast("没有更多数据了！");
	}
}
