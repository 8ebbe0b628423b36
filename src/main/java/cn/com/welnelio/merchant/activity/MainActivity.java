package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.observer.MessageObserver;
import cn.com.welnelio.merchant.observer.Observer;
import cn.com.welnelio.merchant.observer.ObserverFilter;

/**
 * 首页: the hub that opens each area. The refund screens bring it back with
 * FLAG_ACTIVITY_CLEAR_TOP, which creates it again, so onCreate only builds the screen; the chat
 * client is started by LoginActivity.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	private TextView shop_name;
	/** Entry to the chat list; shows the unread count. */
	private TextView chat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Registered so that exit() (login expired) closes the hub too.
		((MyApplication) getApplication()).addActivity(this);
		shop_name = (TextView) findViewById(R.id.shop_name);
		shop_name.setText(MyApplication.getInstance().getCurrentUser().getShopName());
		shop_name.setOnClickListener(this);
		chat = (TextView) findViewById(R.id.top_head_right_textView);
		chat.setOnClickListener(this);
		findViewById(R.id.more).setOnClickListener(this);
		findViewById(R.id.main_rl_jrdd).setOnClickListener(this);
		findViewById(R.id.main_rl_dfh).setOnClickListener(this);
		findViewById(R.id.main_rl_qbdd).setOnClickListener(this);
		findViewById(R.id.tk_rl).setOnClickListener(this);
		findViewById(R.id.tkth_rl).setOnClickListener(this);
		findViewById(R.id.main_rl_xpl).setOnClickListener(this);
		findViewById(R.id.spgl_rl).setOnClickListener(this);
		findViewById(R.id.cwl_rl).setOnClickListener(this);
		MessageObserver.getInstance().registerObserver(mChatMsgObserver,
				new ObserverFilter("action_chat_message"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		showUnReadCount();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MessageObserver.getInstance().unregisterObserver(mChatMsgObserver);
	}

	private void showUnReadCount() {
		int count = MyApplication.getInstance().getUnReadMsgCount();
		chat.setText(count > 0 ? "消息(" + count + ")" : "消息");
	}

	/** Updates the count as chat messages arrive, while the hub is in front too. */
	private final Observer mChatMsgObserver = new Observer() {
		@Override
		public void notifyChanged(Object messageObj) {
			showUnReadCount();
		}
	};

	@Override
	public void onClick(View v) {
		Class<?> target = null;
		switch (v.getId()) {
		case R.id.shop_name:
			target = StoreInfo.class;
			break;
		case R.id.more:
			target = Setting.class;
			break;
		case R.id.top_head_right_textView:
			target = ChatRoomListActivity.class;
			break;
		case R.id.main_rl_jrdd:
			target = TodayOederActivity.class;
			break;
		case R.id.main_rl_dfh:
			target = WaitForSendGoodsActivity.class;
			break;
		case R.id.main_rl_qbdd:
			target = AllOederActivity.class;
			break;
		case R.id.tk_rl:
			target = BackPay.class;
			break;
		case R.id.tkth_rl:
			target = RefundList.class;
			break;
		case R.id.main_rl_xpl:
			target = NewCommentsActivity.class;
			break;
		case R.id.spgl_rl:
			target = MerchantManager.class;
			break;
		case R.id.cwl_rl:
			target = SearchLogistics.class;
			break;
		default:
			return;
		}
		startActivity(new Intent(MainActivity.this, target));
	}
}
