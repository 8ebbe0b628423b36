/*
 * Base for the app's screens: each one created registers a listener for pushed chat messages,
 * which shows a notification with the sender's nickname. It also offers a loading dialog that is
 * built when first needed, and reports pause and resume to Umeng analytics.
 */
package cn.com.welnelio.merchant.activity;

import android.app.Activity;
import android.os.Bundle;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.chat.BigTableInformation;
import cn.com.welnelio.merchant.chat.ChatTools;
import cn.com.welnelio.merchant.chat.MsgBean;
import cn.com.welnelio.merchant.observer.MessageObserver;
import cn.com.welnelio.merchant.observer.Observer;
import cn.com.welnelio.merchant.observer.ObserverFilter;
import cn.com.welnelio.merchant.util.Logger;
import cn.com.welnelio.merchant.view.PageLoadingDialog;

import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {
	public Logger log = Logger.getLogger();
	public PageLoadingDialog mPageLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses must call super.onCreate to get this registration.
		MessageObserver.getInstance().registerSingleObserver(notifyObserver,
				new ObserverFilter("action_notify_message"));
	}

	/**
	 * 推送消息监听者
	 */
	private Observer notifyObserver = new Observer() {
		@Override
		public void notifyChanged(Object object) {
			// Objects delivered under this filter are cast to MsgBean; the sender's jId is used to
			// look up the nickname shown in the notification.
			MsgBean msgBean = (MsgBean) object;
			String jId = msgBean.getjId();
			BigTableInformation bigTableInformation = MyApplication
					.getInstance().findBigTableInformationByGroupId(true, jId);
			String nickName = bigTableInformation.getUserName();
			ChatTools.showNotification(BaseActivity.this, msgBean,
					nickName);
		}
	};

	public void showLoadingDialog() {
		// The dialog is built on first use and only shown if it is not already showing, so
		// repeated calls show it once.
		if (mPageLoadingDialog == null) {
			mPageLoadingDialog = new PageLoadingDialog(this);
		}
		if (!mPageLoadingDialog.isShowing()) {
			mPageLoadingDialog.show();
		}

	}

	public void dismissLoadingDialog() {
		if (mPageLoadingDialog != null) {
			if (mPageLoadingDialog.isShowing()) {
				try {
					mPageLoadingDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Cleared only after a visible dialog is dismissed, so the next showLoadingDialog
				// builds a fresh one.
				mPageLoadingDialog = null;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 这个不能省略
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
