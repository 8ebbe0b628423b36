package cn.com.welnelio.merchant.view;

import android.app.Dialog;
import android.content.Context;

import cn.com.welnelio.merchant.R;

/**
 * The loading indicator a screen shows over itself while a page loads
 * (BaseActivity.showLoadingDialog / dismissLoadingDialog); layout page_change_loading.
 */
public class PageLoadingDialog extends Dialog {

	public PageLoadingDialog(Context context) {
		// The PageLoading style sets the window's look. Dialog is cancelable by default, so Back
		// dismisses it.
		super(context, R.style.PageLoading);
		setContentView(R.layout.page_change_loading);
	}
}
