/*
 * Final step of the forgotten-password flow. mobile, userId and captcha come from the launching
 * intent, and tapping the done button checks that the two password fields match. The password is
 * then 3DES-encrypted with a key built from the app secret, the request is signed and
 * merchant_resetPassword is posted. On success the login screen opens and this one closes;
 * otherwise the server's solution or text is toasted.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.BackResult;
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

public class ChangePass extends BaseActivity {
	
	private EditText sent_name, express_adress;
	
	//下一步
	private TextView sure;
	
	
	private String name;
	private String repeatedPassword;
	private String enteredPassword;
	
	private String mobile, userId, captcha;
	private String sign;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pass);
		mobile = getIntent().getStringExtra("mobile");
		name = getIntent().getStringExtra("name");
		userId = getIntent().getStringExtra("userId");
		captcha = getIntent().getStringExtra("captcha");
		initView();
	}

	/**
	 * 服务器获取数据
	 */
	private void getData() {
		// Nothing is sent unless check() passes; it also sets password from the fields each time.
		if (check()) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			try {
				// password is overwritten with its ciphertext; because check() sets it again from
				// the field on every tap, a second tap never encrypts twice.
				password = StringUtil.encryptThreeDESECB(password,
						Config.app_secret + "0000000000000000");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The signature covers these entries, so they must match what is put into params below
			// apart from sign.
			Map<String, String> paramValues = new HashMap<String, String>();
			paramValues.put("appKey", Config.app_key);
			paramValues.put("method", Config.merchant_resetPassword);
			paramValues.put("version", "1.0");
			paramValues.put("format", "json");
			paramValues.put("locale", "zh_cn");
			paramValues.put("password", password);
			paramValues.put("userId", userId);
			paramValues.put("mobile", mobile);
			paramValues.put("captcha", captcha);
			System.out.println("```"+userId+"--"+mobile);
			sign = StringUtil.sign(paramValues, Config.app_secret);
			params.put("appKey", Config.app_key);
			params.put("method", Config.merchant_resetPassword);
			params.put("version", "1.0");
			params.put("format", "json");
			params.put("locale", "zh_cn");
			params.put("password", password);
			params.put("userId", userId);
			params.put("mobile", mobile);
			params.put("captcha", captcha);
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
					// A non-empty solution is an error reply and is shown as is; otherwise the
					// same reply is read again as a BackResult.
					if (rc.getSolution() != null
							&& rc.getSolution().length() > 0) {
						new ToastShow(ChangePass.this, rc
								.getSolution()).show();
					} else {
						BackResult bs = gson.fromJson(
								response,
								new TypeToken<BackResult>() {
								}.getType());
						// Success sends the user to the login screen to sign in with the new
						// password; failure shows the result's text.
						if (bs.getIsSuccess()) {
							Intent i = new Intent();
							i.setClass(getApplicationContext(),
									LoginActivity.class);
							startActivity(i);
							finish();
							new ToastShow(ChangePass.this, "密码修改成功").show();
						} else {
							new ToastShow(ChangePass.this, bs.getText())
									.show();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						Throwable error) {
				}
			});
		}

	}

	// 密码
	private String  password;

	/**
	 * Both fields must be non-blank after StringUtil.replaceBlank and equal once blanks are
	 * removed; each failure shows its own toast and returns false.
	 */
	private Boolean check() {
		// 密码
		enteredPassword = sent_name.getText().toString();
		// 重复密码
		repeatedPassword = express_adress.getText().toString();
		if (StringUtil.replaceBlank(enteredPassword).length() == 0) {
			Toast.makeText(getApplicationContext(), "密码不能为空", 1000).show();
			return false;
		} else if (StringUtil.replaceBlank(repeatedPassword).length() == 0) {
			Toast.makeText(getApplicationContext(), "请再次输入密码", 1000).show();
			return false;

		} else {
			if (!StringUtil.replaceBlank(enteredPassword).equals(StringUtil.replaceBlank(repeatedPassword))) {
				Toast.makeText(getApplicationContext(), "密码不一致", 1000).show();
				return false;
			}

		}
		// The value kept is the repeated entry as typed, not the blank-stripped form used in the
		// comparison.
		password = repeatedPassword;
		return true;
	}

	private void initView() {

		sent_name = (EditText) findViewById(R.id.sent_name);
		express_adress = (EditText) findViewById(R.id.express_adress);
		new TitleMenuUtil(this, "忘记密码").show();
		sure = (TextView) findViewById(R.id.next_sure);
		sure.setText("完成");
		sure.setVisibility(View.VISIBLE);
		// The shared title bar's next_sure button is relabelled "完成" and sends the reset request.
		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getData();
			}
		});

	}
}
