/*
 * Shows one TextView row per string of the caller's list and reads size and items live on every
 * call. Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when a row
 * is first inflated.
 */
package cn.com.welnelio.merchant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 搜索历史记录列表适配器。显示调用方持有的同一个列表（不复制），调用方修改列表后调用 notifyDataSetChanged 刷新。
 */
public class SearchAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> data;

	public SearchAdapter(Context context, List<String> data) {
		this.mContext = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means a fresh row must be inflated and tagged. Otherwise the holder
		// stored in the tag is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			// Because it is inflated with a null parent, the layout_ attributes on the root of
			// search_item are ignored.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.search_item, null);
			holder.search_item_tv = (TextView) convertView.findViewById(R.id.search_item_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.search_item_tv.setText(data.get(position));
		return convertView;
	}

	static final class ViewHolder {
		TextView search_item_tv;
	}
}
