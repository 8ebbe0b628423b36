/*
 * Ships self-pickup orders from 待发货 through the pickup-code screen, with the code either typed or
 * filled in by the scanner. An empty, wrong or unsent code must keep the screen open with a toast;
 * the right code ships the order, takes it out of the waiting list and puts it in the 已发货 tab. The
 * child helper finds the scanner panel's field and button by type.
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.CaptureActivity;

import java.util.Arrays;

import org.junit.Test;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.util.XListView;

/** 自提: a self-pickup order is shipped when the buyer's pickup code is right. */
public class OrderPickupTest extends OrderUiTest {

	@Test
	public void aTypedCodeIsCheckedAndTheRightOneShipsTheOrder() {
		MainActivity hub = hub();
		WaitForSendGoodsActivity waiting = waitingOrders(hub);
		TodayOederDetailsActivity detail = openDetail(waiting, R.id.order_listview, "100002");
		// A pickup order shows no receiver name, only the pickup phone with its label.
		assertFalse(shown(detail, R.id.receiver_name));
		assertEquals("自提人电话： 13722223333", text(detail, R.id.receiver_mobile));
		tap(detail, R.id.order_delivery);
		SendOutGoodsSelfActivity self = next(SendOutGoodsSelfActivity.class);
		assertEquals("100002", text(self, R.id.self_orderid));
		assertEquals("13722223333", text(self, R.id.self_phone));

		tap(self, R.id.send_submit);
		waitForToast("验证码不能为空！");
		type(self, R.id.self_number, "000000");
		tap(self, R.id.send_submit);
		waitForToast("提货码错误");
		// A wrong code must not close the screen, so another can be tried.
		assertFalse(self.isFinishing());
		server.answerEveryCall(503, "down");
		tap(self, R.id.send_submit);
		waitForToast(NO_INTERNET);
		assertNoLoading();
		server.answerEveryCall(0, null);

		type(self, R.id.self_number, "836152");
		tap(self, R.id.send_submit);
		confirmSuccess(self, detail, waiting);
		assertNoLoading();
		// 100002 is dropped from the list at once, leaving 100003, 100001, 100004, 100005.
		assertEquals(Arrays.asList("100003", "100001", "100004", "100005"), orders(waiting, R.id.order_listview));

		TodayOederDetailsActivity shipped = detailFromTab(allOrders(hub), R.id.button_3,
				Arrays.asList("100002", "100009", "100010"), "100002");
		// The pickup shipment has no tracking number, so its trace must end with the not-found
		// toast.
		tap(shipped, R.id.button103); // 查看物流 of a shipment without a number
		next(LogisticsDetail.class);
		waitForToast("没有查到物流信息");
	}

	@Test
	public void aScannedCodeFillsTheFieldAndShipsTheOrder() {
		WaitForSendGoodsActivity waiting = waitingOrders(hub());
		((XListView) waiting.findViewById(R.id.order_listview)).getmFooterView().performClick();
		// 100006 lies on the second page, so the footer click above has to load it before the
		// detail can be opened.
		waitUntil("order 100006", () -> orders(waiting, R.id.order_listview).contains("100006"));
		TodayOederDetailsActivity detail = openDetail(waiting, R.id.order_listview, "100006");
		tap(detail, R.id.order_delivery);
		SendOutGoodsSelfActivity self = next(SendOutGoodsSelfActivity.class);

		tap(self, R.id.icon_carmer);
		CaptureActivity scanner = next(CaptureActivity.class);
		// The scanner's first content child holds a text field and a button, used here to enter a
		// code without the camera.
		ViewGroup panel = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) child(panel, EditText.class)).setText("502917");
		child(panel, Button.class).performClick();
		returnResult(scanner, self);
		assertEquals("502917", text(self, R.id.self_number));
		tap(self, R.id.send_submit);
		confirmSuccess(self, detail, waiting);

		refresh(waiting, R.id.order_listview);
		waitForOrders(waiting, R.id.order_listview, WAITING_FIRST_PAGE);
		((XListView) waiting.findViewById(R.id.order_listview)).getmFooterView().performClick();
		waitForToast("没有更多数据了！");
		// After a refresh and a load-more to the end, the shipped order must be gone from both
		// pages.
		assertFalse(orders(waiting, R.id.order_listview).contains("100006"));
	}

	private static View child(ViewGroup group, Class<?> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			// Returns the first direct child of that type; nested views are not searched, and
			// finding none fails the test.
			if (type.isInstance(group.getChildAt(i))) {
				return group.getChildAt(i);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}
