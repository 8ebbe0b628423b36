/*
 * Shows a merchant's product reviews in a paged pull-to-refresh list, filtered by a reviewLevel
 * chosen from either of two tab rows, and lets the merchant reply to a review or call the buyer.
 * getOrderList posts a signed request for one page of five reviews. Its callback appends that page
 * to orderList and posts message 0 to handler, which rebuilds reply_gk_list and hands orderList to
 * the adapter. buttonClick and onLoadMore decide which page is asked for. onRefresh_number lets
 * only one pull or load-more request run at a time, and request drops answers to list requests
 * that a newer one has replaced. In each row the reply panel opens at index_position, its text box
 * is kept in tv, and the reply button sends that text through replyReview.
 */
package cn.com.welnelio.merchant.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.Comments;
import cn.com.welnelio.merchant.util.ImageCacheUtil;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.TitleMenuUtil;
import cn.com.welnelio.merchant.util.Tools;
import cn.com.welnelio.merchant.util.XListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on both tab rows and the search icon, and for the list's pull-to-refresh and
 * load-more events.
 */
public class NewCommentsActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener{
	/**
	 * These buttons sit in btnList at indexes 0, 1 and 2, and their clicks set reviewLevel to 102,
	 * 101 and 100.
	 */
	private Button button_1,  button_2, button_4;
	/**
	 * l1 to l3 form a second tab row; they set the same reviewLevel values as the buttons at the
	 * same index.
	 */
	private LinearLayout l1,l2,l3,l4;
	private TextView tv_1,tv_2,tv_3,tv_4;
	private List<Button> btnList = new ArrayList<Button>();
	private MyApplication myApplication;
	private ImageView titleback_image_back, search;
	private SharedPreferences preferences;
	private String sessionId, sign;
	private long merchantId;
	/**
	 * version holds the first character of the Android release as a number, for example 4 for
	 * "4.4" or 2 for "2.3". buttonNumber is the index of the selected tab.
	 */
	private int version = 0, buttonNumber = 0;
	/**
	 * currentPage counts pages from 1. toltalPage is the page count the server last reported, and
	 * onLoadMore stops asking for pages once it is passed.
	 */
	private int currentPage  = 1,toltalPage = 0;
	/**
	 * The default reviewLevel of 102 matches the first tab. isReply is sent with every list
	 * request and is never changed here.
	 */
	private int reviewLevel = 102, isReply = 99;
	private LinearLayout eva_nodata;
	private TextView norecord_text_to;
	private ProgressDialog prodialog;
	private XListView order_listview;
	private CommentsAdapter mAdapter;
	/**
	 * orderList gathers the rows of every page loaded since the last reset, and the adapter holds
	 * this same list. orderList2 holds only the most recent page.
	 */
	List<Comments> orderList = new ArrayList<Comments>();
	List<Comments> orderList2 = new ArrayList<Comments>();
	/**
	 * True when no list request from pull or load-more is in flight.
	 */
	private boolean onRefresh_number = true;
	/** Number of the latest list request; a reply to an older one (before a tab tap) is dropped. */
	private int request = 0;
	/**
	 * The row whose reply panel is open, or -1 when no panel is open. Every tab change and refresh
	 * resets it to -1.
	 */
	private int index_position = -1;
	/**
	 * Holds one flag per row of orderList, and only the flag at index_position is true. getView
	 * reads it by row position.
	 */
	public List<Boolean> reply_gk_list = new ArrayList<Boolean>();
	/**
	 * Every server response, both the list load and the reply result, ends up here on the main
	 * thread. What 0 does is rebuild the expanded-row flags and refresh the adapter. The other
	 * codes show a toast; 1 also ends the loading state.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				onLoad();
				onRefresh_number = true;
				// Message 0 is also sent after a reply panel is toggled or a reply succeeds, so
				// this branch runs without any new page having arrived.
				if (orderList.size() == 0) {
					// 没有数据
					norecord_text_to.setText("您没有相关的评论");
					order_listview.setVisibility(View.GONE);
					eva_nodata.setVisibility(View.VISIBLE);
					Toast.makeText(getApplicationContext(), "没有更多数据了！",
							Toast.LENGTH_SHORT).show();
				} else {
					// An empty last page means the load returned nothing new, even though earlier
					// rows are still shown.
					if (orderList2.size() == 0) {
						Toast.makeText(getApplicationContext(), "没有更多数据了！",
								Toast.LENGTH_SHORT).show();
					} else {
						order_listview.setVisibility(View.VISIBLE);
						eva_nodata.setVisibility(View.GONE);
					}
				}
				// A new list is built each time so that its size always equals orderList's size
				// and getView's lookup by position stays in range.
				reply_gk_list = new ArrayList<Boolean>();
				for(int i = 0; i < orderList.size(); i++){
					if(i == index_position){
						reply_gk_list.add(true);
					}else{
						reply_gk_list.add(false);
					}
				}
				mAdapter.updateListView(orderList);
				break;
			case 1:
				onLoad();
				onRefresh_number = true;
				Toast.makeText(getApplicationContext(), (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(),
						R.string.refresh_toomuch, Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(getApplicationContext(), R.string.no_haoma,
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(getApplicationContext(), R.string.less_2,
						Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(getApplicationContext(), R.string.huifu_fail,
						Toast.LENGTH_SHORT).show();
				break;
			case 7:
				Toast.makeText(getApplicationContext(), R.string.huifu_justOnce,
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_comments);
		myApplication = (MyApplication) getApplication();
		myApplication.addActivity(this);
		preferences = getSharedPreferences("Welnelio", MODE_PRIVATE);
		// The first character of the release string is parsed, so "4.4" gives 4. Values below 4
		// select the drawables whose names end in 2.
		version = Integer.parseInt(Build.VERSION.RELEASE.substring(0,1));
		// If nothing is stored yet, the string "sessionId" and the merchant id 10000 are used as
		// defaults.
		sessionId = preferences.getString("sessionId", "sessionId");
		merchantId = preferences.getLong("merchantId", 10000);
		initView();
		eva_nodata = (LinearLayout) findViewById(R.id.eva_nodata);
		norecord_text_to = (TextView) findViewById(R.id.norecord_text_to);
		setButton();
		// The adapter is given orderList itself, so rows added by the response handler appear once
		// notifyDataSetChanged runs.
		mAdapter = new CommentsAdapter(this, orderList);
		order_listview.setAdapter(mAdapter);
		// The first load counts as in flight, so a pull made before it answers only shows the 'too
		// much' toast.
		if (Tools.isConnect(getApplicationContext())) {
			onRefresh_number = false;
			getOrderList();
		} else {
			handler.sendEmptyMessage(2);
		}
	}
	
	private void initView(){
		new TitleMenuUtil(this, "评论").show();
		search = (ImageView) findViewById(R.id.search);
		search.setVisibility(View.VISIBLE);
		order_listview = (XListView) findViewById(R.id.order_listview);
		order_listview.setDivider(null);
		order_listview.setPullLoadEnable(true);
		order_listview.setXListViewListener(this);
		search.setOnClickListener(this);
		l1 = (LinearLayout) findViewById(R.id.l11);
		l1.setOnClickListener(this);
		tv_1 = (TextView) findViewById(R.id.tv_1);
		l2 = (LinearLayout) findViewById(R.id.l2);
		l2.setOnClickListener(this);
		tv_2 = (TextView) findViewById(R.id.tv_2);
		l3 = (LinearLayout) findViewById(R.id.l3);
		l3.setOnClickListener(this);
		tv_3 = (TextView) findViewById(R.id.tv_3);
	}
	private void setButton() {
		// Display width and height are in pixels; each exact pair below chooses its own bar height
		// and margins.
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		int sideMargin = 10;
		int barHeight = 70;
		int buttonHeight = 0;
		LinearLayout a_layout = (LinearLayout) findViewById(R.id.a_layout);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) a_layout.getLayoutParams();
		param.topMargin = 10;
		param.bottomMargin = 10;
		param.leftMargin = sideMargin;
		param.rightMargin = sideMargin;
		// 按屏幕分辨率调整按钮栏的高度和边距
		if (height == 1280 && width == 720) {
			sideMargin = 10;
			barHeight = 70;
			width = width + 4;
			param.leftMargin = sideMargin;
			param.rightMargin = 11;
		} else if (height == 854 && width == 480) {
			sideMargin = 18;
			barHeight = 45;
			param.leftMargin = sideMargin;
			param.rightMargin = 17;
		} else if (height == 800 && width == 480) {
			sideMargin = 18;
			barHeight = 45;
			param.leftMargin = sideMargin;
			param.rightMargin = 17;
		} else if (height >= 1750 && height <= 1920 && width == 1080) {
			sideMargin = 40;
			barHeight = 100;
			param.leftMargin = sideMargin;
			param.rightMargin = sideMargin;
		}
		// Buttons are 4 pixels shorter than the bar that holds them.
		buttonHeight = barHeight - 4;
		param.height = barHeight;
		// Worked example: on a 720x1280 screen the width becomes 724 and the side margin is 10, so
		// each button is (724 - 20 - 10) / 3 = 231 pixels wide. On 1080 wide with a margin of 40
		// it is (1080 - 80 - 10) / 3 = 330. Other screens keep a margin of 10 and a bar height of
		// 70.
		int button_width = (width - 2 * sideMargin - 10) / 3;
		button_1 = (Button) findViewById(R.id.button_1);
		button_2 = (Button) findViewById(R.id.button_2);
		button_4 = (Button) findViewById(R.id.button_4);
		button_1.setOnClickListener(this);
		button_2.setOnClickListener(this);
		button_4.setOnClickListener(this);
		btnList.add(button_1);
		btnList.add(button_2);
		btnList.add(button_4);
		for (int i = 0; i < btnList.size(); i++) {
			btnList.get(i).setWidth(button_width);
			btnList.get(i).setHeight(buttonHeight);
		}
		// On releases below 4 the two outer buttons get the drawable variants whose names end in
		// 2; the middle button has no such variant.
		if (version < 4) {
			button_1.setBackgroundResource(R.drawable.left_shape_red2);
			button_4.setBackgroundResource(R.drawable.right_shape_white2);
		}

	}
	
	/**
	 * First every button is set to white with black text, then the selected index is drawn red
	 * with white text. The reset must come first, or the later background calls would undo the
	 * highlight.
	 */
	private void setButtonColor(int buttonNumber) {
		for (int i = 0; i < btnList.size(); i++) {
			if (buttonNumber == i) {
				btnList.get(i).setTextColor(getResources().getColor(R.color.white));
			} else {
				btnList.get(i).setTextColor(getResources().getColor(R.color.black));
			}
		}
		btnList.get(0).setBackgroundResource(R.drawable.left_shape_white);
		btnList.get(1).setBackgroundResource(R.drawable.middle_shape_white);
		btnList.get(2).setBackgroundResource(R.drawable.right_shape_white);
		if (version < 4) {
			btnList.get(0).setBackgroundResource(R.drawable.left_shape_white2);
			btnList.get(2).setBackgroundResource(R.drawable.right_shape_white2);
		}
		switch (buttonNumber) {
		case 0:
			btnList.get(buttonNumber).setBackgroundResource(R.drawable.left_shape_red);
			if (version < 4) {
				btnList.get(buttonNumber).setBackgroundResource(R.drawable.left_shape_red2);
			}
			break;
		case 1:
			btnList.get(buttonNumber).setBackgroundResource(R.drawable.middle_shape_red);
			break;
		case 2:
			btnList.get(buttonNumber).setBackgroundResource(R.drawable.right_shape_red);
			if (version < 4) {
				btnList.get(buttonNumber).setBackgroundResource(R.drawable.right_shape_red2);
			}
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each tab case closes any open reply panel and then reloads from page 1 through
		// buttonClick. Tab clicks ignore onRefresh_number, and request is what drops the answer to
		// the earlier request.
		switch (v.getId()) {
		case R.id.button_1:
			reviewLevel = 102;
			buttonNumber = 0;
			index_position = -1;
			setButtonColor(buttonNumber);
			buttonClick();
			break;
		case R.id.button_2:
			reviewLevel = 101;
			buttonNumber = 1;
			index_position = -1;
			setButtonColor(buttonNumber);
			buttonClick();
			break;
		case R.id.button_4:
			reviewLevel = 100;
			buttonNumber = 2;
			index_position = -1;
			setButtonColor(buttonNumber);
			buttonClick();
			break;
		// The second tab row recolours its own layouts and text, not btnList.
		case R.id.l11:
			reviewLevel = 102;
			buttonNumber = 0;
			index_position = -1;
			System.out.println("LEFT");
			l1.setBackgroundResource(R.drawable.left_black);
			tv_1.setTextColor(getResources().getColor(R.color.white));
			l2.setBackgroundResource(R.drawable.center_white);
			tv_2.setTextColor(getResources().getColor(R.color.black));
			l3.setBackgroundResource(R.drawable.right_white);
			tv_3.setTextColor(getResources().getColor(R.color.black));
			buttonClick();
			break;
		case R.id.l2:
			reviewLevel = 101;
			buttonNumber = 1;
			index_position = -1;
			l1.setBackgroundResource(R.drawable.left_white);
			tv_1.setTextColor(getResources().getColor(R.color.black));
			l2.setBackgroundResource(R.drawable.center_balck);
			tv_2.setTextColor(getResources().getColor(R.color.white));
			l3.setBackgroundResource(R.drawable.right_white);
			tv_3.setTextColor(getResources().getColor(R.color.black));
			buttonClick();
			break;
		case R.id.l3:
			reviewLevel = 100;
			buttonNumber = 2;
			index_position = -1;
			l1.setBackgroundResource(R.drawable.left_white);
			tv_1.setTextColor(getResources().getColor(R.color.black));
			l2.setBackgroundResource(R.drawable.center_white);
			tv_2.setTextColor(getResources().getColor(R.color.black));
			l3.setBackgroundResource(R.drawable.right_black);
			tv_3.setTextColor(getResources().getColor(R.color.white));
			buttonClick();
			break;
		case R.id.titleback_image_back:
			finish();
			break;
		// Opens the search screen; this list is left as it is.
		case R.id.search:
			Intent intent = new Intent(this, SearchCommentsActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// onRefresh_number works as a busy flag. It is false while a list request is in flight
		// and is set back to true when its answer or failure is handled. A second pull during that
		// time only shows the 'too much' toast.
		if (onRefresh_number) {
			if (Tools.isConnect(getApplicationContext())) {
				onRefresh_number = false;
				// The reset to -1 comes after the request is sent, but message 0 is handled later,
				// so the flags rebuilt for the new list all start closed.
				buttonClick();
				index_position = -1;
			} else {
				onLoad();
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		} else {
			handler.sendEmptyMessage(3);
		}
	}

	@Override
	public void onLoadMore() {
		if (onRefresh_number) {
			// The page number is raised before the check. With toltalPage 3 and currentPage 3, it
			// becomes 4, which fails the check, so no request is sent and only the footer stops.
			currentPage++;
			if (currentPage <= toltalPage) {
				if (Tools.isConnect(getApplicationContext())) {
					onRefresh_number = false;
					getOrderList();
				} else {
					onLoad();
					// With no network the page number is put back, so the next try asks for the
					// same page.
					currentPage--;
					onRefresh_number = true;
					handler.sendEmptyMessage(2);
				}
			} else {
				onLoad();
			}
		} else {
			handler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * Stops both the pull header and the load-more footer, and stamps the header with the current
	 * hour and minute.
	 */
	private void onLoad() {
		order_listview.stopRefresh();
		order_listview.stopLoadMore();
		order_listview.setRefreshTime(Tools.getHourAndMin());
	}
	
	/**
	 * This resets to page 1 of the current reviewLevel filter and empties the list before asking
	 * again. Both the tab clicks and pull-to-refresh use it; the request counts as in flight, so a
	 * pull or load-more meanwhile is refused.
	 */
	public void buttonClick() {
		onRefresh_number = false;
		currentPage = 1;
		// The old rows are removed and the view is told at once, so it is empty while the first
		// page of the new filter loads.
		orderList.clear();
		mAdapter.notifyDataSetChanged();
		getOrderList();
	}
	
	private void getOrderList() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The signature is computed from paramValues, while params is what is posted. Both carry
		// the same fields, so a field added to one should be added to the other.
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_order_reviewList);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		// Five reviews per page; toltalPage is reported by the server for this page size.
		paramValues.put("limit", "5");
		paramValues.put("currentPage", currentPage + "");
		paramValues.put("merchantId", merchantId + "");
		paramValues.put("reviewLevel", reviewLevel + "");
		paramValues.put("isReply", isReply + "");
		sign = StringUtil.sign(paramValues, Config.app_secret);
		params.put("appKey", Config.app_key);
		params.put("method", Config.merchant_order_reviewList);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("limit", "5");
		params.put("currentPage", currentPage + "");
		params.put("merchantId", merchantId + "");
		params.put("reviewLevel", reviewLevel + "");
		params.put("isReply", isReply + "");
		params.put("sessionId", sessionId);
		params.put("sign", sign);
		// Each list request takes the next number. A tab tap while this request is running raises
		// request, so this request's callbacks return at once.
		final int sent = ++request;
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (sent != request) {
					return;
				}
				String response = new String(responseBody);
				Log.i("dzq", response);
				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				// A non-empty solution field marks an error reply; any other reply is treated as a
				// page of reviews.
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					// 异常处理
					if (rc.getCode().equals("21")) {
						// 21表示用户未登录
						myApplication.exit();
						// 跳转到登录页面
						Intent intent = new Intent(NewCommentsActivity.this,
								LoginActivity.class);
						startActivity(intent);
					} else {
						// A refused load-more asks for the same page next time.
						if (currentPage > 1)
							currentPage--;
						// Message 1 shows the server's message and ends the loading state.
						Message msg = new Message();
						msg.what = 1;
						msg.obj = rc.getMessage();
						handler.sendMessage(msg);
					}
				} else {
					JSONObject jsonObject = null;
					String reviewListJson = null;
					try {
						jsonObject = new JSONObject(response);
						reviewListJson = jsonObject.getString("goodsReviewList");
						// toltalPage is the spelling the response uses and is read from there. If
						// the list is missing or null, orderList2 is made empty below and the page
						// is treated as empty.
						toltalPage = Integer.parseInt(jsonObject.getString("toltalPage"));
					} catch (JSONException e) {

					}
					// If the list field was missing, reviewListJson is still null, and Gson
					// returns null for a null string, which the next check handles.
					orderList2 = gson.fromJson(reviewListJson,
							new TypeToken<List<Comments>>() {
							}.getType());
					if (orderList2 == null || orderList2.size() == 0) {
						orderList2 = new ArrayList<Comments>();
					} else {
						// Pages are appended rather than replacing the list, so load-more adds
						// rows under those already shown.
						orderList.addAll(orderList2);
					}
					handler.sendEmptyMessage(0);
				}

			}

			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				if (sent != request) {
					return;
				}
				// A failed load-more asks for the same page next time.
				onLoad();
				onRefresh_number = true;
				if (currentPage > 1)
					currentPage--;
				handler.sendEmptyMessage(2);
			}
		});
	}
	
	/**
	 * The phone field is used first and tel second. Null, an empty string or the literal text
	 * "null" all count as missing; if both are missing, message 4 shows a toast.
	 */
	public void Call(final Comments comments) {
		// 拨打电话
		String number = comments.getPhone();
		if (number == null || number.equals("null") || number.length() == 0) {
			number = comments.getTel();
		}
		if (number == null || number.equals("null") || number.length() == 0) {
			handler.sendEmptyMessage(4);
		} else {
			Intent intent = new Intent();
			// The CALL action dials the number directly instead of opening the dialer.
			intent.setAction("android.intent.action.CALL");
			intent.setData(Uri.parse("tel:" + number));
			startActivity(intent);
		}
	}
	

	/**
	 * Sends the merchant's reply to one review. On success it marks that Comments object as
	 * replied and redraws the list; otherwise it shows a toast by message 1, 6 or 2.
	 */
	private void replyReview(final String replyContent, final Comments comments) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		Map<String, String> paramValues = new HashMap<String, String>();
		// merchantId is read again from preferences before signing, with the same default of
		// 10000.
		merchantId = preferences.getLong("merchantId", 10000);
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_order_replyReview);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("merchantId", merchantId + "");
		// The comment of the row is used, not its position, as the list may be cleared or reloaded
		// before the answer arrives.
		paramValues.put("reviewId", comments.getId());
		paramValues.put("replyContent", replyContent);
		sign = StringUtil.sign(paramValues, Config.app_secret);
		params.put("appKey", Config.app_key);
		params.put("method", Config.merchant_order_replyReview);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("merchantId", merchantId + "");
		params.put("reviewId", comments.getId());
		params.put("replyContent", replyContent);
		params.put("sessionId", sessionId);
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				Log.i("dzq", response);
				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					// 异常处理
					if (rc.getCode().equals("21")) {
						// 21表示用户未登录
						myApplication.exit();
						// 跳转到登录页面
						Intent intent = new Intent(NewCommentsActivity.this,
								LoginActivity.class);
						startActivity(intent);
					} else {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = rc.getMessage();
						handler.sendMessage(msg);
					}
				} else {
					// If the key is missing or the body is not JSON, isSuccess stays false and the
					// failure toast is shown.
					boolean isSuccess = false;
					try {
						JSONObject jsonObject = new JSONObject(response);
						isSuccess = jsonObject.getBoolean("isSuccess");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(isSuccess){
						// The row is changed in place to state 101 with its reply text, so the
						// redraw shows the reply and its reply button now gives the 'only once'
						// toast.
						comments.setIsReply(101);
						comments.setReplyContent(replyContent);
						index_position = -1;
						handler.sendEmptyMessage(0);
					}else{
						handler.sendEmptyMessage(6);
					}
				}

			}

			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				handler.sendEmptyMessage(2);
			}
		});
	}
	
	/**
	 * Shows one review per row. The list it holds is orderList, so clearing or filling orderList
	 * changes what it shows.
	 */
	public class CommentsAdapter extends BaseAdapter {
		private Context mContext;
		private List list = null;

		public CommentsAdapter(Context mContext, List list) {
			this.mContext = mContext;
			this.list = list;
		}

		/**
		 * It is called with orderList again, so this mainly triggers the redraw.
		 */
		public void updateListView(List list) {
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id; rows have no stable id here.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			final Comments comments = (Comments) list.get(position);
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.comments_item, null);
				viewHolder.goodsName = (TextView) convertView.findViewById(R.id.goodsName);
				viewHolder.goodsId = (TextView) convertView.findViewById(R.id.goodsId);
				viewHolder.goodsPrice = (TextView) convertView.findViewById(R.id.goodsPrice);
				viewHolder.goodsSpecShow = (TextView) convertView.findViewById(R.id.goodsSpecShow);
				viewHolder.goodsCount = (TextView) convertView.findViewById(R.id.goodsCount);
				viewHolder.imagePath = (ImageView) convertView.findViewById(R.id.imagePath);
				viewHolder.reviewScore = (LinearLayout) convertView.findViewById(R.id.reviewScore);
				viewHolder.goodsOrderId = (TextView) convertView.findViewById(R.id.goodsOrderId);
				viewHolder.buyTimeStr = (TextView) convertView.findViewById(R.id.buyTimeStr);
				viewHolder.reviewScore = (LinearLayout) convertView.findViewById(R.id.reviewScore);
				viewHolder.reviewContent = (TextView) convertView.findViewById(R.id.reviewContent);
				viewHolder.huifu = (LinearLayout) convertView.findViewById(R.id.huifu);
				viewHolder.call = (LinearLayout) convertView.findViewById(R.id.call);
				viewHolder.reply_rl = (RelativeLayout) convertView.findViewById(R.id.reply_rl);
				viewHolder.reply_edittext = (EditText) convertView.findViewById(R.id.reply_edittext);
				viewHolder.reply_button = (Button) convertView.findViewById(R.id.reply_button);
				viewHolder.user_review = (RelativeLayout) convertView.findViewById(R.id.user_review);
				viewHolder.userReview = (TextView) convertView.findViewById(R.id.userReview);
				viewHolder.huifu.setTag(viewHolder.reply_rl);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Before the first message 0 the flags are empty, and the panel keeps whatever
			// visibility the layout or the recycled row had.
			if (reply_gk_list.size() == 0) {
			} else if (reply_gk_list.get(position)) {
				viewHolder.reply_rl.setVisibility(View.VISIBLE);
				// tv is the text box of the open panel. Every reply button reads from tv, and only
				// one panel is open at a time.
				tv = viewHolder.reply_edittext;
			} else {
				viewHolder.reply_rl.setVisibility(View.GONE);
			}
			// Recycled rows still hold their earlier stars, so they are removed before five new
			// ones are added.
			viewHolder.reviewScore.removeAllViewsInLayout();
			viewHolder.goodsOrderId.setText(comments.getGoodsOrderId());
			viewHolder.buyTimeStr.setText(StringUtil.timeUtil(comments.getBuyTimeStr()));
			viewHolder.goodsName.setText(comments.getGoodsName());
			viewHolder.goodsId.setText(comments.getGoodsId() + "");
			viewHolder.goodsPrice.setText("￥" + comments.getUnitPriceByYuan());
			viewHolder.goodsSpecShow.setText(comments.getGoodsSpecShow());
			viewHolder.goodsCount.setText("x"+ comments.getGoodsCount());
			ImageCacheUtil.IMAGE_CACHE.get(Config.IMAGE_PATH + comments.getImagePath()+ Config.IMAGE_SIZE, viewHolder.imagePath);
			// The first len stars use star1 and the rest star2. For example, a score of 3 gives
			// three star1 images and two star2 images.
			int len = comments.getReviewScore();
			Drawable drawable = getResources().getDrawable(R.drawable.star1);
			Drawable drawable2 = getResources().getDrawable(R.drawable.star2);
			for (int i = 1; i <= 5; i++) {
				ImageView imageView = new ImageView(mContext);
				// viewId is shared across all rows and only grows, so each star image gets an id
				// not used before.
				imageView.setId(++viewId);
				viewHolder.reviewScore.addView(imageView);
				((LinearLayout.LayoutParams) imageView.getLayoutParams()).leftMargin = 10;
				if (i <= len) {
					imageView.setImageDrawable(drawable);
				} else {
					imageView.setImageDrawable(drawable2);
				}
			}
			viewHolder.reviewContent.setText(comments.getReviewContent());
			// Visibility is reset first, because a recycled row may have hidden it. State 100
			// hides the reply block, and 101 fills it with the reply text.
			viewHolder.user_review.setVisibility(View.VISIBLE);
			if(comments.getIsReply() == 100){
				viewHolder.user_review.setVisibility(View.GONE);
			}else if(comments.getIsReply() == 101){
				viewHolder.userReview.setText(comments.getReplyContent());
			}
			// Listeners are set again on every call, because a recycled row now shows a different
			// comment and position.
			viewHolder.huifu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For an unanswered review the panel at this row is opened, or closed if it is
					// already open. Message 0 then rebuilds the flags and redraws.
					if(comments.getIsReply() == 100){
						if(index_position == position){
							index_position = -1;
						}else{
							index_position = position;
						}
						handler.sendEmptyMessage(0);
					}
					if(comments.getIsReply() == 101){
						handler.sendEmptyMessage(7);
					}
				}
			});
			viewHolder.call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Call(comments);
				}
			});
			
			viewHolder.reply_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String replyContent = tv.getText().toString();
					// A reply must be 2 to 1000 characters long; any other length shows the toast
					// from message 5.
					if (replyContent.length() >= 2 && replyContent.length() <= 1000) {
						if (Tools.isConnect(getApplicationContext())) {
							replyReview(replyContent, comments);
							// The keyboard is hidden right after sending, not when the answer
							// arrives.
							Tools.hideInputMethod(NewCommentsActivity.this);
						} else {
							handler.sendEmptyMessage(2);
						}
					} else {
						handler.sendEmptyMessage(5);
					}
				}
			});
			return convertView;
		}

		/**
		 * Holds the views of one inflated row, so that recycled rows skip the findViewById
		 * lookups.
		 */
		final class ViewHolder {
			public RelativeLayout user_review;
			TextView goodsName, goodsId, goodsPrice, goodsSpecShow,
					goodsCount, goodsOrderId, buyTimeStr,reviewContent, userReview;
			ImageView imagePath;
			LinearLayout reviewScore, huifu, call;
			public RelativeLayout reply_rl;
			public EditText reply_edittext;
			public Button reply_button;
		}
	}
	
	/**
	 * Set in getView to the text box of the open reply panel and read by every reply button.
	 */
	TextView tv;
	int count = 0;
	/**
	 * Raised once for each star image created and used as that image's id.
	 */
	int viewId = 2133131248;
	
}
