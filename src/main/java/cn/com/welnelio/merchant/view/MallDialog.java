package cn.com.welnelio.merchant.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.welnelio.merchant.R;

/**
 * The app's dialog (layout dialog_layout01): either a message with a negative and a positive
 * button (each hidden until it is set), or any view put in its place with {@link #setView(View)}.
 * The buttons' listeners close the dialog themselves.
 */
public class MallDialog extends Dialog {
	private static final String DEFAULT_POSITIVE = "确定";
	private static final String DEFAULT_NEGATIVE = "取消";

	private LinearLayout mContentLayout;
	private View mButtonLayout;
	private Button mPositiveButton;
	private Button mNegativeButton;
	private View mButtonLine;

	public MallDialog(Context context) {
		// The Dialog style gives the window its look.
		super(context, R.style.Dialog);
		setContentView(R.layout.dialog_layout01);
		mContentLayout = (LinearLayout) findViewById(R.id.dialog_content_main);
		mButtonLayout = findViewById(R.id.below);
		mPositiveButton = (Button) findViewById(R.id.dialog_positive_button);
		mNegativeButton = (Button) findViewById(R.id.dialog_negative_button);
		mButtonLine = findViewById(R.id.vertical_line_imageview);
	}

	/**
	 * The message shown above the buttons.
	 */
	public void setMessage(String message) {
		// The parent is passed so d_textview's layout_* attributes apply. setView does the adding.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.d_textview,
				mContentLayout, false);
		((TextView) view.findViewById(R.id.text)).setText(message);
		setView(view);
	}

	/**
	 * Puts {@code view} in place of the message.
	 */
	public void setView(View view) {
		// One content view at a time: a later setMessage or setView replaces the earlier one.
		mContentLayout.removeAllViews();
		mContentLayout.addView(view);
	}

	public void setPositiveButton(View.OnClickListener listener) {
		setPositiveButton(DEFAULT_POSITIVE, listener);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		setButton(mPositiveButton, text, listener);
	}

	public void setNegativeButton(View.OnClickListener listener) {
		setNegativeButton(DEFAULT_NEGATIVE, listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		setButton(mNegativeButton, text, listener);
	}

	private void setButton(Button button, String text, View.OnClickListener listener) {
		button.setText(text);
		button.setOnClickListener(listener);
		// A button once shown stays visible. Setting it again only changes its text and listener.
		button.setVisibility(View.VISIBLE);
		// The button bar appears with the first button set.
		mButtonLayout.setVisibility(View.VISIBLE);
		// The line between the buttons only when both are there.
		boolean both = mPositiveButton.getVisibility() == View.VISIBLE
				&& mNegativeButton.getVisibility() == View.VISIBLE;
		mButtonLine.setVisibility(both ? View.VISIBLE : View.GONE);
	}
}
