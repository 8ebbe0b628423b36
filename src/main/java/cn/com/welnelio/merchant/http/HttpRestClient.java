package cn.com.welnelio.merchant.http;

import java.util.HashMap;
import java.util.Map;

import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.util.StringUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Shared loopj client for the calls that do not build their own.
 */
public class HttpRestClient {
	/**
	 * One client shared by every call made through this class; requests are asynchronous and the
	 * methods return at once.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, AsyncHttpResponseHandler handler) {
		client.get(url, handler);
	}

	/**
	 * Posts params plus the text fileContent in the form field fileField, with the common request
	 * fields (appKey, version, format, locale) and the sign over all posted fields.
	 */
	public static void uploadFileHttp(String url, Map<String, String> params, String fileField,
			String fileContent, JSONHttpResponseHandler handler) {
		// A copy, so the caller's map is not changed by the fields added below.
		Map<String, String> paramValues = new HashMap<String, String>(params);
		// Common fields overwrite caller entries with the same key.
		paramValues.put("appKey", Config.app_key);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		// fileContent is posted as a text field, so the sign covers it like any other field.
		paramValues.put(fileField, fileContent);
		RequestParams requestParams = new RequestParams(paramValues);
		// Added after the map is built: the sign covers every other posted field and excludes sign
		// itself.
		requestParams.put("sign", StringUtil.sign(paramValues, Config.app_secret));
		client.post(url, requestParams, handler);
	}
}
