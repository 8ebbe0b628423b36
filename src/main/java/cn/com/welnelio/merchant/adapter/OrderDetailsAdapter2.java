package cn.com.welnelio.merchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.entity.OrderDetailsCommodity;
import cn.com.welnelio.merchant.util.ImageCacheUtil;

import java.util.List;

/**
 * 订单详情（已完成订单的商品信息-列表适配器）。行本身不处理点击，点击由列表的 OnItemClickListener 处理。
 */
public class OrderDetailsAdapter2 extends BaseAdapter {
	private Context mContext;
	private List<OrderDetailsCommodity> list;

	public OrderDetailsAdapter2(Context context, List<OrderDetailsCommodity> list) {
		this.mContext = context;
		this.list = list;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final OrderDetailsCommodity mContent = list.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.order_details_item, null);
			holder.commodity_name = (TextView) convertView.findViewById(R.id.commodity_name);
			holder.commodity_code = (TextView) convertView.findViewById(R.id.commodity_code);
			holder.commodity_price = (TextView) convertView.findViewById(R.id.commodity_price);
			holder.commodity_info = (TextView) convertView.findViewById(R.id.commodity_info);
			holder.commodity_count = (TextView) convertView.findViewById(R.id.commodity_count);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.odi_img = (ImageView) convertView.findViewById(R.id.odi_img);
			holder.odi_rl_isblack = (LinearLayout) convertView.findViewById(R.id.odi_rl_isblack);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 与 OrderDetailsAdapter 相同：isRefund 为 "100" 是普通行，其他值显示退款标记和灰色背景。
		if (mContent.getIsRefund().equals("100")) {
			holder.odi_img.setVisibility(View.GONE);
			holder.odi_rl_isblack.setBackgroundResource(R.color.ffffff);
		} else {
			holder.odi_img.setVisibility(View.VISIBLE);
			holder.odi_rl_isblack.setBackgroundResource(R.color.B4B4B4);
		}
		holder.commodity_name.setText(mContent.getGoodsName());
		holder.commodity_code.setText(mContent.getGoodsId() + "");
		holder.commodity_price.setText("￥" + mContent.getUnitPrice());
		holder.commodity_info.setText(mContent.getGoodsSpecShow());
		holder.commodity_count.setText("x" + mContent.getGoodsCount());
		ImageCacheUtil.IMAGE_CACHE.get(Config.IMAGE_PATH + mContent.getImgPath() + Config.IMAGE_SIZE, holder.image);
		return convertView;
	}

	static final class ViewHolder {
		TextView commodity_name, commodity_code, commodity_price, commodity_info, commodity_count;
		ImageView image, odi_img;
		LinearLayout odi_rl_isblack;
	}
}
