/*
 * Shows one courier name per row from a list of ExpressDict, recycling rows through a ViewHolder
 * kept in the view tag. getItem returns the ExpressDict itself, so a click handler can cast it to
 * read the courier's fields. A row id is just its position.
 */
package cn.com.welnelio.merchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.entity.ExpressDict;

import java.util.ArrayList;

/**
 * 物流公司列表适配器（查物流弹出框）。每行显示一家物流公司的名称，行位置即列表下标。
 */
public class ExpressDictAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<ExpressDict> items;

	/**
	 * The list is kept by reference, so later changes by the caller show after
	 * notifyDataSetChanged.
	 */
	public ExpressDictAdapter(Context context, ArrayList<ExpressDict> items) {
		this.mContext = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// When a recycled row is available, its tagged holder is reused and the layout is not
		// inflated again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item, null);
			holder.list_item_textview = (TextView) convertView.findViewById(R.id.list_item_textview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only the courier name is shown; the code stays in the ExpressDict.
		holder.list_item_textview.setText(items.get(position).getExpressName());
		return convertView;
	}

	static final class ViewHolder {
		TextView list_item_textview;
	}
}
