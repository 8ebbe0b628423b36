/*
 * Shows the static merchant information layout; its only behaviour is that tapping the title bar's
 * back area finishes the screen.
 */
package cn.com.welnelio.merchant.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.welnelio.merchant.R;

/**
 * 商户信息界面
 */
public class StoreInfo extends BaseActivity {

	private LinearLayout titleback_linear_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storeinfo);
		findViewById(R.id.titleback_linear_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoreInfo.this.finish();
			}
		});
	}
}
