package cn.com.welnelio.merchant.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog showing the given view with the given theme (R.style.mydialog). width is in pixels;
 * 0 keeps the theme's size.
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int width, View layout, int style) {
		super(context, style);
		setContentView(layout);
		// Only a positive width resizes the window, and the height then wraps the content.
		if (width > 0) {
			getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}
}
