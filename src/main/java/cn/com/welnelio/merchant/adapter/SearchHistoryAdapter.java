package cn.com.welnelio.merchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.welnelio.merchant.R;

/**
 * 搜索历史记录列表适配器。每行显示数组中的一条文字，包括调用方追加的“清除搜索记录”或“没有搜索记录”行。
 */
public class SearchHistoryAdapter extends BaseAdapter {
	private Context mContext;
	private String[] strarr;

	public SearchHistoryAdapter(Context context, String[] strarr) {
		this.mContext = context;
		this.strarr = strarr;
	}

	@Override
	public int getCount() {
		return strarr.length;
	}

	@Override
	public Object getItem(int position) {
		return strarr[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.search_historystr_list_item, null);
			holder.search_item_tv = (TextView) convertView.findViewById(R.id.search_item_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.search_item_tv.setText(strarr[position]);
		return convertView;
	}

	static final class ViewHolder {
		TextView search_item_tv;
	}
}
