/*
 * Stand-in for the app's barcode/QR scanner screen (com.google.zxing.CaptureActivity), which
 * read the order's verification code (验证码) through the phone's camera, a device this build
 * does not have. The stand-in is a plain screen where the code is typed: 确定 returns it as the
 * scanner did, result code 12 with the String extra "code" (activity/SendOutGoodsSelfActivity
 * reads it).
 */
package com.google.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {
	/** Result code of a scanned (here: typed) code. */
	public static final int RESULT_CODE = 12;

	private EditText codeEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		TextView label = new TextView(this);
		label.setText("请输入验证码");
		layout.addView(label);

		codeEdit = new EditText(this);
		codeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		codeEdit.setHint("验证码");
		layout.addView(codeEdit, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button confirm = new Button(this);
		confirm.setText("确定");
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("code", codeEdit.getText().toString());
				setResult(RESULT_CODE, data);
				finish();
			}
		});
		layout.addView(confirm, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
	}
}
