/*
 * Shows the goods lines of one order as list rows. The list is untyped, but getView casts each
 * element to OrderDetailsCommodity, so every entry must be one. updateListView swaps in a new list
 * and redraws. Rows with refund code "100" get a white background and a hidden odi_img; any other
 * code shows the icon on a grey background.
 */
package cn.com.welnelio.merchant.adapter;

import android.content.Context;
import android.content.SharedPreferences;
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
 * 订单详情（商品信息-列表适配器）
 */
public class OrderDetailsAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Must not be null: getCount calls size on it directly.
     */
    private List list = null;
    private SharedPreferences preferences;

    public OrderDetailsAdapter(Context context, List list) {
        this.mContext = context;
        this.list = list;
    }

    /**
     * 当ListView数据发生变化时,调用此方法来更新ListView
     * 
     * @param list
     */
    public void updateListView(List list) {
        // Stores the new reference rather than a copy, then tells the list view to rebind every
        // row.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Throws ClassCastException if an element is not an OrderDetailsCommodity.
        final OrderDetailsCommodity mContent = (OrderDetailsCommodity) list.get(position);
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
        // getIsRefund must not be null, since equals is called on it. Only the exact string "100"
        // gets the white row.
        if (mContent.getIsRefund().equals("100")) {
            holder.odi_img.setVisibility(View.GONE);
            holder.odi_rl_isblack.setBackgroundResource(R.color.ffffff);
        } else {
            holder.odi_img.setVisibility(View.VISIBLE);
            holder.odi_rl_isblack.setBackgroundResource(R.color.B4B4B4);
        }
        holder.commodity_name.setText(mContent.getGoodsName());
        // The id is turned into a String because setText with an int would be taken as a string
        // resource id.
        holder.commodity_code.setText(mContent.getGoodsId() + "");
        holder.commodity_price.setText("￥" + mContent.getUnitPrice());
        holder.commodity_info.setText(mContent.getGoodsSpecShow());
        // The count is prefixed with "x"; for example, a count of 3 shows "x3".
        holder.commodity_count.setText("x" + mContent.getGoodsCount());

        // The image URL ends with Config.IMAGE_SIZE rather than the ".jpg" used for merchant goods
        // rows.
        ImageCacheUtil.IMAGE_CACHE.get(Config.IMAGE_PATH + mContent.getImgPath() + Config.IMAGE_SIZE, holder.image);

        return convertView;
    }

    /**
     * A static holder keeps no reference to the adapter; one is stored as each row's tag.
     */
    static final class ViewHolder {
        TextView commodity_name, commodity_code, commodity_price, commodity_info, commodity_count;
        ImageView image, odi_img;
        LinearLayout odi_rl_isblack;
    }
}
