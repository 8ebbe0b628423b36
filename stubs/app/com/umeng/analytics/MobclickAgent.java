/*
 * Stand-in for Umeng Analytics' MobclickAgent (a third-party usage-statistics service the app
 * reported its screens' sessions to). It is not rebuilt: this stand-in has the two calls the app
 * makes (BaseActivity.onResume / onPause) and does nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	/** A screen's session starts: nothing is reported. */
	public static void onResume(Context context) {
	}

	/** A screen's session ends: nothing is reported. */
	public static void onPause(Context context) {
	}
}
