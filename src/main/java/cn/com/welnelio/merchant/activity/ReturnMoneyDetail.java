/*
 * Shows one refund's details, loaded from the server method merchant.refund.refundInfo, and lets
 * the merchant act on it. onCreate reads the session id, the refundId extra and an int index extra
 * (999 when absent), binds the views in initView, then calls getData. Two buttons post further
 * requests for the same refundId: TK calls merchant.refund.agreeRefund and, on success, opens a
 * dialog whose buttons both finish with RESULT_OK. FH calls merchant.refund.force and only shows a
 * toast. Each request builds a map of the same fields as the posted params, signs it with
 * StringUtil.sign and Config.app_secret, and posts to Config.PATH.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.MyGoodDetail;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.adapter.ReturnrefundDeatilAdapter;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.BackResult;
import cn.com.welnelio.merchant.entity.RefundsGoods;
import cn.com.welnelio.merchant.util.MyDialog;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.TitleMenuUtil;
import cn.com.welnelio.merchant.util.ToastShow;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class ReturnMoneyDetail extends BaseActivity implements View.OnClickListener{
	/**
	 * sign is overwritten by each request before it is posted; sessionId is read once in onCreate
	 * and reused by all three requests.
	 */
	private String refundId, sign, sessionId;
	private TextView shitui, user_count, user_name;
	private TextView quit_message;
	private TextView quit_cancel;
	private TextView quit_ok;
	private ListView lv;
	private ReturnrefundDeatilAdapter myAdapter;
	/**
	 * Backs the list adapter; getData appends the parsed refund record here, so the list and the
	 * header text come from the same object.
	 */
	List<RefundsGoods> myList = new ArrayList<RefundsGoods>();
	List<RefundsGoods> moreList=new ArrayList<RefundsGoods>();
	private long merchantId;
	private int index;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.return_money_detail);
		sessionId = MyApplication.getInstance().getCurrentUser().getSessionId();
		refundId = getIntent().getStringExtra("refundId");
		// 999 is the fallback when the caller passes no index; the value is only echoed back by
		// the confirm button in showDialog.
		index = getIntent().getIntExtra("index", 999);
		Log.e("Session", sessionId+ "--refundId---" + refundId);
		new TitleMenuUtil(ReturnMoneyDetail.this, "退款详情").show();
		initView();
		getData();
	}
	private void initView() {

		shitui = (TextView) findViewById(R.id.shitui);
		user_count = (TextView) findViewById(R.id.user_count);
		user_name = (TextView) findViewById(R.id.user_name);
		myAdapter = new ReturnrefundDeatilAdapter(this, myList);
		lv = (ListView) findViewById(R.id.lv);
		lv.setAdapter(myAdapter);
		// A tapped row opens MyGoodDetail with goodsInfoId taken from that record's getGoodsId().
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent i = new Intent(getApplicationContext(),
						MyGoodDetail.class);
				i.putExtra("goodsInfoId", "" + myList.get(pos).getGoodsId());
				System.out.println("goodsInfoId" + myList.get(pos).getId());
				startActivity(i);
			}
		});
		// setting_btn_clear1 runs the force request (FH); setting_btn_clear below runs the agree
		// request (TK).
		findViewById(R.id.setting_btn_clear1).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FH();
					}
				});
		findViewById(R.id.setting_btn_clear).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TK();
					}
				});
	}

	/**
	 * Loads the refund record; the response handler fills both the list and the amount, nick and
	 * count text views.
	 */
	private void getData() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", "merchant.refund.refundInfo");
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("refundId", refundId+ "");
		sign = StringUtil.sign(paramValues, Config.app_secret);
		params.put("sessionId", sessionId);
		params.put("appKey", Config.app_key);
		params.put("method", "merchant.refund.refundInfo");
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("refundId", refundId);
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				Log.i("MSG", response);
				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				// A non-empty solution is treated as an error reply, and the screen is left
				// unchanged.
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {

				} else {
					System.out.println("1231``");
					// The whole reply is parsed as a single RefundsGoods and appended, so each
					// successful call adds exactly one row.
					RefundsGoods rg = gson.fromJson(response,
							new TypeToken<RefundsGoods>() {
							}.getType());
					System.out.println("1231``" + rg.getUserNick()
							+ rg.getGoodsImg());
					myList.add(rg);
					if (myList.size() == 0) {
						Toast.makeText(getApplicationContext(),

						R.string.no_data, Toast.LENGTH_SHORT).show();
					} else {
						System.out.println(myList.get(0).getCreatedTimeFormat()
								+ "````");

						// The amount is shown with the yuan sign prefixed and the count with a
						// unit suffix, both taken from this record rather than from the list.
						shitui.setText("￥" + rg.getMoneyByYuan());
						user_name.setText(rg.getUserNick());
						user_count.setText(rg.getGoodsCount() + "件");
						myAdapter.notifyDataSetChanged();

					}

				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				
				
			}
		});
	}

	/**
	 * Agrees to the refund; unlike the other requests, the signed map and the posted params also
	 * carry the current user's id and real name.
	 */
	public void TK() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("refundId", refundId + "");
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", "merchant.refund.agreeRefund");
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("userId", MyApplication.getInstance().getCurrentUser()
				.getUserId()
				+ "");
		paramValues.put("userName", MyApplication.getInstance()
				.getCurrentUser().getRealName());
		sign = StringUtil.sign(paramValues, Config.app_secret);
		params.put("userId", MyApplication.getInstance().getCurrentUser()
				.getUserId()
				+ "");
		params.put("userName", MyApplication.getInstance()
				.getCurrentUser().getRealName());
		params.put("sessionId", sessionId);
		params.put("appKey", Config.app_key);
		params.put("method", "merchant.refund.agreeRefund");
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("refundId", refundId + "");
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				Log.i("MSG", response);
				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					new ToastShow(ReturnMoneyDetail.this, rc.getSolution()).show();
				} else {
					BackResult bs=gson.fromJson(response,new TypeToken<BackResult>(){}.getType());
					// On success the dialog decides how the activity closes; on failure the server
					// text is toasted and the screen stays open.
					if(bs.getIsSuccess()){
					  showDialog("退款成功", "继续退款");
						
					}else{
						new ToastShow(ReturnMoneyDetail.this, bs.getText()).show();
					}
	}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				
				
			}
		});

	}
	/**
	 * Builds a custom dialog from the quit_builder layout with the given message and
	 * confirm-button label. Both buttons dismiss it and finish with RESULT_OK; only the confirm
	 * button adds the index extra, so a caller can tell the two apart by its presence.
	 */
	private void showDialog(String msg, String ok) {
			View view = getLayoutInflater().inflate(R.layout.quit_builder, null);
			quit_message = (TextView) view.findViewById(R.id.quit_message);
			quit_message.setText(msg);
			quit_cancel = (TextView) view.findViewById(R.id.quit_cancel);
			quit_ok = (TextView) view.findViewById(R.id.quit_ok);
			quit_ok.setText(ok);
			// older button backgrounds for systems before Android 4.0
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				
				quit_cancel.setBackgroundResource(R.drawable.quit_button_cancel_shape2);
				quit_ok.setBackgroundResource(R.drawable.quit_button_ok_shape2);
			}
			// Declared final so the two click listeners below can dismiss it.
			final MyDialog builder = new MyDialog(this, 0, view, R.style.mydialog);
			quit_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					builder.dismiss();
					Intent intent2 = new Intent();
					setResult(RESULT_OK, intent2);
					finish();
				}
			});
			quit_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					builder.dismiss();
					Intent intent2 = new Intent();
					intent2.putExtra("index", index);
					setResult(RESULT_OK, intent2);
					finish();
				}
			});
			builder.show();
	}
	/**
	 * Forces the refund; the reply is handled like TK's, but success only shows a toast, leaving
	 * the activity open and the record not reloaded.
	 */
	public void FH() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("refundId", refundId + "");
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
		params.put("refundId", refundId + "");
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				Log.i("MSG", response);
				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					new ToastShow(ReturnMoneyDetail.this, rc.getSolution()).show();
				} else {
					BackResult bs=gson.fromJson(response,new TypeToken<BackResult>(){}.getType());
					if(bs.getIsSuccess()){
						new ToastShow(ReturnMoneyDetail.this, "操作成功").show();
					} else{
						new ToastShow(ReturnMoneyDetail.this, bs.getText()).show();
					} 
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				
			}
		});

	}
	/**
	 * The buttons use the anonymous listeners set in initView, so this interface method is never
	 * the target of those clicks and does nothing.
	 */
	@Override
	public void onClick(View v) {

	}

}
