package cn.com.welnelio.merchant.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.entity.ExpressDict;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class Tools {

	/** True when a network connection is available. */
	public static boolean isConnect(Context context) {
		// A null NetworkInfo means there is no active network at all.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Builds the loading dialog (layout loading_main) with the message, shows it and returns it;
	 * the caller dismisses it.
	 */
	public static MyDialog showLoading(Activity activity, String msg) {
		View view = activity.getLayoutInflater().inflate(R.layout.loading_main, null);
		((TextView) view.findViewById(R.id.loading_tv)).setText(msg);
		view.findViewById(R.id.loading_iv).startAnimation(
				AnimationUtils.loadAnimation(activity, R.anim.loading));
		// A width of 0 lets the mydialog theme decide the size.
		MyDialog dialog = new MyDialog(activity, 0, view, R.style.mydialog);
		dialog.show();
		return dialog;
	}

	/** Hides the soft keyboard of the activity's window. */
	public static void hideInputMethod(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// With nothing focused, the decor view's token still lets the keyboard be hidden.
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Current time as "HH:mm", shown as the list's last refresh time. */
	public static String getHourAndMin() {
		// 24-hour clock in the device's time zone.
		return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date());
	}

	/** Status bar height in pixels (0 if the system does not define one). */
	public static int getStatusBarHeight(Context context) {
		// The lookup is by name at run time; 0 means the resource does not exist.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/** dp to pixels, times n (n rows of dp height). */
	public static int dip2px(Context context, int dp, int n) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 with n = 1 gives 27.5 +
		// 0.5, which is 28.
		return (int) (dp * density * n + 0.5f);
	}

	/** Short tip at the bottom of the screen. */
	public static void showTips(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Value stored in the chat tables' jid column, and matched in that form by ChatDBHelper. The jid
	 * is stored as it is.
	 */
	public static String encode(String jId) {
		// If this changes, decode must stay its inverse, and rows written before keep the old
		// form.
		return jId;
	}

	/** Inverse of encode. */
	public static String decode(String jId) {
		return jId;
	}

	/**
	 * Courier dictionary cached by Welcome (prefs "Welnelio", key "ExpressDictList": the JSON array
	 * of the server's expressDictList). Empty when nothing is cached.
	 */
	public static ArrayList<ExpressDict> getExpressDictList(Context context) {
		String json = context.getSharedPreferences("Welnelio", Context.MODE_PRIVATE)
				.getString("ExpressDictList", "");
		ArrayList<ExpressDict> list = null;
		if (json.length() > 0) {
			// Gson gives null for the JSON text null. Malformed JSON throws JsonSyntaxException to
			// the caller.
			list = new Gson().fromJson(json, new TypeToken<ArrayList<ExpressDict>>() {
			}.getType());
		}
		// Callers always get a list, never null.
		return list != null ? list : new ArrayList<ExpressDict>();
	}
}
