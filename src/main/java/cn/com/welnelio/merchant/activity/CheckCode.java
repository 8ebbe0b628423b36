/*
 * Second step of password recovery: shows the user's name and formatted mobile, requests an SMS
 * code for that mobile through the signed API, and forwards name, userId, mobile and the typed
 * code to ChangePass. The next button proceeds only after a send request has answered isSuccess
 * true and the code field is non-empty; the code itself is not compared with anything here.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

//忘记密码验证码验证
public class CheckCode extends BaseActivity implements View.OnClickListener {
	private TextView name2, gb_text_CODE, tel2, next;
	private String name, mobile, myCode, sign, userId;
	private EditText code;
	private String text_code="";
	/**
	 * Null until a send response is parsed; a failed send sets it false until a later request
	 * succeeds.
	 */
	private Boolean isSuccess;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkpas);
		// Mobile, name and userId arrive as extras from the launching screen; mobile is both
		// displayed and used for the SMS request.
		mobile = this.getIntent().getStringExtra("mobile");
		name = this.getIntent().getStringExtra("name");
		userId = this.getIntent().getStringExtra("userId");
		initView();
	}

	private void initView() {
		new TitleMenuUtil(this, "忘记密码").show();
		next = (TextView) findViewById(R.id.next_sure);
		next.setVisibility(View.VISIBLE);
		next.setText("下一步");
		next.setOnClickListener(this);
		name2 = (TextView) findViewById(R.id.name2);
		name2.setText(name);
		tel2 = (TextView) findViewById(R.id.tel2);
		tel2.setText(StringUtil.mobileUtil(mobile));
		code = (EditText) findViewById(R.id.code);
		gb_text_CODE = (TextView) findViewById(R.id.gb_text_CODE1);
		gb_text_CODE.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gb_text_CODE1:
			getCode();
			break;
		case R.id.next_sure:
			// 验证码由服务器在重设密码时校验（ChangePass 提交 captcha），这里只要求已发送并已填写
			text_code = code.getText().toString();
			// Boolean.TRUE.equals treats the null state before any response as not sent, without
			// unboxing null.
			if (Boolean.TRUE.equals(isSuccess) && !TextUtils.isEmpty(text_code)) {
				Intent intent = new Intent(CheckCode.this, ChangePass.class);
				intent.putExtra("name", name);
				// Appending an empty string turns a null userId into the text "null" rather than a
				// null extra.
				intent.putExtra("userId", userId + "");
				intent.putExtra("mobile", mobile);
				intent.putExtra("captcha", text_code);
				startActivity(intent);
			} else {
				Toast.makeText(CheckCode.this, "验证码错误", 1000).show();
			}
			break;
		default:
			break;
		}

	}

	private void getCode() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("mobile", mobile);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_getSMSCode);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		// The signature covers every posted parameter except sign itself, using the app secret, so
		// the map and params below must carry identical values.
		sign = StringUtil.sign(paramValues, Config.app_secret);
		params.put("appKey", Config.app_key);
		params.put("method", Config.merchant_getSMSCode);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("mobile", mobile);
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String userMsg = new String(responseBody);
				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(userMsg,
						new TypeToken<ResultCode>() {
						}.getType());
				// A non-empty solution field marks an error reply: its message is shown and
				// isSuccess is left unchanged.
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					new ToastShow(CheckCode.this, rc.getMessage()).show();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(userMsg);
						// getBoolean throws JSONException when isSuccess is absent or not a
						// boolean, leaving the previous value in place.
						isSuccess = jsonObject.getBoolean("isSuccess");
						if (isSuccess) {
							new ToastShow(CheckCode.this, "验证码已发送").show();
						} else
							new ToastShow(CheckCode.this, "验证码发送失败").show();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}

		});
	}

}
