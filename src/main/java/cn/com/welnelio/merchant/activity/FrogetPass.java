/*
 * First step of a password reset. The 下一步 view in the title checks the trimmed account name, and
 * findPassword posts a signed lookup. A reply without an error envelope passes its name, mobile
 * and userId to CheckCode. An error reply only shows its message, so the user can edit the name
 * and try again.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
 * 忘记密码: asks for the account name, looks up that account's mobile and id, then opens the
 * SMS-code step (CheckCode).
 */
public class FrogetPass extends BaseActivity {

	private EditText changepass_edit_name;
	private String sign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_froget_pass);
		new TitleMenuUtil(this, "忘记密码").show();
		changepass_edit_name = (EditText) findViewById(R.id.changepass_edit_name);
		// The title's next_sure view is made visible and relabelled for this screen.
		TextView next = (TextView) findViewById(R.id.next_sure);
		next.setVisibility(View.VISIBLE);
		next.setText("下一步");
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = changepass_edit_name.getText().toString().trim();
				// A name that is empty after trimming stops here with a toast and sends no
				// request.
				if (name.length() == 0) {
					new ToastShow(FrogetPass.this, "请输入账户名").show();
				} else {
					findPassword(name);
				}
			}
		});
	}

	private void findPassword(String name) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// Six pairs are signed, and no sessionId is part of this request.
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_findPassword);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("name", name);
		sign = StringUtil.sign(paramValues, Config.app_secret);
		params.put("appKey", Config.app_key);
		params.put("method", Config.merchant_findPassword);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("name", name);
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String msg = new String(responseBody);
				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(msg, new TypeToken<ResultCode>() {
				}.getType());
				// An error reply only shows its message here, with no special handling of code
				// "21".
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					new ToastShow(FrogetPass.this, rc.getMessage()).show();
				} else {
					try {
						// The name passed on comes from the reply, not from the typed text. If any
						// of the three keys is missing, getString throws and CheckCode is not
						// started.
						JSONObject jsonObject = new JSONObject(msg);
						Intent intent = new Intent(FrogetPass.this, CheckCode.class);
						// CheckCode reads all three with getStringExtra.
						intent.putExtra("name", jsonObject.getString("name"));
						intent.putExtra("mobile", jsonObject.getString("mobile"));
						intent.putExtra("userId", jsonObject.getString("userId"));
						// This screen is not finished, so going back from CheckCode returns here.
						startActivity(intent);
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
