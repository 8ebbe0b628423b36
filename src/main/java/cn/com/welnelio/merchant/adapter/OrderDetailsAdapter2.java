/*
 * Adds nothing to OrderDetailsAdapter and only passes its context and raw list to that
 * constructor.
 */
package cn.com.welnelio.merchant.adapter;

import android.content.Context;

import java.util.List;

/**
 * 订单详情（已完成订单的商品信息-列表适配器）：已完成订单的商品行与 OrderDetailsAdapter 的行相同。
 */
public class OrderDetailsAdapter2 extends OrderDetailsAdapter {

	public OrderDetailsAdapter2(Context context, List list) {
		super(context, list);
	}
}
