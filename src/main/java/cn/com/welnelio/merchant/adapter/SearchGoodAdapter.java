/*
 * Shows goods search results. For each GoodsEntity the row gets the name, code, stock and price
 * text and a picture that ImageCacheUtil loads from Config.IMAGE_PATH + image path + ".jpg". Views
 * are found once per inflated row and reused through the ViewHolder tag.
 */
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
import cn.com.welnelio.merchant.entity.GoodsEntity;
import cn.com.welnelio.merchant.util.ImageCacheUtil;

import java.util.List;

public class SearchGoodAdapter extends BaseAdapter {
	private List<GoodsEntity> list;
	private String URL;
	private LayoutInflater inflater;
	private Context context;
	private String type;
	/**
	 * Shared across calls, but getView reassigns it before any use, so during a call it refers
	 * only to the row being bound.
	 */
	private ViewHolder holder = null;
	private String sign;

	public SearchGoodAdapter(Context context, List<GoodsEntity> list) {
		super();
		this.context = context;
		this.list = list;
		this.type=type;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The inflater is fetched again on every call from the stored context.
		inflater = LayoutInflater.from(context);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.merchant_goods_item, null);
			holder.mg_name = (TextView) convertView.findViewById(R.id.mg_name);
			holder.mg_goodcode = (TextView) convertView.findViewById(R.id.mg_goodcode);
			holder.mg_kucun = (TextView) convertView.findViewById(R.id.mg_kucun);
			holder.mg_item_img = (ImageView) convertView.findViewById(R.id.mg_item_img);
			holder.mg_price = (TextView) convertView.findViewById(R.id.mg_price);
			holder.mg_btn_tv = (TextView) convertView
					.findViewById(R.id.mg_btn_tv);
			holder.mg_ll=(LinearLayout) convertView.findViewById(R.id.mg_ll);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The selection layout is hidden on every bind, so a recycled row never shows it; the same
		// call is repeated after the image request.
		holder.mg_ll.setVisibility(View.INVISIBLE);
		//设置商品名称
		holder.mg_name.setText(list.get(position).getName());
		//商品编码
		holder.mg_goodcode.setText("商品编码 :" + list.get(position).getId());
		//商品库存
		holder.mg_kucun.setText("库存 :"+String.valueOf(list.get(position).getStock()));
		//商品价格
		holder.mg_price.setText("￥:" + list.get(position).getPrice());
		
			
		
		//加载图片
		ImageCacheUtil.IMAGE_CACHE.get(Config.IMAGE_PATH+ list.get(position).getGoodsImagePath() + ".jpg",holder.mg_item_img);
		
		holder.mg_ll.setVisibility(View.INVISIBLE);
		return convertView;
	}

	/**
	 * Inner class used only as the row tag; mg_btn_tv is looked up here, and getView leaves it as
	 * the layout defines it.
	 */
	public final class ViewHolder {
		// 商品名称
		public TextView mg_name;
		// 商品编码
		public TextView mg_goodcode;
		// 库存
		public TextView mg_kucun;
		// 商品图片
		public ImageView mg_item_img;
		// 商品价格
		public TextView mg_price;
		// 商品点击按钮
		public TextView mg_btn_tv;
		// 隐藏的选中布局
		public LinearLayout mg_ll;

	}

}
