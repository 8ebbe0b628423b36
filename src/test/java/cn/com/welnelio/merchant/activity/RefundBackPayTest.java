package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cn.com.welnelio.merchant.MyGoodDetail;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.SearchBackPay;
import cn.com.welnelio.merchant.UiTest;
import cn.com.welnelio.merchant.util.XListView;

/** 退款 (refund-only requests): the list, its search, a request's detail, agreeing and forcing the shipment. */
@Config(qualifiers = "w360dp-h1400dp")
public class RefundBackPayTest extends UiTest {

	@Test
	public void listShowsNewestFirstLoadsMoreAndRefreshes() throws Exception {
		restartServerWithSeed(seed -> {
			JsonArray refunds = seed.getAsJsonArray("refunds");
			for (int i = 0; i < 5; i++) {
				JsonObject r = new JsonObject();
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
				r.addProperty("daysAgo", 2 + i);
				r.addProperty("time", "10:00:00");
				refunds.add(r);
			}
		});
		BackPay list = openBackPay();
		List<String> page1 = Arrays.asList("100004", "100010", "100005", "100005", "100005");
		waitForOrders(list, page1);
		XListView listView = list.findViewById(R.id.refund_listview);

		listView.getmFooterView().performClick(); // 查看更多
		List<String> all = new ArrayList<>(page1);
		all.addAll(Arrays.asList("100005", "100005"));
		waitForOrders(list, all);
		listView.getmFooterView().performClick();
		waitForToast("没有更多数据了！");
		assertEquals(all, orders(list));

		pullDown(listView);
		waitForOrders(list, page1);
	}

	@Test
	public void agreeingAndForcingFromTheListTakeTheRowsOffUntilTheListSaysItIsEmpty() {
		BackPay list = openBackPay();
		waitForOrders(list, Arrays.asList("100004", "100010"));
		assertEquals("￥65.00", ((TextView) row(list, "100004").findViewById(R.id.order_money)).getText().toString());

		row(list, "100004").findViewById(R.id.setting_btn_clear).performClick(); // 同意退款
		waitForToast("退款成功");
		assertEquals(Arrays.asList("100010"), orders(list));
		row(list, "100010").findViewById(R.id.setting_btn_clear1).performClick(); // 强制发货
		waitForToast("强制发货成功");
		assertEquals(new ArrayList<String>(), orders(list));

		pullDown(list.findViewById(R.id.refund_listview));
		waitUntil("the no-request notice", () -> list.findViewById(R.id.eva_nodata).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.findViewById(R.id.refund_listview).getVisibility());
	}

	@Test
	public void detailShowsTheRequestWithItsGoodsAndTheBuyersPicture() {
		BackPay list = openBackPay();
		waitForOrders(list, Arrays.asList("100004", "100010"));
		openRow(list, row(list, "100010"));
		ReturnMoneyDetail detail = next(ReturnMoneyDetail.class);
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
		waitUntil("the goods picture and the buyer's picture", () -> ((ImageView) goods.findViewById(R.id.image)).getDrawable() != null
				&& ((ImageView) pictures.getChildAt(0)).getDrawable() != null);

		ListView lv = detail.findViewById(R.id.lv);
		lv.performItemClick(goods, 0, lv.getItemIdAtPosition(0));
		assertEquals("1006", next(MyGoodDetail.class).getIntent().getStringExtra("goodsInfoId"));
	}

	@Test
	public void agreeingInTheDetailAndContinuingTakesTheRequestOffTheList() {
		BackPay list = openBackPay();
		waitForOrders(list, Arrays.asList("100004", "100010"));
		openRow(list, row(list, "100004"));
		ReturnMoneyDetail detail = next(ReturnMoneyDetail.class);
		waitUntil("the request", () -> "￥65.00".equals(text(detail, R.id.shitui)));

		tap(detail, R.id.setting_btn_clear); // 同意退款
		Dialog done = dialogSaying("退款成功");
		assertEquals("继续退款", ((TextView) done.findViewById(R.id.quit_ok)).getText().toString());
		done.findViewById(R.id.quit_ok).performClick();
		assertTrue(detail.isFinishing());
		returnResult(detail, list);
		assertEquals(Arrays.asList("100010"), orders(list));

		pullDown(list.findViewById(R.id.refund_listview));
		waitForOrders(list, Arrays.asList("100010"));
	}

	@Test
	public void afterForcingTheShipmentTheRequestCanNoLongerBeRefunded() {
		BackPay list = openBackPay();
		waitForOrders(list, Arrays.asList("100004", "100010"));
		openRow(list, row(list, "100004"));
		ReturnMoneyDetail detail = next(ReturnMoneyDetail.class);
		waitUntil("the request", () -> "￥65.00".equals(text(detail, R.id.shitui)));

		tap(detail, R.id.setting_btn_clear1); // 强制发货
		waitForToast("操作成功");
		tap(detail, R.id.setting_btn_clear); // 同意退款
		waitForToast("该申请已处理（状态104），不能同意退款，请刷新后查看");
		assertFalse(detail.isFinishing());

		pullDown(list.findViewById(R.id.refund_listview));
		waitForOrders(list, Arrays.asList("100010"));
	}

	@Test
	public void searchFindsByGoodsNameAndKeepsTheHistory() {
		BackPay list = openBackPay();
		waitForOrders(list, Arrays.asList("100004", "100010"));
		tap(list, R.id.search);
		SearchBackPay search = next(SearchBackPay.class);
		assertEquals(Arrays.asList("没有搜索记录"), history(search));

		searchFor(search, "挂面");
		waitForOrders(search, Arrays.asList("100010"));
		searchFor(search, "咖啡");
		waitUntil("the nothing-found notice", () -> search.findViewById(R.id.eva_nodata).getVisibility() == View.VISIBLE);
		tap(search, R.id.delete);
		assertTrue(search.isFinishing());

		tap(list, R.id.search);
		SearchBackPay again = next(SearchBackPay.class);
		assertEquals(Arrays.asList("咖啡", "挂面", "清除搜索记录"), history(again));
		clickHistory(again, 1);
		assertEquals("挂面", ((EditText) again.findViewById(R.id.myeditText)).getText().toString());
		waitForOrders(again, Arrays.asList("100010"));
		clickHistory(again, 2);
		assertEquals(Arrays.asList("没有搜索记录"), history(again));
	}

	/** Logs in and opens 退款 from the hub. */
	private static BackPay openBackPay() {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_edit_name, "merchant");
		type(login, R.id.login_edit_pass, "123456");
		tap(login, R.id.login_linear_login);
		MainActivity main = next(MainActivity.class);
		tap(main, R.id.tk_rl);
		return next(BackPay.class);
	}

	/** The request rows on screen, top to bottom. */
	private static List<View> rows(Activity a) {
		shadowOf(Looper.getMainLooper()).idle(); // lets the list lay out its rows
		ListView list = a.findViewById(R.id.refund_listview);
		List<View> rows = new ArrayList<>();
		if (list.getVisibility() != View.VISIBLE) {
			return rows;
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.order_number) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	private static List<String> orders(Activity a) {
		List<String> orders = new ArrayList<>();
		for (View row : rows(a)) {
			orders.add(text(row, R.id.order_number));
		}
		return orders;
	}

	private static void waitForOrders(Activity a, List<String> expected) {
		waitUntil("requests of orders " + expected, () -> expected.equals(orders(a)));
	}

	private static View row(Activity a, String order) {
		for (View row : rows(a)) {
			if (order.equals(text(row, R.id.order_number))) {
				return row;
			}
		}
		throw new AssertionError("no request of order " + order + " in " + orders(a));
	}

	private static void openRow(Activity a, View row) {
		ListView list = a.findViewById(R.id.refund_listview);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The goods row of a request's detail, once it is on screen. */
	private static View goods(Activity detail) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = detail.findViewById(R.id.lv);
		return lv.getChildCount() == 0 ? null : lv.getChildAt(0);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static Dialog dialogSaying(String message) {
		Dialog[] dialog = new Dialog[1];
		waitUntil("a dialog saying " + message, () -> {
			dialog[0] = ShadowDialog.getLatestDialog();
			return dialog[0] != null && dialog[0].isShowing()
					&& message.equals(((TextView) dialog[0].findViewById(R.id.quit_message)).getText().toString());
		});
		return dialog[0];
	}

	/** Hands what a finished screen set as its result to the screen that started it. */
	private static void returnResult(Activity finished, Activity caller) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the name and presses the keyboard's done key. */
	private static void searchFor(SearchBackPay search, String name) {
		EditText field = search.findViewById(R.id.myeditText);
		field.setText(name);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The search-history rows on screen. */
	private static List<String> history(Activity search) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = search.findViewById(R.id.mylocation_lv);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			rows.add(text(lv.getChildAt(i), R.id.search_item_tv));
		}
		return rows;
	}

	private static void clickHistory(Activity search, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = search.findViewById(R.id.mylocation_lv);
		lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
