/*
 * Splash screen that makes sure the express dictionary is cached before login. onCreate reads the
 * cached list and its dataVersion from the Welnelio preferences. If a list is present, it asks the
 * server whether that version is current; otherwise getExpress downloads the whole list.
 * getExpress stores the list and version, then opens LoginActivity and closes this screen. Two
 * buttons let the user open FirstShow or go straight to login at any time.
 */
package cn.com.welnelio.merchant;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.welnelio.merchant.activity.LoginActivity;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.util.StringUtil;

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
 * 启动页
 */
public class Welcome extends Activity {

	private Button btn_alogin;

	private SharedPreferences preferences;

	private EditText use;
	private EditText pass;
	String usename;
	String pass1;
	private String passsword;
	private Button button1;

	private String sign;

	private String dataVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// The screen size is measured only for logging; width and height are used nowhere else.
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		int width = mDisplayMetrics.widthPixels;
		int height = mDisplayMetrics.heightPixels;
		Log.i("Main", "Width = " + width);
		Log.i("Main", "Height = " + height);

		preferences = getSharedPreferences("Welnelio",
				android.content.Context.MODE_PRIVATE);

		findViewById(R.id.first).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), FirstShow.class);
				startActivity(i);
			}

		});

		btn_alogin = (Button) findViewById(R.id.btn_alogin);

		btn_alogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getApplicationContext(), LoginActivity.class);
				startActivity(i);
				// finish removes the splash from the back stack, so Back from login does not
				// return here.
				finish();
			}
		});

		String ed = preferences.getString("ExpressDictList", "");
		dataVersion = preferences.getString("dataVersion", "");
		// An empty cached list, including one stored as empty after a failed parse, leads to a
		// full download instead of a version check.
		if (ed.length() > 0) {
			checkExpressVersion();

		} else {
			getExpress();
		}

	}

	private void getExpress() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// paramValues is signed and params is sent; they hold the same fields, with sign added
		// only to params.
		Map<String, String> paramValues = new HashMap<String, String>();

		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.mall_dict_expressDict);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");

		sign = StringUtil.sign(paramValues, Config.app_secret);

		params.put("appKey", Config.app_key);
		params.put("method", Config.mall_dict_expressDict);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String response = new String(responseBody);
				Log.i("dzq", "method:" + Config.mall_dict_expressDict);
				Log.e("dzq", response);

				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				// A non-empty solution marks an error; its message is toasted and the splash stays
				// open.
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					Toast.makeText(getApplicationContext(), rc.getMessage(),
							1000).show();
				} else {
					String expressDictList = "";
					String version = "";
					// If either key is missing, the JSONException is logged and empty strings are
					// stored, so the next launch downloads again; login still opens.
					try {
						JSONObject dictJson = new JSONObject(response);
						expressDictList = dictJson
								.getString("expressDictList");

						version = dictJson.getString("version");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.i("dzq", version);
					SharedPreferences.Editor editor = preferences.edit();

					editor.putString("ExpressDictList", expressDictList);
					editor.putString("dataVersion", version);

					editor.commit();
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							LoginActivity.class);
					startActivity(intent);
					finish();
				}

			}
		});

	}

	private void checkExpressVersion() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		Map<String, String> paramValues = new HashMap<String, String>();

		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.mall_dict_checkExprssVersion);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		// The cached dataVersion is sent both inside the signed fields and as a request parameter.
		paramValues.put("dataVersion", dataVersion);

		sign = StringUtil.sign(paramValues, Config.app_secret);

		params.put("appKey", Config.app_key);
		params.put("method", Config.mall_dict_checkExprssVersion);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("dataVersion", dataVersion);
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String response = new String(responseBody);
				Log.i("dzq", "method:" + Config.mall_dict_checkExprssVersion);
				Log.i("dzq", response);

				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				// Any error code other than EO2016 triggers a full refetch through getExpress,
				// which also opens login.
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					// With code EO2016 nothing happens, and a reply without a solution also does
					// nothing, so the splash stays until the user taps a button.
					if (rc.getCode().equals("EO2016")) {

					} else {
						getExpress();
					}
				}

			}
		});

	}

}
