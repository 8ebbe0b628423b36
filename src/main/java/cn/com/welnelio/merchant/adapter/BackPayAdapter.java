/*
 * Adapter for a list of refund requests. Each row shows the order id, created time, amount in yuan
 * and one goods image, plus two buttons that post signed requests: merchant.refund.agreeRefund and
 * merchant.refund.force. On a successful reply the row is removed and the list redrawn. An error
 * reply or a failed BackResult shows a toast and leaves the row. The constructor's sessionId goes
 * into every request, and the shared sign field is overwritten on each click.
 */
package cn.com.welnelio.merchant.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.ShowDialogInterface;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.BackResult;
import cn.com.welnelio.merchant.entity.RefundsGoods;
import cn.com.welnelio.merchant.util.ImageCacheUtil;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.ToastShow;
import cn.com.welnelio.merchant.util.Tools;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class BackPayAdapter extends BaseAdapter {

	/**
	 * The caller's list itself is kept, so rows removed here also disappear from the caller's
	 * list.
	 */
	private List<RefundsGoods> list;
	private Context mContext;
	private LayoutInflater inflater;
	private String sign;
	private String sessionId;
	/**
	 * Reassigned on every getView call. The click handlers capture position and item rather than
	 * this field, so a later bind does not redirect an earlier click.
	 */
	private ViewHolder holder = null;
	private ShowDialogInterface showDialogi;

	public BackPayAdapter(Context mContext, List<RefundsGoods> list,
			String sessionId, ShowDialogInterface showDialogi) {
		this.mContext = mContext;
		this.list = list;
		this.sessionId = sessionId;
		this.showDialogi = showDialogi;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int pos) {
		return list.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Click listeners are set again on every bind, so a recycled row always acts on its current
	 * position; a reply takes off the request it was sent for, even if the list changed meanwhile.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final RefundsGoods item = list.get(position);
		// The inflater is fetched again on each bind from mContext.
		inflater = LayoutInflater.from(mContext);
		// New rows are inflated once and their views cached in a ViewHolder stored as the tag;
		// recycled rows reuse that holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.backpay_item, null);
			holder.order_number = (TextView) convertView.findViewById(R.id.order_number);
			holder.order_time = (TextView) convertView.findViewById(R.id.order_time);
			holder.order_money = (TextView) convertView.findViewById(R.id.order_money);
			holder.image_cache_parent_layout = (LinearLayout) convertView
					.findViewById(R.id.image_cache_parent_layout);
			holder.setting_btn_clear = (Button) convertView
					.findViewById(R.id.setting_btn_clear);
				holder.setting_btn_clear1 = (Button) convertView.findViewById(R.id.setting_btn_clear1);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		holder.order_number.setText(list.get(position).getMerchantOrderId()
				+ "");
		holder.order_time.setText(StringUtil.timeUtil(list.get(position)
				.getCreatedTimeString()));
		// getMoneyByYuan is shown as is after a yuan sign.
		holder.order_money.setText("￥" + list.get(position).getMoneyByYuan());

		holder.setting_btn_clear.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.e("TKTH", list.get(position).getId() + "-同意退款 ID-");
				System.out.println("当前用户名字···"
						+ MyApplication.getInstance().getCurrentUser()
								.getRealName());
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				// The signed map and the request carry the same ten entries (refund id, current
				// user's id and real name, session and API fields). The request adds only "sign",
				// so a field changed in one place must be changed in both.
				Map<String, String> paramValues = new HashMap<String, String>();
				paramValues.put("refundId", list.get(position).getId() + "");
				paramValues.put("userId", MyApplication.getInstance()
						.getCurrentUser().getUserId() + "");
				paramValues.put("userName", MyApplication.getInstance()
						.getCurrentUser().getRealName());
				paramValues.put("sessionId", sessionId);
				paramValues.put("appKey", Config.app_key);
				paramValues.put("method", "merchant.refund.agreeRefund");
				paramValues.put("version", "1.0");
				paramValues.put("format", "json");
				paramValues.put("locale", "zh_cn");

				sign = StringUtil.sign(paramValues, Config.app_secret);

				params.put("userId", MyApplication.getInstance().getCurrentUser().getUserId() + "");
				params.put("userName", MyApplication.getInstance().getCurrentUser().getRealName());
				params.put("sessionId", sessionId);
				params.put("appKey", Config.app_key);
				params.put("method", "merchant.refund.agreeRefund");
				params.put("version", "1.0");
				params.put("format", "json");
				params.put("locale", "zh_cn");
				params.put("refundId", list.get(position).getId() + "");
				params.put("sign", sign);
				client.post(Config.PATH, params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
								String response = new String(responseBody);
								Log.i("MSG", response);
								Gson gson = new Gson();
	
									@SuppressWarnings("unchecked")
									ResultCode rc = gson.fromJson(response, new TypeToken<ResultCode>() {}.getType());
									// A non-empty solution marks a server error; its text is shown
									// and the row stays.
									if (null != rc.getSolution() && rc.getSolution().length() > 0) {
										new ToastShow(mContext, rc.getSolution()).show();
									} else {
										@SuppressWarnings("unchecked")
										BackResult bs = gson.fromJson(response, new TypeToken<BackResult>() {}.getType());
										// isSuccess decides removal; otherwise the server's text
										// is shown.
										if (bs.getIsSuccess()) {
											// The request itself is removed: an earlier reply may
											// already have taken a row off and moved this one.
											list.remove(item);
											notifyDataSetChanged();
											new ToastShow(mContext, "退款成功").show();
										} else {
											new ToastShow(mContext, bs.getText()).show();
										}
									}
							}

							// A network failure tells the user; the row stays.
							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
								new ToastShow(mContext, mContext.getString(R.string.no_internet)).show();
							}
						});
			}
		});

			holder.setting_btn_clear1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Same flow as agreeing a refund, but the signed map and the request have no
					// user id or name, only the refund id and the session and API fields.
					Log.e("TKTH", list.get(position).getId() + "-强制发货ID-");
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					Map<String, String> paramValues = new HashMap<String, String>();
					paramValues.put("refundId", list.get(position).getId() + "");
					paramValues.put("sessionId", sessionId);
					paramValues.put("appKey", Config.app_key);
					paramValues.put("method", "merchant.refund.force");
					paramValues.put("version", "1.0");
					paramValues.put("format", "json");
					paramValues.put("locale", "zh_cn");

					sign = StringUtil.sign(paramValues, Config.app_secret);
					params.put("sessionId", sessionId);
					params.put("appKey", Config.app_key);
					params.put("method", "merchant.refund.force");
					params.put("version", "1.0");
					params.put("format", "json");
					params.put("locale", "zh_cn");
					params.put("refundId", list.get(position).getId() + "");
					params.put("sign", sign);

					client.post(Config.PATH, params,
							new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode, Header[] headers,
										byte[] responseBody) {
									String response = new String(responseBody);
									Log.i("MSG", response);
									Gson gson = new Gson();
										@SuppressWarnings("unchecked")
										ResultCode rc = gson.fromJson(response, new TypeToken<ResultCode>() {}.getType());
										if (null != rc.getSolution() && rc.getSolution().length() > 0) {
											new ToastShow(mContext, rc.getSolution()).show();
										} else {
											@SuppressWarnings("unchecked")
											BackResult bs = gson.fromJson(response, new TypeToken<BackResult>() {}.getType());
											// As with agreeing, the captured item is removed
											// rather than the position.
											if (bs.getIsSuccess()) {
												list.remove(item);
												notifyDataSetChanged();
												new ToastShow(mContext, "强制发货成功").show();
											} else {
												new ToastShow(mContext, bs.getText()).show();
											}
										}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers,
										byte[] responseBody, Throwable error) {
									new ToastShow(mContext, mContext.getString(R.string.no_internet)).show();
								}
							});
				}
			});
		// Target size for the goods image: 50 dip converted to pixels, used for both width and
		// height.
		int y = Tools.dip2px(mContext, 50, 1);
		// A recycled row still holds the image from its last bind; without clearing, each rebind
		// would add one more image.
		holder.image_cache_parent_layout.removeAllViewsInLayout();

		Log.i("yy", y + "");
		String url = list.get(position).getGoodsImg();
		// The view is added before its layout params are read, because addView gives it
		// LinearLayout params that can then be sized. For example, if y is 100, the image is 100
		// by 100 pixels.
		ImageView imageView = new ImageView(mContext);
		holder.image_cache_parent_layout.addView(imageView);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView
				.getLayoutParams();
		layoutParams.width = y;
		layoutParams.height = y;
		// The image URL is IMAGE_PATH, then the item's goodsImg, then ".jpg".
		ImageCacheUtil.IMAGE_CACHE.get(Config.IMAGE_PATH + url + ".jpg",
				imageView);
		return convertView;
	}

	/**
	 * Holds the row's views so a recycled row is rebound without new findViewById lookups.
	 */
	final static class ViewHolder {
		TextView order_number;
		TextView order_time;
		TextView order_money;
		TextView order_count;
		ImageView order1;
		ImageView order2;
		ImageView order3;
		ImageView order4;
		LinearLayout image_cache_parent_layout;
		Button setting_btn_clear,setting_btn_clear1;
	}
}
