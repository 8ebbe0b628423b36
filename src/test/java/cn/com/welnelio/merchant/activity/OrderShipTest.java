/*
 * Ships orders from 待发货 through the shipping screen and its courier list. Courier and number are
 * both required unless the courier is 其他; a shipped order leaves the waiting list and shows its
 * shipment and first trace step; an order with a pending refund warns before the screen opens; and
 * a store order is refused. pickCourier opens the courier list, picks a row and hands its result
 * back.
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

import cn.com.welnelio.merchant.R;

/** 发货: shipping an order waiting in 待发货 by a courier picked from the list. */
public class OrderShipTest extends OrderUiTest {

	@Test
	public void aCourierAndNumberShipTheOrderWhichLeavesTheWaitingList() {
		MainActivity hub = hub();
		WaitForSendGoodsActivity waiting = waitingOrders(hub);
		TodayOederDetailsActivity detail = openDetail(waiting, R.id.order_listview, "100001");
		tap(detail, R.id.order_delivery);
		SendOutGoodsrActivity send = next(SendOutGoodsrActivity.class);
		assertEquals("100001", text(send, R.id.order_number));
		assertEquals("李小明", text(send, R.id.receiver_name));

		// The same toast covers a missing courier and a missing number.
		tap(send, R.id.order_delivery); // neither courier nor number
		waitForToast("请选择快递公司并输入快递单号");
		pickCourier(send, "中通快递");
		assertEquals("中通快递", text(send, R.id.express));
		tap(send, R.id.order_delivery); // still no number
		waitForToast("请选择快递公司并输入快递单号");
		type(send, R.id.express_number, "ZT20261212");
		tap(send, R.id.order_delivery);
		confirmSuccess(send, detail, waiting);
		// The shipped order is removed at once without a reload, leaving 100003, 100002, 100004,
		// 100005.
		assertEquals(Arrays.asList("100003", "100002", "100004", "100005"), orders(waiting, R.id.order_listview));

		refresh(waiting, R.id.order_listview);
		// A refresh fills the page again, bringing 100006 up from the next page.
		waitForOrders(waiting, R.id.order_listview, Arrays.asList("100003", "100002", "100004", "100005", "100006"));
		TodayOederDetailsActivity shipped = detailFromTab(allOrders(hub), R.id.button_3, Arrays.asList("100001", "100009", "100010"), "100001");
		assertEquals("中通快递", text(shipped, R.id.express));
		assertEquals("ZT20261212", text(shipped, R.id.express_number));
		tap(shipped, R.id.button103); // 查看物流
		LogisticsDetail trace = next(LogisticsDetail.class);
		// The new shipment's trace must hold just one step naming the courier and the number.
		waitUntil("the new shipment's first step", () -> {
			ListView steps = trace.findViewById(R.id.lv);
			return steps.getChildCount() == 1 && text(steps.getChildAt(0), R.id.itme_tv_detail)
					.equals("商家已发货，中通快递 运单号 ZT20261212，等待快递员揽收");
		});
	}

	@Test
	public void theOtherCourierShipsWithoutANumber() {
		WaitForSendGoodsActivity waiting = waitingOrders(hub());
		TodayOederDetailsActivity detail = openDetail(waiting, R.id.order_listview, "100005");
		tap(detail, R.id.order_delivery);
		SendOutGoodsrActivity send = next(SendOutGoodsrActivity.class);
		pickCourier(send, "其他");
		// With 其他 no number is needed and the order ships.
		tap(send, R.id.order_delivery);
		confirmSuccess(send, detail, waiting);

		refresh(waiting, R.id.order_listview);
		waitForOrders(waiting, R.id.order_listview, Arrays.asList("100003", "100002", "100001", "100004", "100006"));
	}

	@Test
	public void anOrderWithARefundPendingWarnsFirstAndAStoreOrderCannotBeShipped() {
		WaitForSendGoodsActivity waiting = waitingOrders(hub());

		TodayOederDetailsActivity refunding = openDetail(waiting, R.id.order_listview, "100004");
		tap(refunding, R.id.order_delivery);
		Dialog warning = dialogSaying("请注意,订单中有退款商品");
		assertEquals("继续发货", ((TextView) warning.findViewById(R.id.quit_ok)).getText().toString());
		// Choosing to continue must still open the shipping screen for 100004.
		warning.findViewById(R.id.quit_ok).performClick();
		assertEquals("100004", text(next(SendOutGoodsrActivity.class), R.id.order_number));

		TodayOederDetailsActivity store = openDetail(waiting, R.id.order_listview, "100003");
		tap(store, R.id.order_delivery);
		waitForToast("门店商品不能发货!");
		// A store order must be refused with a toast and leave the detail open.
		assertFalse(store.isFinishing());
	}

	/** Opens the courier list from the shipping screen and picks one. */
	private static void pickCourier(SendOutGoodsrActivity send, String courier) {
		tap(send, R.id.express);
		ExpressListActivity couriers = next(ExpressListActivity.class);
		tapItem(couriers.findViewById(R.id.express_listview), courier);
		// The list must close itself on a pick before its result is passed back to the shipping
		// screen.
		assertTrue(couriers.isFinishing());
		returnResult(couriers, send);
	}
}
