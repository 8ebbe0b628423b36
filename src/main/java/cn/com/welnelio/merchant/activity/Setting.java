/*
 * Shows the settings screen with three actions: an about page, a help screen and logout. onCreate
 * reads the session id from the "Welnelio" preferences, and exit() later uses it to post a signed
 * logout request. On the logout button the request is sent first. Then the current user is
 * cleared, the login screen replaces the whole task, this screen finishes and the application's
 * disConnection runs on a background thread. The logout reply arrives after the screen has gone
 * and either shows a toast or records isSuccess.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.com.welnelio.merchant.FirstShow;
import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.TitleMenuUtil;
import cn.com.welnelio.merchant.util.ToastShow;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更多设置界面
 */
public class Setting extends BaseActivity implements View.OnClickListener {

	private LinearLayout setting_rl_about;
	private LinearLayout setting_rl_help;
	private Button setting_btn_clear;
	private SharedPreferences preferences;
	/**
	 * Signature of the last logout request, computed in exit().
	 */
	private String sign;
	/**
	 * Set from the "isSuccess" field of a logout reply that carries no solution.
	 */
	private Boolean isSuccess;
	private long merchantId;
	private String sessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		new TitleMenuUtil(Setting.this, "更多").show();
		preferences = getSharedPreferences("Welnelio", MODE_PRIVATE);
		// A missing key yields 10000 or the literal "sessionId" rather than failing.
		merchantId = preferences.getLong("merchantId", 10000);
		sessionId = preferences.getString("sessionId", "sessionId");
		System.out.println("merchantId ---" + merchantId);

		setting_rl_about = (LinearLayout) findViewById(R.id.setting_rl_about);
		setting_rl_about.setOnClickListener(this);
		setting_rl_help = (LinearLayout) findViewById(R.id.setting_rl_help);
		setting_rl_help.setOnClickListener(this);
		setting_btn_clear = (Button) findViewById(R.id.setting_btn_clear);
		setting_btn_clear.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_rl_about:
			Intent intent = new Intent(getApplicationContext(), About.class);
			Log.e("Setting", "About");
			startActivity(intent);
			break;
		case R.id.setting_rl_help:
			Intent help = new Intent(getApplicationContext(), FirstShow.class);
			help.putExtra("isfirst", 9);
			Log.e("Setting", "FirstShow");
			startActivity(help);
			break;
		// Logout order: the request is built while sessionId is still known, then local state is
		// cleared and the screen is left; the reply arrives asynchronously.
		case R.id.setting_btn_clear:
			exit();
			MyApplication application = MyApplication.getInstance();
			application.setCurrentUser(null);

			Intent one = new Intent(Setting.this,
					LoginActivity.class);
			// FLAG_ACTIVITY_CLEAR_TASK with FLAG_ACTIVITY_NEW_TASK clears the existing back stack.
			one.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(one);

			finish();

			// disConnection runs on its own thread so the click handler returns without waiting
			// for it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					MyApplication.getInstance().disConnection();
				}
			}).start();
			break;
		default:
			break;
		}
	}

	private void exit() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// paramValues and params carry the same six keys and values; the signature is computed
		// over paramValues, so a key added to the request must be added to both before signing.
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.Logout);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		sign = StringUtil.sign(paramValues, Config.app_secret);
		params.put("sessionId", sessionId);
		params.put("appKey", Config.app_key);
		params.put("method", Config.Logout);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String userMsg = new String(responseBody);
				System.out.println("userMsg`` `" + userMsg);
				Gson gson = new Gson();
				ResultCode resultCode = gson.fromJson(userMsg,
						new TypeToken<ResultCode>() {
						}.getType());
				// A non-empty solution marks a server-side error, and its message is shown as a
				// toast instead.
				if (resultCode.getSolution() != null
						&& resultCode.getSolution().length() > 0) {
					new ToastShow(Setting.this,
							resultCode.getMessage().toString()).show();
				} else {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(userMsg);
						isSuccess = jsonObject.getBoolean("isSuccess");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					isSuccess.booleanValue();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}
		});

	}
}
