/*
 * Shows a list of refund requests as rows and lets the merchant act on each one according to its
 * status code. getView reuses row views through a ViewHolder stored in the view tag, fills in the
 * order number, amount, time and one goods image, and then wires the buttons for that status. A
 * button either posts a signed request directly, opens a chain of dialogs (showDialogSelect, then
 * showRefundFreightDialog, then refundSansGoods), or starts another activity for a result with
 * request code 10 or 9. On a successful reply the entry is removed from the shared list and the
 * rows are redrawn, and the Context is cast to Activity for those launches.
 */
package cn.com.welnelio.merchant.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.activity.MainActivity;
import cn.com.welnelio.merchant.activity.RefuseReason;
import cn.com.welnelio.merchant.activity.SumbitGoodsInfo;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.BackResult;
import cn.com.welnelio.merchant.entity.RefundsGoods;
import cn.com.welnelio.merchant.util.ImageCacheUtil;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.Tools;
import cn.com.welnelio.merchant.view.MallDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class RefundListAdapter extends BaseAdapter {

	/**
	 * Used both to inflate views and, through casts, to start activities for results and to
	 * finish, so it must be an Activity before any button that does so is pressed.
	 */
	private Context mContext;
	/**
	 * Overwritten by each request just before it is posted and read only right after that, so
	 * requests do not share a value.
	 */
	private String sign;
	/**
	 * Reassigned on every getView call, and the click handlers below do not read it, so a later
	 * bind cannot change what an earlier handler acts on.
	 */
	private ViewHolder holder = null;
	/**
	 * The caller's list is stored as given, so removals made after a successful reply also change
	 * the caller's list.
	 */
	private List<RefundsGoods> list;
	private LayoutInflater inflater;

	public RefundListAdapter(Context context, List<RefundsGoods> list) {
		mContext = context;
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
		// The id is the row position, so ids shift down by one for every row after an entry that
		// gets removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		inflater = LayoutInflater.from(mContext);
		// Rows are reused, so every status branch below sets the visibility of all three buttons;
		// otherwise a recycled row would keep the buttons of the last entry drawn into it.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.refundlist_item, null);
			holder.order_number = (TextView) convertView
					.findViewById(R.id.order_number);
			holder.order_time = (TextView) convertView
					.findViewById(R.id.order_time);
			holder.order_money = (TextView) convertView
					.findViewById(R.id.order_money);

			holder.image_cache_parent_layout = (LinearLayout) convertView
					.findViewById(R.id.image_cache_parent_layout);
			holder.setting_btn_clear = (Button) convertView
					.findViewById(R.id.setting_btn_clear);
			holder.setting_btn_clear1 = (Button) convertView
					.findViewById(R.id.setting_btn_clear1);
			holder.status_done = (Button) convertView
					.findViewById(R.id.status_done);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Appending to a StringBuilder turns any id type into text, and a null id shows as "null"
		// rather than throwing.
		holder.order_number.setText(new StringBuilder().append(
				list.get(position).getMerchantOrderId()).toString());

		holder.order_money.setText("￥"
				+ list.get(position).getMoneyByYuan());

		holder.order_time.setText(StringUtil.timeUtil(list.get(position)
				.getCreatedTimeString().toString()));

		System.out.println("--getStatus--" + list.get(position).getStatus());
		// Statuses are matched by substring in the order 101, 102, 100, 104, and any other value
		// falls to the last branch, so a status string that contains several of these codes takes
		// the first one that matches.
		if (list.get(position).getStatus().contains("101")) {
			holder.status_done.setVisibility(View.VISIBLE);
			holder.status_done.setText("等待买家寄回商品");
			holder.setting_btn_clear1.setVisibility(View.GONE);
			holder.setting_btn_clear.setVisibility(View.GONE);
		} else if (list.get(position).getStatus().contains("102")) {
			holder.status_done.setVisibility(View.GONE);
			holder.setting_btn_clear1.setVisibility(View.GONE);
			// Status 102 shows only the confirm button and no label.
			holder.setting_btn_clear.setVisibility(View.VISIBLE);
			holder.setting_btn_clear.setText("确认退货退款");
			// The listener captures the final position of this bind, and it is replaced on every
			// rebind, so it always acts on the entry drawn last into this row.
			holder.setting_btn_clear.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							final RefundsGoods item = list.get(position);
							 Log.e("TKTH",list.get(position).getId()+"-确认退款 ID-");
							System.out.println("当前用户名字···"
									+ MyApplication.getInstance()
											.getCurrentUser().getRealName());
							AsyncHttpClient client = new AsyncHttpClient();
							RequestParams params = new RequestParams();
							// The signed map and the posted params carry the same keys and values,
							// so any change to one needs the same change to the other.
							Map<String, String> paramValues = new HashMap<String, String>();
							paramValues
									.put("refundId",
											""
													+ list
															.get(position)
															.getId());
							paramValues.put("userId", new StringBuilder()
									.append(
											MyApplication.getInstance()
													.getCurrentUser()
													.getUserId()).toString());
							paramValues.put("userName", MyApplication
									.getInstance().getCurrentUser()
									.getRealName());
							paramValues.put("sessionId",
									MyApplication.getInstance()
											.getCurrentUser().getSessionId());
							paramValues.put("appKey", Config.app_key);
							paramValues.put("method",
									Config.merchant_refund_finishRefundGoods);
							paramValues.put("version", "1.0");
							paramValues.put("format", "json");
							paramValues.put("locale", "zh_cn");
							// The signature covers paramValues with the app secret and is then
							// sent as its own "sign" field, which is not itself part of the signed
							// map.
							sign = StringUtil.sign(paramValues,
									Config.app_secret);
							params.put("userId", new StringBuilder().append(
									MyApplication.getInstance()
											.getCurrentUser().getUserId())
									.toString());
							params.put("userName",
									MyApplication.getInstance().getCurrentUser()
											.getRealName());
							params.put("sessionId", MyApplication.getInstance()
									.getCurrentUser().getSessionId());
							params.put("appKey", Config.app_key);
							params.put("method",
									Config.merchant_refund_finishRefundGoods);
							params.put("version", "1.0");
							params.put("format", "json");
							params.put("locale", "zh_cn");
							params.put("refundId", ""
									+ list.get(position)
											.getId());
							params.put("sign", sign);
							// The post returns at once, and the handlers below run when the reply
							// or the failure arrives.
							client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
												@Override
												public void onSuccess(int statusCode,Header[] headers,byte[] responseBody) {
													String response = new String(responseBody);
													Log.i("MSG", response);
													Gson gson = new Gson();
													// The reply is parsed first as a ResultCode; a
													// non-empty solution is shown and ends the handling,
													// and only otherwise is the same text parsed again
													// as a BackResult.
													ResultCode rc = gson.fromJson(response,
																	new TypeToken<ResultCode>() {}.getType());
													/** 如果返回了一串解决方法，则直接显示解决方法 */
													if (rc.getSolution() != null&& rc.getSolution().length() > 0) {
														
														Toast.makeText(mContext, rc.getSolution(), Toast.LENGTH_LONG).show();

														
													} else {
														BackResult bs = new Gson().fromJson(response,
																		new TypeToken<BackResult>() {}.getType());
														if (bs.getIsSuccess()) {
															// Removes the entry taken at the click, so a list
															// change before the response removes no other entry.
															list.remove(item);
															notifyDataSetChanged();
															Toast.makeText(mContext,"操作成功" , Toast.LENGTH_LONG).show();
														} else {
															// An unsuccessful result shows the server's own text
															// and leaves the list unchanged.
															Toast.makeText(mContext,bs.getText() , Toast.LENGTH_LONG).show();
														}
													}
													
												}

												@Override
												public void onFailure(int statusCode,Header[] headers,byte[] responseBody,Throwable error) {
													// Every failure, including an HTTP error status, is
													// reported with the same no-internet message.
													Toast.makeText(mContext, R.string.no_internet, Toast.LENGTH_SHORT).show();
												}});
								}
							});

			holder.setting_btn_clear1
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.e("TKTH", ""
									+ list.get(position)
											.getGoodsId());

							Intent intent = new Intent(mContext,
									RefuseReason.class);
							intent.putExtra("refundId", ""
									+ list.get(position)
											.getId());
							intent.putExtra("index", new StringBuilder().append(
									position).toString());
							((Activity) mContext).startActivityForResult(intent,
									10);
						}
					});
		} else if (list.get(position).getStatus().contains("100")) {
			holder.status_done.setVisibility(View.GONE);
			// Status 100 shows both the agree button and the refuse button.
			holder.setting_btn_clear1.setVisibility(View.VISIBLE);
			holder.setting_btn_clear.setVisibility(View.VISIBLE);
			holder.setting_btn_clear.setText("同意退货退款");
			holder.setting_btn_clear.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.e("TKTH", "" + list.get(position).getGoodsId());
							// 选择退款方式
							showDialogSelect(position);
						}
					});
			holder.setting_btn_clear1
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.e("TKTH", ""
									+ list.get(position)
											.getGoodsId());

							// The refundId and the row index travel as strings, and the request
							// code 10 result is received by the hosting activity, not by this
							// adapter.
							Intent intent = new Intent(mContext, RefuseReason.class);
							intent.putExtra("refundId", "" + list.get(position).getId());
							intent.putExtra("index", new StringBuilder().append(position).toString());
							((Activity) mContext).startActivityForResult(intent,10);
						}
					});
		} else if(list.get(position).getStatus().contains("104")){
			holder.status_done.setVisibility(View.VISIBLE);
			holder.status_done.setText("已拒绝退货标签");
			holder.setting_btn_clear1.setVisibility(View.GONE);
			holder.setting_btn_clear.setVisibility(View.GONE);
		}else{
			// Any status not matched above gets the user-cancelled label and no buttons.
			holder.status_done.setVisibility(View.VISIBLE);
			holder.status_done.setText("用户取消退货标签");
			holder.setting_btn_clear1.setVisibility(View.GONE);
			holder.setting_btn_clear.setVisibility(View.GONE);
		}

		// The value y is used as both the width and the height of the goods image.
		int y = Tools.dip2px(mContext, 50, 1);
		// A reused row still holds the image view of its last bind, so it is cleared first, or
		// images would pile up in the row.
		holder.image_cache_parent_layout.removeAllViewsInLayout();
		Log.i("yy", y+"");
		String url=list.get(position).getGoodsImg();
		ImageView imageView = new ImageView(mContext);
		holder.image_cache_parent_layout.addView(imageView);
		// addView gives the child default LinearLayout.LayoutParams, so this cast is non-null only
		// because it comes after addView.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		layoutParams.width = y;
		layoutParams.height = y;
		 // The cache key and URL are IMAGE_PATH + goodsImg + ".jpg", so goodsImg "a/b" loads
		 // IMAGE_PATH + "a/b.jpg" into the new view.
		 ImageCacheUtil.IMAGE_CACHE.get(new StringBuilder()
	        		.append(Config.IMAGE_PATH ).append(url).append(".jpg").toString(), imageView);
		return convertView;
	}

	/**
	 * Caches the views found in a row, so findViewById runs once per inflated row instead of on
	 * every bind.
	 */
	static final class ViewHolder {
		TextView order_number;
		TextView order_money;
		TextView order_count;
		TextView order_time;
		ImageView order1;
		ImageView order2;
		ImageView order3;
		ImageView order4;
		Button setting_btn_clear;
		Button setting_btn_clear1;
		Button status_done;
		LinearLayout image_cache_parent_layout;
	}

	/**
	 * 选择直接退款或提交退货信息
	 */
	private void showDialogSelect(final int position) {
		 // The first button refunds without a return of goods, and the second opens
		 // SumbitGoodsInfo with request code 9 for a refund with a return.
		 final MallDialog mallDialog = new MallDialog(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_refunddetail_selector_dialog, null);
		Button button01 = (Button) view.findViewById(R.id.refund_button01);
        button01.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View arg0) {
				mallDialog.dismiss();
				// Freight is compared exactly with 0.0, so 5.0 leads to the freight question,
				// while 0.0 refunds at once with needRefundFreight "0".
				if(list.get(position).getFreight() != 0.0){
					//判断运费不为0，需要选择是否退运费
					showRefundFreightDialog(list.get(position).getId(),position);
				}else{
					refundSansGoods(false,list.get(position).getId(),position);
				}
			}
        });
        Button button02 = (Button) view.findViewById(R.id.refund_button02);
        button02.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View arg0) {
            	mallDialog.dismiss();
            	Intent intent = new Intent(mContext,SumbitGoodsInfo.class);
        		intent.putExtra("refundId",""+list.get(position).getId());
				intent.putExtra("index", new StringBuilder().append(position).toString());
				// The freightLayoutVisible extra is added only when freight is nonzero, and is
				// absent otherwise.
				if(list.get(position)!=null&&list.get(position).getFreight()!=0.0){
					intent.putExtra("freightLayoutVisible", true);
				}
				((Activity)mContext).startActivityForResult(intent, 9);

            }
        });
        // Touching outside the dialog does not close it, so it is left only through one of its
        // buttons.
        mallDialog.setCanceledOnTouchOutside(false);
        mallDialog.setView(view);
        // Any exception from show is only printed, and the dialog then stays unshown with nothing
        // else changed.
        try {
			mallDialog.show();
		} catch (Exception e) {
            e.printStackTrace();
		}
    
	}
	
	/**
	 * Reuses the selector layout with new texts: the first button refunds without freight and the
	 * second refunds with freight, and both pass the same refundId and position on.
	 */
	private void showRefundFreightDialog(final long refundId,final int position){
		final MallDialog mallDialog = new MallDialog(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_refunddetail_selector_dialog, null);
		TextView refundInfo= (TextView) view.findViewById(R.id.refund_info);
		refundInfo.setText("是否退运费");
		Button button01 = (Button) view.findViewById(R.id.refund_button01);
        button01.setText("不退");
        button01.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View arg0) {
				mallDialog.dismiss();
				refundSansGoods(false,refundId,position);
			}
        });
        Button button02 = (Button) view.findViewById(R.id.refund_button02);
         button02.setText("退");
        button02.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View arg0) {
            	mallDialog.dismiss();
            	refundSansGoods(true,refundId,position);

            }
        });
        mallDialog.setCanceledOnTouchOutside(false);
        mallDialog.setView(view);
        try {
			mallDialog.show();
		} catch (Exception e) {
            e.printStackTrace();
		}
	}
	
	/**
	 * 不退货直接完成退款
	 */
	private void refundSansGoods(boolean isneedRefundFreight,long refundId,final int position){
		// The entry is taken before the request, so the removal on success targets this object,
		// not whatever sits at the same position later.
		final RefundsGoods item = list.get(position);
		AsyncHttpClient client = new AsyncHttpClient();
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId",MyApplication.getInstance().getCurrentUser().getSessionId());
		paramValues.put("appKey", Config.app_key);
		// The method name is written as a literal here and must be the same string in both the map
		// and the params.
		paramValues.put("method", "merchant.refund.finishRefundNotReturnGoods");
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("refundId",new StringBuilder().append(refundId).toString());
		paramValues.put("userId",new StringBuilder().append(MyApplication.getInstance().getCurrentUser().getUserId()).toString());
		paramValues.put("userName", MyApplication.getInstance().getCurrentUser().getRealName());
		// The freight choice is sent as "1" or "0" and is included in the signed map, so it is
		// covered by the signature.
		if(isneedRefundFreight){
			paramValues.put("needRefundFreight","1");
		}else{
			paramValues.put("needRefundFreight","0");
		}
		sign = StringUtil.sign(paramValues, Config.app_secret);
		RequestParams params = new RequestParams();
		params.put("sessionId", MyApplication.getInstance().getCurrentUser().getSessionId());
		params.put("appKey", Config.app_key);
		params.put("method","merchant.refund.finishRefundNotReturnGoods");
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("refundId",new StringBuilder().append(refundId).toString());
		params.put("userId",new StringBuilder().append(MyApplication.getInstance().getCurrentUser().getUserId()).toString());
		params.put("userName",MyApplication.getInstance().getCurrentUser().getRealName());
		if(isneedRefundFreight){
			params.put("needRefundFreight", "1");
		}else{
			params.put("needRefundFreight", "0");
		}
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
					     
			@Override
			public void onSuccess(int statusCode,Header[] headers,byte[] responseBody) {
				String response = new String(responseBody);
				Log.i("MSG", response);
				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				/** 如果返回了一串解决方法，则直接显示解决方法 */
				if (rc.getSolution() != null
						&& rc.getSolution().length() > 0) {
					Toast.makeText(mContext, rc
							.getSolution(),Toast.LENGTH_SHORT).show();
				} else if (rc.isSuccess()) {
					// The row is removed before the success dialog is shown, so the list is
					// already updated behind the dialog. The entry taken before the request is
					// removed, whatever the list did meanwhile.
					list.remove(item);
					notifyDataSetChanged();
					showRefundSuccessDialog();
				}
			}

			@Override
			public void onFailure(int statusCode,
					Header[] headers,byte[] responseBody,Throwable error) {
				// Any failure gives the no-internet message, and the list is left untouched.
				Toast.makeText(mContext, R.string.no_internet, Toast.LENGTH_SHORT).show();
			}
		});
    
	}
	
	/**
	 * 退款成功后提示返回首页或继续
	 */
	private void showRefundSuccessDialog(){
		// The first button returns to MainActivity and finishes the hosting activity, while the
		// second only closes the dialog so the merchant stays on the list.
		final MallDialog mallDialog = new MallDialog(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_refunddetail_selector_dialog, null);
		TextView refundInfo= (TextView) view.findViewById(R.id.refund_info);
		refundInfo.setText("恭喜你,退款成功!");
		Button button01 = (Button) view.findViewById(R.id.refund_button01);
        button01.setText("返回首页");
        button01.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View arg0) {
				mallDialog.dismiss();
				Intent intent = new Intent(mContext, MainActivity.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the
				// activities above it are removed instead of a new copy being stacked on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(intent);
				((Activity) mContext).finish();
			}
        });
        Button button02 = (Button) view.findViewById(R.id.refund_button02);
         button02.setText("继续");
        button02.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View arg0) {
            	mallDialog.dismiss();
            }
        });
        mallDialog.setCanceledOnTouchOutside(false);
        mallDialog.setView(view);
        try {
			mallDialog.show();
		} catch (Exception e) {
            e.printStackTrace();
		}
	}
}
