/*
 * Lets a merchant hand over a pickup order after checking the customer's pickup code. The order
 * arrives as JSON in the intent extra "response", and the session, user and merchant values come
 * from the "Welnelio" preferences. The pickup code is typed in, or filled in from a
 * CaptureActivity scan. Submitting runs two signed POSTs to Config.PATH in sequence: check()
 * verifies the code, and only when that succeeds does orderExpress() send the shipping request
 * with express code "qita" and an empty number. One loading dialog spans both requests, and a
 * final choice dialog returns result -11 or -12 to the caller before finishing.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.BackResult;
import cn.com.welnelio.merchant.entity.OrderDetails;
import cn.com.welnelio.merchant.util.MyDialog;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.TitleMenuUtil;
import cn.com.welnelio.merchant.util.Tools;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.CaptureActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自提功能
 * 
 */
public class SendOutGoodsSelfActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Opened in initView and read once for the session, user and merchant values; nothing in this
	 * class writes to it.
	 */
	private SharedPreferences preferences;
	/**
	 * The caller must pass the order as JSON in the "response" extra, because initData reads it
	 * right after parsing and both requests send its merchant order id.
	 */
	private OrderDetails orderDetails;
	private String sessionId;
	/**
	 * Holds the signature of the latest request; check() and orderExpress() each overwrite it just
	 * before posting.
	 */
	private String sign;
	private String username;
	/**
	 * Falls back to 10000 when the preference is missing.
	 */
	private long merchantId;
	private EditText edt;
	/**
	 * Loading dialog created on submit and dismissed by the network callbacks; it stays open from
	 * check() into orderExpress(), so the two requests show as one wait.
	 */
	private MyDialog builder;
	private TextView quit_ok;
	private TextView quit_cancel;
	private MyApplication myApplication;
	/**
	 * Request code for the scan screen; onActivityResult fills the code field only for this
	 * request with result 12.
	 */
	public static final int CAPTURE_REQUEST = 10001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_out_self_layout);
		myApplication = (MyApplication) getApplication();
		myApplication.addActivity(this);
		Gson gson = new Gson();
		orderDetails = gson.fromJson(getIntent().getStringExtra("response"),
				new TypeToken<OrderDetails>() {
				}.getType());
		initView();
		initData();
	}

	private void initView() {

		preferences = getSharedPreferences("Welnelio", Context.MODE_PRIVATE);
		// Missing preferences fall back to the literal "sessionId" and to an empty username.
		sessionId = preferences.getString("sessionId", "sessionId");
		username = preferences.getString("username", "");
		merchantId = preferences.getLong("merchantId", 10000);
		new TitleMenuUtil(this, "自提商品发货").show();
		findViewById(R.id.send_submit).setOnClickListener(this);
		findViewById(R.id.icon_carmer).setOnClickListener(this);
		edt = (EditText) findViewById(R.id.self_number);
	}

	private void initData() {

		((TextView) findViewById(R.id.self_orderid))
				.setText(orderDetails.getMerchantOrderId() + "");
		((TextView) findViewById(R.id.self_phone)).setText(orderDetails
				.getRecMobile());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_carmer:
			Intent it = new Intent(SendOutGoodsSelfActivity.this,
					CaptureActivity.class);
			startActivityForResult(it, CAPTURE_REQUEST);
			break;
		case R.id.send_submit:
			// Only an exactly empty string is rejected; a field of spaces passes this test and,
			// because check() trims it, goes out as an empty code.
			if (!edt.getText().toString().equals("")) {
				Tools.hideInputMethod(SendOutGoodsSelfActivity.this);
				// With no connection nothing is shown and no request is made.
				if (Tools.isConnect(getApplicationContext())) {
					builder = Tools.showLoading(SendOutGoodsSelfActivity.this,
							"加载中");
					// check() returns at once; the loading dialog is closed later by its callbacks
					// or by those of orderExpress.
					check();
				}
			} else {
				Toast.makeText(getApplicationContext(), "验证码不能为空！",
						Toast.LENGTH_SHORT).show();
			}

			break;

		default:
			break;
		}
	}

	private void check() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		// The map holds exactly the posted fields except sign and is passed with Config.app_secret
		// to StringUtil.sign; the params below repeat it field by field, so a field added to one
		// list belongs in the other.
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_order_check_mention);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("merchantOrderId",
				orderDetails.getMerchantOrderId() + "");
		// The code is read again and trimmed at send time, e.g. " 1234 " is signed and posted as
		// "1234".
		paramValues.put("mentionCode", edt.getText().toString().trim());
		this.sign = StringUtil.sign(paramValues, Config.app_secret);

		params.put("sessionId", sessionId);
		params.put("appKey", Config.app_key);
		params.put("method", Config.merchant_order_check_mention);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("merchantOrderId", orderDetails.getMerchantOrderId() + "");
		params.put("mentionCode", edt.getText().toString().trim());
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				// Network failure closes the loading dialog and shows the no-network message.
				builder.dismiss();
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Decoded with the platform default charset.
				String response = new String(responseBody);
				Log.i("dzq", response);
				BackResult br;
				Gson gson = new Gson();
				br = gson.fromJson(response,
						new TypeToken<BackResult>() {
						}.getType());
				// A passed pickup-code check sends the order as shipped.
				if (br.getIsSuccess()) {
					orderExpress();
				} else {
					// A failed check ends the flow here: the loading dialog closes, the server's
					// message is shown, and orderExpress never runs.
					builder.dismiss();
					Toast.makeText(getApplicationContext(), br.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void orderExpress() {

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_order_exprees);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("username", username);
		paramValues.put("merchantOrderId",
				orderDetails.getMerchantOrderId() + "");
		// Pickup orders always ship with express code "qita" and an empty express number; both go
		// into the signature and the post.
		paramValues.put("expressCode", "qita");
		paramValues.put("expressNo", "");
		paramValues.put("merchantId", merchantId + "");

		// Signed over the same eleven fields that are posted below; the post adds only sign.
		this.sign = StringUtil.sign(paramValues, Config.app_secret);

		params.put("appKey", Config.app_key);
		params.put("method", Config.merchant_order_exprees);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");

		params.put("merchantOrderId", orderDetails.getMerchantOrderId() + "");
		params.put("expressCode", "qita");
		params.put("expressNo", "");
		params.put("merchantId", merchantId + "");

		params.put("username", username);
		params.put("sessionId", sessionId);

		params.put("sign", sign);

		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				builder.dismiss();
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				boolean isSuccess = false;
				String response = new String(responseBody);
				Log.i("dzq", response);

				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				// A non-empty solution marks an error reply: code "21" calls myApplication.exit()
				// and opens LoginActivity, and any other code closes the loading dialog and shows
				// the server message.
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					if (rc.getCode().equals("21")) {
						myApplication.exit();
						Intent intent = new Intent(SendOutGoodsSelfActivity.this, LoginActivity.class);
						startActivity(intent);					
					}else{
				builder.dismiss();
				Toast.makeText(getApplicationContext(), rc.getMessage(),
						Toast.LENGTH_SHORT).show();
					}
				} else {
					// If "isSuccess" is missing or not a boolean, isSuccess stays false, and the reply
					// is reported as an express failure.
					try {
						isSuccess = new JSONObject(response).getBoolean("isSuccess");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Only a true isSuccess reaches the result dialog; the loading dialog is
					// closed on both branches.
					if (isSuccess) {
						builder.dismiss();
						showDialog();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.express_fail, Toast.LENGTH_SHORT)
								.show();
						builder.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Major Android release number, set each time showDialog runs.
	 */
	int version = 0;

	private void showDialog() {
		View view = getLayoutInflater()
				.inflate(R.layout.quit_builder, null);
		quit_cancel = (TextView) view.findViewById(R.id.quit_cancel);
		quit_ok = (TextView) view.findViewById(R.id.quit_ok);
		// major part of the release string, e.g. "10" from "10.0"
		version = Integer.parseInt(Build.VERSION.RELEASE
				.split("\\.")[0]);
		// Releases below 4 get the alternate button backgrounds.
		if (version < 4) {
			quit_cancel.setBackgroundResource(R.drawable.quit_button_cancel_shape2);
			quit_ok.setBackgroundResource(R.drawable.quit_button_ok_shape2);
		}
		// This local dialog shadows the loading-dialog field, so the button handlers below close
		// this dialog and not the loading one.
		final MyDialog builder = new MyDialog(SendOutGoodsSelfActivity.this, 0,
				view, R.style.mydialog);
		quit_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				builder.dismiss();
				Intent intent = new Intent();
				// Result -12 for cancel and -11 for ok tell the caller which button closed the
				// screen; both buttons finish the activity.
				SendOutGoodsSelfActivity.this.setResult(-12, intent);
				SendOutGoodsSelfActivity.this.finish();
			}
		});
		quit_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				builder.dismiss();
				Intent intent = new Intent();
				SendOutGoodsSelfActivity.this.setResult(-11, intent);
				SendOutGoodsSelfActivity.this.finish();
			}
		});
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// A scan that returns result 12 puts the text from the "code" extra into the field; other
		// results leave it unchanged, and other request codes go to the base class.
		if (requestCode == CAPTURE_REQUEST) {
			if (resultCode == 12) {
				String code = data.getStringExtra("code");
				edt.setText(code);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
