package cn.com.welnelio.merchant.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.R;

/**
 * Short toast with the app's own look (layout toast_btom). Any Context works, including the
 * Application.
 */
public class ToastShow {
	private Toast toast;

	public ToastShow(Context context, String text) {
		// Inflated without a parent, so the root's layout_* attributes are not applied.
		View view = LayoutInflater.from(context).inflate(R.layout.toast_btom, null);
		((TextView) view.findViewById(R.id.toastbtom_text)).setText(text);
		// The toast holds the Application context rather than the caller's Activity.
		toast = new Toast(context.getApplicationContext());
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_SHORT);
	}

	public void show() {
		toast.show();
	}
}
