package cn.com.welnelio.merchant.util;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.com.welnelio.merchant.R;

/**
 * Fills the title bar (layout title_back, included by the screens' layouts): the title text, and
 * the back control, which closes the screen. The bar's search icon and its confirm button
 * (next_sure) stay hidden; screens that use them make them visible after {@link #show()}.
 */
public class TitleMenuUtil {
	private Activity mActivity;
	private String mTitle;

	public TitleMenuUtil(Activity activity, String title) {
		this.mActivity = activity;
		this.mTitle = title;
	}

	/**
	 * Call this after setContentView. The layout must include title_back, or findViewById gives
	 * null and setText throws.
	 */
	public void show() {
		TextView titleText = (TextView) mActivity.findViewById(R.id.titleback_text_title);
		titleText.setText(mTitle);
		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes only this activity.
				mActivity.finish();
			}
		};
		// The arrow and the area around it both go back.
		mActivity.findViewById(R.id.titleback_linear_back).setOnClickListener(back);
		mActivity.findViewById(R.id.titleback_image_back).setOnClickListener(back);
	}
}
