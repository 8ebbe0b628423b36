package cn.com.welnelio.merchant.activity;

import java.util.Arrays;

import org.junit.Test;

import cn.com.welnelio.merchant.R;

/** 全部订单: the tabs 全部 / 待发货 / 已发货 / 已完成 filter the orders by status. */
public class OrderAllTest extends OrderUiTest {

	@Test
	public void eachTabShowsTheOrdersOfItsStatus() {
		AllOederActivity all = allOrders();
		waitForOrders(all, R.id.order_listview, ALL_FIRST_PAGE);

		tap(all, R.id.button_2); // 待发货
		waitForOrders(all, R.id.order_listview, WAITING_FIRST_PAGE);
		tap(all, R.id.button_3); // 已发货
		waitForOrders(all, R.id.order_listview, Arrays.asList("100009", "100010"));
		tap(all, R.id.button_4); // 已完成
		waitForOrders(all, R.id.order_listview, Arrays.asList("100011", "100012", "100013"));
		tap(all, R.id.button_1); // 全部
		waitForOrders(all, R.id.order_listview, ALL_FIRST_PAGE);
	}
}
