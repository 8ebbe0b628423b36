/*
 * Arrays.asList gives a fixed-size list backed by the array. The rows show the array's entries,
 * and entries cannot be added or removed.
 */
package cn.com.welnelio.merchant.adapter;

import android.content.Context;

import cn.com.welnelio.merchant.SearchAdapter;

import java.util.Arrays;

/**
 * 搜索历史记录列表适配器（订单、商品名称搜索），行与 SearchAdapter 相同；调用方每次用新的数组重建。
 */
public class SearchHistoryAdapter extends SearchAdapter {

	public SearchHistoryAdapter(Context context, String[] data) {
		super(context, Arrays.asList(data));
	}
}
