/*
 * Lists the tracking steps of a shipment. Each ExpressDetailEntity gives a formatted time and a
 * status text, and the row's position alone picks its styling. The first row is drawn in color
 * C84C0F5 with the check_wuliu_y dot. The last row hides item_L2, and every row in between shows
 * both item_L1 and item_L2 with black text.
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
import cn.com.welnelio.merchant.entity.ExpressDetailEntity;
import cn.com.welnelio.merchant.util.StringUtil;

import java.util.List;

public class WuliuAdapter extends BaseAdapter {
	private List<ExpressDetailEntity> list;
	private Context mContext;
	/**
	 * Reassigned at the start of each getView, so it refers to the row currently being bound.
	 */
	private ViewHolder holder = null;
	private LayoutInflater inflater;
	public WuliuAdapter(Context mContext,List<ExpressDetailEntity> list) {
		super();
		this.mContext = mContext;
		this.list=list;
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
		
		inflater=LayoutInflater.from(mContext);
		if(convertView==null){
			holder=new ViewHolder();
			convertView=inflater.inflate(R.layout.logistic_detail_item, null);
			holder.item_tv_time=(TextView) convertView.findViewById(R.id.item_tv_time);
			holder.itme_tv_detail=(TextView) convertView.findViewById(R.id.itme_tv_detail);
			holder.item_img=(ImageView) convertView.findViewById(R.id.item_img);
			holder.item_L2=(LinearLayout) convertView.findViewById(R.id.item_L2);
			holder.item_L1=(LinearLayout) convertView.findViewById(R.id.item_L1);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		//设置时间
		holder.item_tv_time.setText(StringUtil.timeUtil(list.get(position).getFtime()));
		//设置状态详细
		holder.itme_tv_detail.setText(list.get(position).getContext());
		//判断，设置颜色与图片
		if(position==0){
			// The position==0 test comes first, so in a one-item list that single row takes the
			// first-row styling and keeps item_L2 visible.
			holder.item_L1.setVisibility(View.INVISIBLE);
			holder.item_tv_time.setTextColor(mContext.getResources().getColor(R.color.C84C0F5));
			holder.itme_tv_detail.setTextColor(mContext.getResources().getColor(R.color.C84C0F5));
			holder.item_img.setBackgroundResource(R.drawable.check_wuliu_y);
			holder.item_L2.setVisibility(View.VISIBLE);
		}else if(position==list.size()-1){
			// The last row shows item_L1 but hides item_L2, the reverse of the first row.
			holder.item_L1.setVisibility(View.VISIBLE);
			holder.item_tv_time.setTextColor(mContext.getResources().getColor(R.color.black));
			holder.itme_tv_detail.setTextColor(mContext.getResources().getColor(R.color.black));
			holder.item_img.setBackgroundResource(R.drawable.check_logistic_n);
			holder.item_L2.setVisibility(View.INVISIBLE);
		}else{
			// Every branch sets the same five properties, so a recycled row never keeps the
			// colors, dot or visibility from its previous position.
			holder.item_L1.setVisibility(View.VISIBLE);
			holder.item_tv_time.setTextColor(mContext.getResources().getColor(R.color.black));
			holder.itme_tv_detail.setTextColor(mContext.getResources().getColor(R.color.black));
			holder.item_img.setBackgroundResource(R.drawable.check_logistic_n);	
			holder.item_L2.setVisibility(View.VISIBLE);
		}			
		
		return convertView;
	}

	/**
	 * Static holder kept as the row tag so that findViewById runs only when a row is inflated.
	 */
	final static class ViewHolder{
		//时间
		TextView item_tv_time;
		//物流详细
		TextView itme_tv_detail;
		//图片选中+线+布局
		LinearLayout item_L2;
		//图片选中+线
		LinearLayout item_L1;
		//小点图片
		ImageView item_img;
		
	}
}
