/*
 * Binds each Order in the list to a row showing its merchant order id, formatted creation time,
 * receiver, item count, pay price and one thumbnail per image address. Row views are looked up
 * once when a row is inflated and reused through the ViewHolder tag, while the thumbnails are
 * rebuilt on every bind. updateListView replaces the list and triggers a rebind.
 */
package cn.com.welnelio.merchant.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.entity.Order;
import cn.com.welnelio.merchant.util.ImageCacheUtil;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.Tools;

import java.util.List;

public class TodayOrderAdapter extends BaseAdapter {
	private List list = null;
	private Context mContext;
	private SharedPreferences preferences;
	private int user_id = -1;

	static final class ViewHolder {

		TextView order_number_text1;
		TextView order_number_text2;
		TextView order_number;
		TextView order_time;
		TextView order_person;
		TextView order_count;
		TextView order_money;
		LinearLayout image_cache_parent_layout;
		ImageView order1;
		ImageView order2;
		ImageView order3;
		ImageView order4;
	}

	public TodayOrderAdapter(Context context, List list) {
		this.mContext = context;
		this.list = list;
	}

	/**
	 * Swaps the list reference and asks the list view to call getView again for the visible rows.
	 */
	public void updateListView(List list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	int count = 0;
	/**
	 * Counter shared by all binds. Each new thumbnail takes the next value as its view id, and the
	 * counter is never reset, so ids keep rising as rows are rebound. For example, two orders with
	 * three images each give their six views the start value plus 1 through 6.
	 */
	int viewId = 0x7F24FFF0;

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		Order order = (Order) list.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.todayorder_listitem, null);
			holder.order_number_text1 = (TextView) convertView
					.findViewById(R.id.order_number_text1);
			holder.order_number_text2 = (TextView) convertView
					.findViewById(R.id.order_number_text2);
			holder.order_number = (TextView) convertView
					.findViewById(R.id.order_number);
			holder.order_time = (TextView) convertView
					.findViewById(R.id.order_time);
			holder.order_person = (TextView) convertView
					.findViewById(R.id.order_person);
			holder.order_count = (TextView) convertView
					.findViewById(R.id.order_count);
			holder.order_money = (TextView) convertView
					.findViewById(R.id.order_money);
			holder.image_cache_parent_layout = (LinearLayout) convertView
					.findViewById(R.id.image_cache_parent_layout);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.order_number_text1.setText("订单号:" + order.getMerchantOrderId());
		holder.order_number_text2.setText(StringUtil.timeUtil(order
				.getCreatedTime()));
		holder.order_person.setText(order.getReceiver());
		// Appending "" hands setText a String, so an int count is shown as text rather than looked
		// up as a resource id.
		holder.order_count.setText(order.getCount() + "");
		holder.order_money.setText(order.getPayPrice());
		
		int y=Tools.dip2px(mContext, 40, 1);
		// Clears the thumbnails of whatever order this recycled row showed before, so they neither
		// pile up nor mix orders.
		holder.image_cache_parent_layout.removeAllViewsInLayout();
		Log.i("yy", y+"");
		// Read once before the loop; an empty address list leaves the row with no thumbnails.
		int len=order.getImgAddress().size();
		
		for (int i = 0; i < len; i++) {
			ImageView imageView = new ImageView(mContext);
			
			imageView.setId(++viewId);
			holder.image_cache_parent_layout.addView(imageView);
			// Non-null only because addView has already given the view LinearLayout's default
			// params, which are then edited in place.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
					.getLayoutParams();
			params.width =y;
			// Only thumbnails after the first get the 10 px margin; with three addresses the
			// margins are 0, 10 and 10.
			if(i!=0)
				params.leftMargin=10;
			params.height =y;

			ImageCacheUtil.IMAGE_CACHE.get(Config.IMAGE_PATH
					+ order.getImgAddress().get(i) + Config.IMAGE_SIZE,
					imageView);

		}

		return convertView;
	}

}
