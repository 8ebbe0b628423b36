/*
 * Turns each loopj reply into a typed result: on HTTP success the body is parsed by Gson into the
 * class given at construction and passed to the one-argument onSuccess, while an HTTP failure is
 * passed to the two-argument onFailure with its status code and error.
 */
package cn.com.welnelio.merchant.http;

import org.apache.http.Header;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Parses the JSON reply into the given response class. onSuccess gets null when the body is not
 * JSON of that shape.
 */
public abstract class JSONHttpResponseHandler extends AsyncHttpResponseHandler {
	private Class<? extends HttpBaseResponse> responseClass;

	public JSONHttpResponseHandler(Class<? extends HttpBaseResponse> responseClass) {
		this.responseClass = responseClass;
	}

	public abstract void onSuccess(HttpBaseResponse response);

	public abstract void onFailure(int statusCode, Throwable error);

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		HttpBaseResponse response = null;
		try {
			// The bytes are decoded with the platform's default charset before parsing.
			response = new Gson().fromJson(new String(responseBody), responseClass);
		} catch (JsonParseException e) {
			e.printStackTrace();
		}
		onSuccess(response);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		onFailure(statusCode, error);
	}
}
