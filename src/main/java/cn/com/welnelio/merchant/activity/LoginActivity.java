/*
 * Logs a merchant in. onClick checks that name and password are not empty, and login posts a
 * signed request. A successful reply is parsed as a User and passed to loginSuccess. loginSuccess
 * saves session, merchantId and username to the "Welnelio" preferences that the other screens
 * read, records the user in MyApplication, opens the chat database, replaces any old chat client
 * and starts MainActivity. The forget link opens FrogetPass.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.chat.ChatDBHelper;
import cn.com.welnelio.merchant.chat.TcpChatClient;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.User;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.ToastShow;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText login_edit_name;
	private EditText login_edit_pass;
	private SharedPreferences preferences;
	private String sign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// This is the same preferences file the other screens read sessionId from.
		preferences = getSharedPreferences("Welnelio", MODE_PRIVATE);
		login_edit_name = (EditText) findViewById(R.id.login_edit_name);
		login_edit_pass = (EditText) findViewById(R.id.login_edit_pass);
		findViewById(R.id.login_linear_login).setOnClickListener(this);
		findViewById(R.id.login_text_forget).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_linear_login:
			// The name is trimmed but the password is not, so a password made only of spaces
			// passes the empty check and is sent as typed.
			String name = login_edit_name.getText().toString().trim();
			String password = login_edit_pass.getText().toString();
			if (name.length() == 0) {
				new ToastShow(LoginActivity.this, "用户名不能为空").show();
			} else if (password.length() == 0) {
				new ToastShow(LoginActivity.this, "密码不能为空").show();
			} else {
				login(name, password);
			}
			break;
		case R.id.login_text_forget:
			startActivity(new Intent(LoginActivity.this, FrogetPass.class));
			break;
		default:
			break;
		}
	}

	private void login(String name, String password) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_login);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("name", name);
		paramValues.put("password", password);
		// Seven pairs are signed, the password among them, and the same seven are posted along
		// with the sign.
		sign = StringUtil.sign(paramValues, Config.app_secret);
		params.put("appKey", Config.app_key);
		params.put("method", Config.merchant_login);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("name", name);
		params.put("password", password);
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String userMsg = new String(responseBody);
				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(userMsg,
						new TypeToken<ResultCode>() {
						}.getType());
				// An error reply only shows its message, and the user stays on the login screen.
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					new ToastShow(LoginActivity.this, rc.getMessage()).show();
				} else {
					// The same body is parsed again, now as a User, once the envelope shows no
					// error.
					User user = gson.fromJson(userMsg, User.class);
					loginSuccess(user);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}
		});
	}

	/**
	 * Stores the session where the other screens read it, starts the chat for this user and opens
	 * the hub.
	 */
	private void loginSuccess(User user) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("sessionId", user.getSessionId());
		// Every reader uses getLong, so this must be putLong.
		editor.putLong("merchantId", user.getMerchantId());
		editor.putString("username", user.getUsername());
		// commit writes synchronously, so MainActivity and the screens after it read the new
		// values.
		editor.commit();

		MyApplication application = MyApplication.getInstance();
		// The in-memory user is set before the chat setup below, which runs in the same step.
		application.setCurrentUser(user);
		// Opens this user's chat database; connectChatServer reads the room list from it.
		ChatDBHelper.getInstance().init(getApplication(), user.getUserId() + "");
		// A client left by an earlier login (the code-21 path does not disconnect it) is closed
		// off the UI thread before the new one starts, as Setting's logout does.
		final TcpChatClient oldClient = application.getTcpChatClient();
		// The old client is disconnected on its own thread, and connectChatServer below starts
		// without waiting for it.
		if (oldClient != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					oldClient.disConnection();
				}
			}).start();
		}
		// Called here, once per login, and not by MainActivity, which can be created again.
		application.connectChatServer();

		// Finishing removes the login screen, so going back from MainActivity does not return
		// here.
		startActivity(new Intent(LoginActivity.this, MainActivity.class));
		finish();
	}
}
