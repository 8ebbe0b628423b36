/*
 * Shows the trace of one shipment. onCreate reads the courier name, tracking number and order id
 * from the intent, shows the first two, and attaches a WuliuAdapter to the shared list before
 * getLogistics posts a signed query with the session. The reply's "expressDetailList" is appended
 * to that list and the adapter is notified. Code "21" closes the app's screens and opens
 * LoginActivity.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.adapter.WuliuAdapter;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.ExpressDetailEntity;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 物流详情: the trace of one shipment (courier name and tracking number from the caller), newest
 * step first, in WuliuAdapter rows.
 */
public class LogisticsDetail extends BaseActivity {

	private String expressName;
	private String expressNo;
	/** "noID" when the caller has no order id. */
	private String merchantOrderId;
	private String sessionId;
	private String sign;
	/**
	 * The adapter holds this same instance, so the list must be changed in place and never
	 * reassigned, or the adapter would keep showing the old one.
	 */
	private List<ExpressDetailEntity> list = new ArrayList<ExpressDetailEntity>();
	private WuliuAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logistics_detail);
		new TitleMenuUtil(this, "物流详情").show();
		SharedPreferences preferences = getSharedPreferences("Welnelio", MODE_PRIVATE);
		// The session comes from the same key that LoginActivity.loginSuccess stores.
		sessionId = preferences.getString("sessionId", "sessionId");
		expressName = getIntent().getStringExtra("expressName");
		expressNo = getIntent().getStringExtra("expressNo");
		// The id is passed to the server unchanged, including the value "noID".
		merchantOrderId = getIntent().getStringExtra("merchantOrderId");
		((TextView) findViewById(R.id.kd_name)).setText(expressName);
		((TextView) findViewById(R.id.kd_code)).setText(expressNo);
		// The adapter is created over the still-empty list so the ListView is ready when the reply
		// arrives.
		adapter = new WuliuAdapter(this, list);
		((ListView) findViewById(R.id.lv)).setAdapter(adapter);
		getLogistics();
	}

	private void getLogistics() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// Nine pairs are signed, and the same nine are posted along with the sign.
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_order_logistics);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("expressName", expressName);
		paramValues.put("expressNo", expressNo);
		paramValues.put("merchantOrderId", merchantOrderId);
		paramValues.put("sessionId", sessionId);
		sign = StringUtil.sign(paramValues, Config.app_secret);
		params.put("appKey", Config.app_key);
		params.put("method", Config.merchant_order_logistics);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("expressName", expressName);
		params.put("expressNo", expressNo);
		params.put("merchantOrderId", merchantOrderId);
		params.put("sessionId", sessionId);
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String msg = new String(responseBody);
				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(msg, new TypeToken<ResultCode>() {
				}.getType());
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					// On code "21", MyApplication.exit runs, LoginActivity is opened and this
					// screen finishes. Other errors only show their message.
					if (rc.getCode().equals("21")) {// 登录过期
						((MyApplication) getApplication()).exit();
						startActivity(new Intent(LogisticsDetail.this,
								LoginActivity.class));
						finish();
					} else {
						new ToastShow(LogisticsDetail.this, rc.getMessage()).show();
					}
				} else {
					try {
						JSONObject jsonObject = new JSONObject(msg);
						// Gson maps the array text to a typed list. It gives null when the value
						// is JSON null, which is why the next line checks for it.
						List<ExpressDetailEntity> steps = gson.fromJson(
								jsonObject.getString("expressDetailList"),
								new TypeToken<List<ExpressDetailEntity>>() {
								}.getType());
						// Steps are appended, not replaced. getLogistics runs once per onCreate,
						// so the list starts empty.
						if (steps != null) list.addAll(steps);
						// The list was changed outside the adapter, so the ListView must be told
						// to redraw.
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}
		});
	}
}
