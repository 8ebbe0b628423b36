package cn.com.welnelio.merchant.util;

import android.util.Log;

/**
 * Shared logger writing to the Android log under one tag.
 */
public class Logger {
	private static final String TAG = "Welnelio";
	private static final Logger instance = new Logger();

	public static Logger getLogger() {
		return instance;
	}

	public void d(String msg) {
		// String.valueOf logs a null message as "null", because Log does not accept a null
		// message.
		Log.d(TAG, String.valueOf(msg));
	}

	public void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
