/*
 * Checks the logistics trace screen, reached from the hub's lookup form and from a shipped order's
 * button. The form needs a courier, then a number, and the trace lists its steps newest first. An
 * unknown number must give a not-found toast and no steps, and a reply with a null step list must
 * show no steps.
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cn.com.welnelio.merchant.R;

/** 物流: a shipment's trace, newest step first, looked up from the hub's 查物流 or from a shipped order. */
public class OrderLogisticsTest extends OrderUiTest {

	@Test
	public void theHubsLookupNeedsACourierAndANumberAndShowsTheTrace() throws Exception {
		MainActivity hub = hub();
		tap(hub, R.id.cwl_rl);
		SearchLogistics search = next(SearchLogistics.class);
		// The courier is checked first, then the number.
		tap(search, R.id.wuliu_linear_search);
		waitForToast("请选择物流公司");
		tap(search, R.id.express);
		ListView couriers = popup().getContentView().findViewById(R.id.listview);
		// The courier popup offers these seven choices in this order.
		assertEquals(Arrays.asList("顺丰速运", "圆通速递", "中通快递", "申通快递", "韵达快递", "EMS", "其他"), items(couriers));
		tapItem(couriers, "圆通速递");
		assertEquals("圆通速递", text(search, R.id.express));
		tap(search, R.id.wuliu_linear_search);
		waitForToast("请输入快递单号");

		type(search, R.id.express_number, "YT9876543210");
		tap(search, R.id.wuliu_linear_search);
		LogisticsDetail trace = next(LogisticsDetail.class);
		assertEquals("圆通速递", text(trace, R.id.kd_name));
		assertEquals("YT9876543210", text(trace, R.id.kd_code));
		waitUntil("the trace", () -> steps(trace).size() == 4);
		assertEquals("【杭州市】滨江区网点 派件员 孙师傅（13300001111）正在派件", steps(trace).get(0));
		assertEquals("【杭州市】圆通速递 西湖区文三路网点 已揽收", steps(trace).get(3));

		// Reusing the same form with another number opens a fresh trace screen.
		type(search, R.id.express_number, "YT0000000000");
		tap(search, R.id.wuliu_linear_search);
		LogisticsDetail unknown = next(LogisticsDetail.class);
		waitForToast("没有查到物流信息");
		assertEquals(0, steps(unknown).size());

		// A null list must give an empty trace; no toast is awaited here, only settling.
		server.answerEveryCall(200, "{\"expressDetailList\":null}"); // no step traced yet
		tap(search, R.id.wuliu_linear_search);
		LogisticsDetail none = next(LogisticsDetail.class);
		GoodsManagerTest.settle();
		assertEquals(0, steps(none).size());
	}

	@Test
	public void aShippedOrdersLogisticsButtonShowsItsTrace() {
		TodayOederDetailsActivity shipped = detailFromTab(allOrders(), R.id.button_3, Arrays.asList("100009", "100010"), "100009");
		tap(shipped, R.id.button103); // 查看物流
		LogisticsDetail trace = next(LogisticsDetail.class);
		assertEquals("顺丰速运", text(trace, R.id.kd_name));
		// The two steps of the seeded shipment, newest first.
		waitUntil("the trace", () -> Arrays.asList("【杭州市】快件已发往 上海转运中心", "【杭州市】顺丰速运 已收取快件")
				.equals(steps(trace)));
	}

	/** The trace's steps on screen, top to bottom. */
	private static List<String> steps(LogisticsDetail trace) {
		ListView lv = trace.findViewById(R.id.lv);
		// Idles the main looper so the list's rows are laid out before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> steps = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			steps.add(text(lv.getChildAt(i), R.id.itme_tv_detail));
		}
		return steps;
	}
}
