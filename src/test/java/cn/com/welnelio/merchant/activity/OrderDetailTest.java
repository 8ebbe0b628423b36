/*
 * Opens order details from the order lists and checks which blocks each order status shows:
 * payment pending for an unpaid order, the ship button for one to ship, the shipment for a shipped
 * one and the refund mark for a completed one. It also checks the totals, invoice, remark and
 * coupon lines, and that tapping a goods line opens that goods' page. The goods helper reads the
 * detail's goods rows after the main looper has run.
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cn.com.welnelio.merchant.MyGoodDetail;
import cn.com.welnelio.merchant.R;

/** 订单详情: the block shown for each status, the goods lines and the coupons. */
public class OrderDetailTest extends OrderUiTest {

	@Test
	public void anUnpaidOrderWaitsForPaymentInsteadOfShipping() {
		// Order 100007 is reached through the first page of the 全部 tab.
		TodayOederDetailsActivity detail = detailFromTab(allOrders(), R.id.button_1, ALL_FIRST_PAGE, "100007");
		assertTrue(shown(detail, R.id.linearLayout102));
		assertTrue(shown(detail, R.id.tv_wait));
		assertFalse(shown(detail, R.id.order_delivery));
		assertFalse(shown(detail, R.id.linearLayout103));
		assertEquals("王芳", text(detail, R.id.receiver_name));
		assertEquals("13722223333", text(detail, R.id.receiver_mobile));
		assertEquals("￥25.00", text(detail, R.id.order_allmoney));
		assertEquals("￥6.00", text(detail, R.id.order_yunfei));
		// The paid amount is goods plus freight: 25.00 + 6.00 = 31.00.
		assertEquals("￥31.00", text(detail, R.id.order_shishou));
		assertFalse(shown(detail, R.id.top_3)); // no invoice, no remark
		assertFalse(shown(detail, R.id.top_4));
		assertFalse(shown(detail, R.id.top_5));
		assertFalse(shown(detail, R.id.relativeLayout3)); // no empty block either
		assertFalse(shown(detail, R.id.youhui_layout));
	}

	@Test
	public void aFailedRequestEndsTheLoadingAndSaysSo() {
		AllOederActivity all = allOrders();
		waitForOrders(all, R.id.order_listview, ALL_FIRST_PAGE);
		server.answerEveryCall(503, "down");
		openRow(all, R.id.order_listview, "100001");
		// The detail is opened while every call fails, so its own load must end with the
		// no-network toast and no loading indicator left.
		next(TodayOederDetailsActivity.class);
		waitForToast(NO_INTERNET);
		assertNoLoading();
	}

	@Test
	public void anOrderToShipShowsInvoiceRemarkCouponsAndAGoodsLineOpensTheGoods() {
		TodayOederDetailsActivity detail = detailFromTab(allOrders(), R.id.button_1, ALL_FIRST_PAGE, "100001");
		assertTrue(shown(detail, R.id.order_delivery));
		assertFalse(shown(detail, R.id.tv_wait));
		assertEquals("普通发票", text(detail, R.id.invoice_name));
		assertEquals("个人", text(detail, R.id.invoice_content));
		assertEquals("请尽快发货", text(detail, R.id.invoice_remark));
		assertTrue(shown(detail, R.id.top_5));
		assertEquals("平台 满减券  -￥5.00", ((TextView) ((LinearLayout) detail.findViewById(R.id.youhui_info)).getChildAt(0)).getText().toString());
		// With the 5.00 coupon taken off: 144.80 - 5.00 = 139.80 paid.
		assertEquals("￥144.80", text(detail, R.id.order_allmoney));
		assertEquals("-￥5.00", text(detail, R.id.order_youhui));
		assertEquals("￥139.80", text(detail, R.id.order_shishou));

		List<View> lines = goods(detail);
		assertEquals(2, lines.size());
		assertEquals("烟台红富士苹果 5斤装", text(lines.get(0), R.id.commodity_name));
		assertEquals("￥39.90", text(lines.get(0), R.id.commodity_price));
		assertEquals("x2", text(lines.get(0), R.id.commodity_count));
		ListView list = detail.findViewById(R.id.todayorder_listview);
		// Clicking the second line by position must open the goods page carrying that line's goods
		// id.
		list.performItemClick(lines.get(1), 1, list.getItemIdAtPosition(1));
		assertEquals("1004", next(MyGoodDetail.class).getIntent().getStringExtra("goodsInfoId"));
	}

	@Test
	public void aShippedOrderShowsItsShipmentAndADoneOneMarksTheLineUnderRefund() {
		AllOederActivity all = allOrders();
		TodayOederDetailsActivity shipped = detailFromTab(all, R.id.button_3, Arrays.asList("100009", "100010"), "100009");
		assertTrue(shown(shipped, R.id.linearLayout103));
		assertFalse(shown(shipped, R.id.linearLayout102));
		assertEquals("顺丰速运", text(shipped, R.id.express));
		assertEquals("SF1234567890", text(shipped, R.id.express_number));

		TodayOederDetailsActivity done = detailFromTab(all, R.id.button_4, Arrays.asList("100011", "100012", "100013"), "100012");
		assertTrue(shown(done, R.id.linearLayout104));
		assertFalse(shown(done, R.id.linearLayout102));
		assertEquals("94.00", text(done, R.id.order_shishou104));
		List<View> lines = goods(done);
		// Of the two lines of order 100012, the first has its return refused and shows no mark,
		// while the second is still under refund and shows it.
		assertEquals(View.GONE, lines.get(0).findViewById(R.id.odi_img).getVisibility()); // return refused
		assertEquals(View.VISIBLE, lines.get(1).findViewById(R.id.odi_img).getVisibility()); // return under way
	}

	/** The goods lines of the detail on screen. */
	private static List<View> goods(TodayOederDetailsActivity detail) {
		// Runs pending main-thread work first, so the adapter's rows exist as child views before
		// they are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = detail.findViewById(R.id.todayorder_listview);
		List<View> lines = new ArrayList<>();
		// Only rows laid out as child views are collected, not the adapter's full count, so a list
		// longer than the screen would be cut short.
		for (int i = 0; i < list.getChildCount(); i++) {
			lines.add(list.getChildAt(i));
		}
		return lines;
	}
}
