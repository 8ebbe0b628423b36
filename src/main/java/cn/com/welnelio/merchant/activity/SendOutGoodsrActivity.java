/*
 * Lets a merchant ship an order by choosing an express company and entering its tracking number.
 * The order comes as JSON in the "response" extra, and the session values come from the "Welnelio"
 * preferences. The company is picked in ExpressListActivity, which updates expressCode; it starts
 * as "yuantong". Submitting validates the input with isNull() and then posts one signed request to
 * Config.PATH. Apart from the failure and login paths, the reply callback sends numbered messages
 * to handler, which closes the loading dialog and shows a toast or the result dialog; that dialog
 * returns -11 or -12 to the caller.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.activity.selectExpress.SortModel;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.ExpressDict;
import cn.com.welnelio.merchant.entity.OrderDetails;
import cn.com.welnelio.merchant.util.MyDialog;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.TitleMenuUtil;
import cn.com.welnelio.merchant.util.Tools;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SendOutGoodsrActivity extends BaseActivity implements
		OnClickListener {

	private Button delivery;

	private SharedPreferences preferences;
	private String sessionId;
	private String sign;
	/**
	 * Code of the chosen express company, "yuantong" until ExpressListActivity returns another;
	 * "qita" skips the number check and is sent with an empty number.
	 */
	private String expressCode = "yuantong";
	private PopupWindow menuWindow;
	private String[] mStringArray;
	/**
	 * Loading dialog shown on submit; handler and the failure callback dismiss it.
	 */
	private MyDialog builder;

	private long merchantId;
	private OrderDetails orderDetails;
	private TextView receiver_name;
	private TextView receiver_mobile;
	private TextView receiver_address;
	private TextView order_number;
	private TextView order_name;
	private ImageView titleback_image_back;
	private TextView express;
	private String username;
	private TextView order_mobile;
	private EditText express_number;
	private ArrayList<ExpressDict> items = new ArrayList<ExpressDict>();
	/**
	 * Major Android release number, set in showDialog.
	 */
	int version = 0;
	private TextView quit_ok;
	private TextView quit_cancel;
	/**
	 * Body of the latest reply, overwritten on each success callback of orderExpress.
	 */
	private String response = "";
	private MyApplication myApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_out_goods);
		myApplication = (MyApplication) getApplication();
		myApplication.addActivity(this);
		// initView only finds views, so it can run before the order and the preferences are
		// loaded; initData, which reads both, runs last.
		initView();
		mStringArray = getResources().getStringArray(R.array.test_string_array);
		Gson gson = new Gson();
		orderDetails = gson.fromJson(getIntent().getStringExtra("response"),
				new TypeToken<OrderDetails>() {
				}.getType());

		preferences = getSharedPreferences("Welnelio", Context.MODE_PRIVATE);
		// Missing preferences fall back to the literal "sessionId", merchant id 10000 and an empty
		// username.
		sessionId = preferences.getString("sessionId", "sessionId");
		merchantId = preferences.getLong("merchantId", 10000);
		username = preferences.getString("username", "");

		initData();
	}

	private void initView() {
		new TitleMenuUtil(this, "发货").show();

		delivery = (Button) findViewById(R.id.order_delivery);
		express_number = (EditText) findViewById(R.id.express_number);
		express = (TextView) findViewById(R.id.express);
		express.setOnClickListener(this);
		order_number = (TextView) findViewById(R.id.order_number);
		receiver_name = (TextView) findViewById(R.id.receiver_name);
		receiver_mobile = (TextView) findViewById(R.id.receiver_mobile);
		receiver_address = (TextView) findViewById(R.id.receiver_address);
		order_name = (TextView) findViewById(R.id.order_name);
		order_mobile = (TextView) findViewById(R.id.order_mobile);
	}

	private void initData() {
		delivery.setOnClickListener(this);
		receiver_name.setText(orderDetails.getReceiver());
		receiver_mobile.setText(orderDetails.getRecMobile());
		receiver_address.setText(orderDetails.getRecAddress());
		order_number.setText(orderDetails.getMerchantOrderId() + "");
		order_name.setText(orderDetails.getUserNick());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleback_image_back:
			finish();
			break;
		case R.id.express:
			Intent it = new Intent(SendOutGoodsrActivity.this,
					ExpressListActivity.class);
			// Request code 11 pairs with the check in onActivityResult.
			startActivityForResult(it, 11);
			break;
		case R.id.order_delivery:
			// isNull() returning false means the input is complete enough to send.
			if (!isNull()) {
				Tools.hideInputMethod(SendOutGoodsrActivity.this);
				if (Tools.isConnect(getApplicationContext())) {
					builder = Tools.showLoading(SendOutGoodsrActivity.this,
							"加载中");
					orderExpress();
				} else {
					// With no connection, message 2 shows the no-network toast; the handler's null
					// check covers the case where no loading dialog exists yet.
					handler.sendEmptyMessage(2);
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.express_isnull,
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true when a number is required but missing: for any code other than "qita", both the
	 * number field and the company label must be non-empty. E.g. "yuantong" with an empty number
	 * gives true and a toast, while "qita" always gives false.
	 */
	private boolean isNull() {
		if (!expressCode.equals("qita")) {
			if (express_number.getText().toString().length() == 0
					|| express.getText().toString().length() == 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Created with the activity, so it runs on the thread that builds the activity; every message
	 * first closes the loading dialog if it is showing.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (builder != null && builder.isShowing()) {
				builder.dismiss();
			}
			// 0 opens the result dialog and 1 shows the String in msg.obj; 2, 3 and 4 show the
			// string resources no_internet, refresh_toomuch and express_fail.
			switch (msg.what) {
			case 0:
				showDialog();
				break;
			case 1:
				Toast.makeText(SendOutGoodsrActivity.this.getApplicationContext(),
						(String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(SendOutGoodsrActivity.this.getApplicationContext(),
						R.string.no_internet, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(SendOutGoodsrActivity.this.getApplicationContext(),
						R.string.refresh_toomuch, Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(SendOutGoodsrActivity.this.getApplicationContext(), R.string.express_fail, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

	};

	private void showDialog() {
		View view = getLayoutInflater()
				.inflate(R.layout.quit_builder, null);
		quit_cancel = (TextView) view.findViewById(R.id.quit_cancel);
		quit_ok = (TextView) view.findViewById(R.id.quit_ok);
		// major part of the release string, e.g. "10" from "10.0"
		version = Integer.parseInt(Build.VERSION.RELEASE
				.split("\\.")[0]);
		if (version < 4) {
			quit_cancel.setBackgroundResource(R.drawable.quit_button_cancel_shape2);
			quit_ok.setBackgroundResource(R.drawable.quit_button_ok_shape2);
		}
		// This local dialog shadows the loading-dialog field, so the button handlers below close
		// this dialog and not the loading one.
		final MyDialog builder = new MyDialog(SendOutGoodsrActivity.this, 0,
				view, R.style.mydialog);
		quit_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				builder.dismiss();
				Intent intent = new Intent();
				// Result -12 for cancel and -11 for ok tell the caller which button closed the
				// screen; both buttons finish the activity.
				SendOutGoodsrActivity.this.setResult(-12, intent);
				SendOutGoodsrActivity.this.finish();
			}
		});
		quit_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				builder.dismiss();
				Intent intent = new Intent();
				SendOutGoodsrActivity.this.setResult(-11, intent);
				SendOutGoodsrActivity.this.finish();
			}
		});
		builder.show();
	}

	private void orderExpress() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		// The map holds exactly the posted fields except sign and is passed with Config.app_secret
		// to StringUtil.sign; the params below repeat it, so a field added to one list belongs in
		// the other.
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_order_exprees);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("merchantOrderId",
				orderDetails.getMerchantOrderId() + "");
		paramValues.put("username", username);
		paramValues.put("merchantId", merchantId + "");
		paramValues.put("expressCode", expressCode);
		// For "qita" the number is sent empty even if one was typed; the same rule is repeated for
		// the posted params, so the signed and the sent values agree.
		if (expressCode.equals("qita")) {
			paramValues.put("expressNo", "");
		} else {
			paramValues.put("expressNo", express_number.getText().toString());
		}
		sign = StringUtil.sign(paramValues, Config.app_secret);

		params.put("appKey", Config.app_key);
		params.put("method", Config.merchant_order_exprees);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("merchantOrderId",
				orderDetails.getMerchantOrderId() + "");
		params.put("username", username);
		params.put("merchantId", merchantId + "");
		params.put("expressCode", expressCode);
		if (expressCode.equals("qita")) {
			params.put("expressNo", "");
		} else {
			params.put("expressNo", express_number.getText().toString());
		}
		params.put("sessionId", sessionId);
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A network failure only closes the loading dialog; no message is shown.
				builder.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				boolean isSuccess = false;
				response = new String(responseBody);
				Log.i("dzq", response);

				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				// A non-empty solution marks an error reply: code "21" calls myApplication.exit()
				// and opens LoginActivity, and any other code sends the server message as message
				// 1.
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					if (rc.getCode().equals("21")) {
						myApplication.exit();
						Intent intent = new Intent(SendOutGoodsrActivity.this, LoginActivity.class);
						startActivity(intent);					
					}else{
						Message msg = new Message();
						msg.what = 1;
						msg.obj = rc.getMessage();
						SendOutGoodsrActivity.this.handler.sendMessage(msg);
					}
				} else {
					// The boolean is read straight from the JSON because ResultCode is only used
					// here for the error fields.
					try {
						// A JSONException leaves isSuccess false, so the reply is treated as a failure
						// (message 4).
						isSuccess = new JSONObject(response).getBoolean("isSuccess");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (isSuccess) {
						// Message 0 closes the loading dialog and opens the result dialog, while
						// message 4 closes it and shows the failure toast.
						SendOutGoodsrActivity.this.handler.sendEmptyMessage(0);
					} else {
						SendOutGoodsrActivity.this.handler.sendEmptyMessage(4);
					}
				}
			}

		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// ExpressListActivity answers request 11 with result 1 and a SortModel in "express"; its
		// name fills the label, and its code replaces expressCode, which isNull and orderExpress
		// read.
		if (requestCode == 11 && resultCode == 1) {
			SortModel sm = (SortModel) data.getSerializableExtra("express");
			express.setText(sm.getName());
			expressCode = sm.getExpressCode();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
