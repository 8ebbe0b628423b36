/*
 * Shows the merchant's goods as list rows and lets each row's button take the item off the shelf
 * or put it on the shelf through a signed server call. getView binds a recycled row from the
 * shared list, and the global MyApplication.type picks the red off-shelf or yellow on-shelf look.
 * A row click builds the request fields twice: once into a map that StringUtil.sign signs, and
 * once into the posted params. The reply is parsed first as a ResultCode, then as a BackResult. On
 * success the goods item is removed from the same list the adapter displays, and the list is
 * redrawn.
 */
package cn.com.welnelio.merchant.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.BackResult;
import cn.com.welnelio.merchant.entity.GoodsEntity;
import cn.com.welnelio.merchant.util.ImageCacheUtil;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.ToastShow;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 商户管理界面
 */
public class MerchantManagerAdapter extends BaseAdapter {
    private Context context = null;
    /**
     * Reassigned on every getView call, so a click listener must capture its own copy rather than
     * read this field when it fires.
     */
    private ViewHolder holder = null;
    private LayoutInflater inflater;
    private List<GoodsEntity> list;
    /**
     * Set by each click just before signing; the same value goes into both the signed map and the
     * posted params.
     */
    private String method;
    private String type;
    /**
     * Signature over the most recent click's request fields, computed with Config.app_secret.
     */
    private String sign;

    /**
     * The list reference is kept as given, so removals after a successful shelf change also change
     * the caller's list.
     */
    public MerchantManagerAdapter(Context context, List<GoodsEntity> list) {
        this.context = context;
        this.list = list;
        this.type = type;
    }

    @Override
    public int getCount() {
        // Counts follow the list, so after an item is removed and notifyDataSetChanged runs, that
        // row disappears.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the row position as the id, so ids shift when an earlier item is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        inflater = LayoutInflater.from(context);

        // A null convertView means a fresh row: inflate it and cache its views in a holder tag.
        // Otherwise reuse the tagged holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.merchant_goods_item, null);
            holder.mg_name = (TextView) convertView.findViewById(R.id.mg_name);
            holder.mg_goodcode = (TextView) convertView.findViewById(R.id.mg_goodcode);
            holder.mg_kucun = (TextView) convertView.findViewById(R.id.mg_kucun);
            holder.mg_item_img = (ImageView) convertView.findViewById(R.id.mg_item_img);
            holder.mg_price = (TextView) convertView.findViewById(R.id.mg_price);
            holder.mg_btn_tv = (TextView) convertView.findViewById(R.id.mg_btn_tv);
            holder.mg_ll = (LinearLayout) convertView.findViewById(R.id.mg_ll);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every field is rebound here because a recycled row still shows the previous item's
        // values.
        holder.mg_name.setText(list.get(position).getName());
        holder.mg_goodcode.setText("商品编码 :" + list.get(position).getId());
        holder.mg_kucun.setText("库存:" + list.get(position).getStock());
        holder.mg_price.setText("￥" + list.get(position).getPrice());
        // Image URL is IMAGE_PATH + image path + ".jpg"; for example a path "g/12" gives
        // IMAGE_PATH + "g/12.jpg".
        ImageCacheUtil.IMAGE_CACHE.get(Config.IMAGE_PATH + list.get(position).getGoodsImagePath() + ".jpg",
                holder.mg_item_img);
        // Any type containing "sale" gives the red "下架" button. Every other value, including one
        // without that substring, gives the yellow "上架" button.
        if (MyApplication.type.contains("sale")) {
            holder.mg_ll.setBackgroundResource(R.drawable.bg_red_shape);
            holder.mg_btn_tv.setText("下架");
        } else {
            holder.mg_ll.setBackgroundResource(R.drawable.bg_yel_shape);
            holder.mg_btn_tv.setText("上架");
        }

        // holder of this row, so the click updates the row that was clicked
        final ViewHolder rowHolder = holder;
        // Each bind sets a new listener, replacing the one a recycled row had for its old item.
        holder.mg_ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String currentType = MyApplication.type;
                // the goods clicked, removed by itself when the reply comes, wherever it then is
                final GoodsEntity item = list.get(position);
                System.out.println("执行 type··" + currentType + list.get(position).getId());
                // The type is read again at click time, so the mode then in force chooses offShelf
                // or putShelf, even if it changed after binding.
                if (MyApplication.type.contains("sale")) {
                    // The row's look changes at once, before the server replies.
                    rowHolder.mg_ll.setBackgroundResource(R.color.oederdetail_item_red);
                    rowHolder.mg_btn_tv.setText("下架");
                    method = "merchant.goods.offShelf";
                } else {
                    rowHolder.mg_ll.setBackgroundResource(R.color.FB9401);
                    rowHolder.mg_btn_tv.setText("上架");
                    method = "merchant.goods.putShelf";
                }
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                // This map holds the same fields as the posted params below. The signature is
                // computed over it, so a field added to one set and not the other would make the
                // signature differ from what is posted.
                Map<String, String> paramValues = new HashMap<String, String>();
                paramValues.put("sessionId", MyApplication.getInstance().getCurrentUser().getSessionId());
                paramValues.put("appKey", Config.app_key);
                paramValues.put("method", method);
                paramValues.put("version", "1.0");
                paramValues.put("format", "json");
                paramValues.put("locale", "zh_cn");
                paramValues.put("goodsInfoId", list.get(position).getId() + "");
                paramValues.put("merchantId", MyApplication.getInstance().getCurrentUser().getMerchantId() + "");

                // The sign value is not part of the map it signs; it is posted as an extra "sign"
                // field.
                sign = StringUtil.sign(paramValues, Config.app_secret);
                params.put("sessionId", MyApplication.getInstance().getCurrentUser().getSessionId());
                params.put("appKey", Config.app_key);
                params.put("method", method);
                params.put("version", "1.0");
                params.put("format", "json");
                params.put("locale", "zh_cn");
                params.put("goodsInfoId", list.get(position).getId() + "");
                params.put("merchantId", MyApplication.getInstance().getCurrentUser().getMerchantId() + "");

                params.put("sign", sign);
                // The post is asynchronous; onSuccess and onFailure run later, after getView has
                // returned.
                client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        String json = new String(responseBody);
                        Log.i("MSG", json);
                        Gson gson = new Gson();
                        // The reply is first read as a ResultCode. A non-empty solution text is
                        // shown as a toast and ends handling.
                        ResultCode rc = gson.fromJson(json, new TypeToken<ResultCode>() {
                        }.getType());
                        if (rc.getSolution() != null && rc.getSolution().length() > 0) {
                            new ToastShow(context, rc.getSolution()).show();
                            return;
                        }
                        // The same JSON is parsed again as a BackResult to read the success flag
                        // and the message text.
                        BackResult bs = gson.fromJson(json, new TypeToken<BackResult>() {
                        }.getType());
                        // On success the clicked item is removed and the list is redrawn. Otherwise
                        // the server's text is shown.
                        if (bs.getIsSuccess()) {
                            // Removal is by object rather than by index, so it removes the first
                            // entry equal to the captured item.
                            list.remove(item);
                            MerchantManagerAdapter.this.notifyDataSetChanged();
                            new ToastShow(context, "操作成功").show();
                            return;
                        }
                        new ToastShow(context, bs.getText()).show();

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Every failed request shows the same no-internet message, whatever the
                        // status code.
                        new ToastShow(context, context.getString(R.string.no_internet)).show();
                    }
                });
            }
        });

        return convertView;
    }

    /**
     * Caches one row's child views, set as the row's tag.
     */
    public final class ViewHolder {
        public TextView mg_name, mg_goodcode, mg_kucun, mg_price, mg_btn_tv;
        public ImageView mg_item_img;
        public LinearLayout mg_ll;

    }

}
