/*
 * Fills each row of a refund or return list. The code casts the item at the row's position to
 * RefundsGoods and writes its order number, creation time, reason, explanation and goods fields
 * into views that are looked up once per inflated row and kept in a ViewHolder tag. Each of up to
 * five evidence photo paths becomes a thumbnail in a row container. The same paths, in the same
 * order, form the list that a click on the photo area hands to BrowserPictureActivity.
 */
package cn.com.welnelio.merchant.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.picture.BrowserPictureActivity;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.entity.RefundsGoods;
import cn.com.welnelio.merchant.util.ImageCacheUtil;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 退货/退款
 * 
 */
public class ReturnrefundDeatilAdapter extends BaseAdapter {
	/**
	 * Raw list whose items getView and the click handler both cast to RefundsGoods; the
	 * constructor and updateListView store the reference they are given.
	 */
	private List list = null;
	private Context mContext;
	private SharedPreferences preferences;
	/**
	 * Holds the views of one inflated row, stored as the row's tag, so later binds of a recycled
	 * row skip findViewById.
	 */
	static final class ViewHolder {
		TextView commodity_name;// 商品名称
		LinearLayout image_cache_parent_layout;// 图片存放的线性布局
		TextView commodity_code;// 商品编码
		TextView commodity_price;// 金额
		ImageView image;// 商品图片
		TextView commodity_info;// 规格
		TextView commodity_count;// 数量
		TextView commodity_re;// 退款原因
		TextView commodity_reason;// 退货说明
		TextView order_time;// 下单时间
		TextView order_number;// 订单号
		RelativeLayout rfd_rl_img;// 退货图片区域，点击查看大图
	}

	public ReturnrefundDeatilAdapter(Context context, List list) {
		this.mContext = context;
		this.list = list;
	}

	/**
	 * After the reference is swapped, notifyDataSetChanged makes getCount and getView read the new
	 * list on the next rebind.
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

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		final RefundsGoods rg = (RefundsGoods) list.get(position);
		// A new list is built for every bind and the click listener below captures it, so a click
		// sends the paths of the item last bound to this row, not those of an earlier item shown
		// in the same recycled view.
		final ArrayList<String> ma = new ArrayList<String>();
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.returnrefunddetail_item, null);
			holder.commodity_name = (TextView) convertView
					.findViewById(R.id.commodity_name);
			holder.image_cache_parent_layout = (LinearLayout) convertView
					.findViewById(R.id.image_cache_parent_layout);
			holder.commodity_code = (TextView) convertView
					.findViewById(R.id.commodity_code);
			holder.commodity_price = (TextView) convertView
					.findViewById(R.id.commodity_price);
			holder.commodity_info = (TextView) convertView
					.findViewById(R.id.commodity_info);
			holder.commodity_count = (TextView) convertView
					.findViewById(R.id.commodity_count);
			holder.commodity_re = (TextView) convertView
					.findViewById(R.id.commodity_re);
			holder.commodity_reason = (TextView) convertView
					.findViewById(R.id.commodity_reason);
			holder.image = (ImageView) convertView
					.findViewById(R.id.image);
			holder.order_time = (TextView) convertView.findViewById(R.id.order_time);
			holder.order_number = (TextView) convertView.findViewById(R.id.order_number);
			holder.rfd_rl_img = (RelativeLayout) convertView.findViewById(R.id.rfd_rl_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		System.out.println("```"+StringUtil.timeUtil(rg.getCreatedTimeString()));
		holder.order_time.setText(StringUtil.timeUtil(rg.getCreatedTimeString()));
		holder.order_number.setText("商家订单编号:"+rg.getMerchantOrderId());
		//判断退款原因
		if(rg.getReason().contains("0")){
			holder.commodity_re.setText("退款原因: 破损");
		}
		// These are separate ifs, not else-ifs, so each later match overwrites the earlier text;
		// for a reason of "13" the row ends on 不想要了, because the check for "3" runs after the one
		// for "1".
		if(rg.getReason().contains("1")){
			holder.commodity_re.setText("退款原因: 商品质量有问题");
		}
		if(rg.getReason().contains("2")){
			holder.commodity_re.setText("退款原因: 与描述不符");
		}
		if(rg.getReason().contains("3")){
			holder.commodity_re.setText("退款原因: 不想要了");
		}
		if(rg.getReason().contains("4")){
			holder.commodity_re.setText("退款原因: 其他");
		}
		
		// When the explanation is null the row shows none, not the previous item's text.
		if(rg.getExplain()!=null){
			holder.commodity_reason.setText("退货说明："+rg.getExplain());
		}else{
			holder.commodity_reason.setText("");
		}
		
		// Side length in pixels used for both the width and the height of every evidence
		// thumbnail, from Tools.dip2px with 40.
		int y=Tools.dip2px(mContext, 40, 1);
		// A recycled row still holds the thumbnails of the item it showed before; clearing first
		// keeps them from piling up or showing another item's photos.
		holder.image_cache_parent_layout.removeAllViewsInLayout();
		// A path must be longer than two characters to count as a photo; a shorter one adds
		// neither a view nor an entry in ma.
		if(rg.getImg().length()>2){
			ImageView imageView = new ImageView(mContext);
			holder.image_cache_parent_layout.addView(imageView);
			// These params exist only because addView has already given the child LinearLayout's
			// default layout params; read before addView they would be null.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
					.getLayoutParams();
			params.width =y;
			// The margin is in raw pixels, unlike y, and is set on the first thumbnail too.
			params.leftMargin=10;
			params.height =y;

			// The cache loads from Config.IMAGE_PATH + path + Config.IMAGE_SIZE, while ma keeps
			// only the bare path.
			ImageCacheUtil.IMAGE_CACHE.get(Config.IMAGE_PATH
				+ rg.getImg() + Config.IMAGE_SIZE, imageView);
			ma.add(rg.getImg());
		}
		
		// The same steps repeat for image slots 2 through 5. The order of the checks sets the
		// order both in the row and in the list sent to BrowserPictureActivity.
		if(rg.getImg2Url().length()>2){
			ImageView imageView = new ImageView(mContext);
			holder.image_cache_parent_layout.addView(imageView);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
					.getLayoutParams();
			params.width =y;
			params.leftMargin=10;
			params.height =y;

			ImageCacheUtil.IMAGE_CACHE.get(Config.IMAGE_PATH
				+ rg.getImg2Url() + Config.IMAGE_SIZE, imageView);
			ma.add(rg.getImg2Url());

		}
		
		if(rg.getImg3Url().length()>2){
			ImageView imageView = new ImageView(mContext);
			holder.image_cache_parent_layout.addView(imageView);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
					.getLayoutParams();
			params.width =y;
			params.leftMargin=10;
			params.height =y;

			ImageCacheUtil.IMAGE_CACHE.get(Config.IMAGE_PATH
				+ rg.getImg3Url() + Config.IMAGE_SIZE, imageView);
			ma.add(rg.getImg3Url());

		}
		
		if(rg.getImg4Url().length()>2){
			ImageView imageView = new ImageView(mContext);
			holder.image_cache_parent_layout.addView(imageView);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
					.getLayoutParams();
			params.width =y;
			params.leftMargin=10;
			params.height =y;

			ImageCacheUtil.IMAGE_CACHE.get(Config.IMAGE_PATH
				+ rg.getImg4Url() + Config.IMAGE_SIZE, imageView);
			ma.add(rg.getImg4Url());

		}
		
		if(rg.getImg5Url().length()>2){
			ImageView imageView = new ImageView(mContext);
			holder.image_cache_parent_layout.addView(imageView);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
					.getLayoutParams();
			params.width =y;
			params.leftMargin=10;
			params.height =y;

			ImageCacheUtil.IMAGE_CACHE.get(Config.IMAGE_PATH
				+ rg.getImg5Url() + Config.IMAGE_SIZE, imageView);
			ma.add(rg.getImg5Url());

		}
		System.out.println(position+"--ma--over```"+ma+position);
		// The photo area is shown and made clickable only when at least one slot passed the length
		// check; otherwise it is hidden.
		if(ma.size()!=0){
			System.out.println(position+"--ma--over`size``"+ma);
			holder.rfd_rl_img.setVisibility(View.VISIBLE);
			// Setting a new listener replaces the one left by any earlier bind of this recycled
			// row.
			holder.rfd_rl_img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					RefundsGoods rgAd=(RefundsGoods) list.get(position);
					Intent i = new Intent(mContext,BrowserPictureActivity.class);
					System.out.println("ma--click```"+String.valueOf(ma));
					// Passes only the raw paths, in slot order; the viewer opens at the first and adds
					// IMAGE_PATH and ".jpg" to each.
					i.putStringArrayListExtra(BrowserPictureActivity.EXTRA_IMGS, ma);
					mContext.startActivity(i);
				}
			});
		}else{
			holder.rfd_rl_img.setVisibility(View.GONE);
		}
		holder.commodity_name.setText(rg.getGoodsName());
		// Appending "" hands setText a String, so an int id is shown as text rather than looked up
		// as a resource id.
		holder.commodity_code.setText(rg.getGoodsId()+"");
		holder.commodity_price.setText("￥" + rg.getMoneyByYuan());
		holder.commodity_info.setText(rg.getGoodsSpecShow());
		holder.commodity_info.setVisibility(View.VISIBLE);
		holder.commodity_count.setText("x" +rg.getGoodsCount());
		ImageCacheUtil.IMAGE_CACHE.get(Config.IMAGE_PATH
				+ rg.getGoodsImg() + Config.IMAGE_SIZE, holder.image);
		return convertView;
	}

}
