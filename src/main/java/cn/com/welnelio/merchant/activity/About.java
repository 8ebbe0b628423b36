/*
 * Shows the installed package's versionName after the label 版本号：V under the 关于 title.
 */
package cn.com.welnelio.merchant.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.util.TitleMenuUtil;

/**
 * 关于: shows the app's version.
 */
public class About extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		new TitleMenuUtil(this, "关于").show();
		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		// If the app's own package cannot be looked up, the trace is printed and tv_version keeps
		// its layout text.
		try {
			String versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			tv_version.setText("版本号：V" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
