/*
 * Shows a merchant's orders in a pull-to-refresh list, filtered by one of four status codes (99,
 * 102, 103, 104) chosen by tapping a tab. A tab tap or a pull resets to page 1 through
 * buttonClick, while load-more advances currentPage; both end in getOrderList, which signs the
 * query, posts it and appends the parsed page to orderList. Replies reach the UI through handler
 * messages 0 to 3, which dismiss the loading dialog and show the result; messages 0 and 1 also
 * stop the list animation and clear the onRefresh_number busy flag. The busy flag and the request
 * counter keep one page request at a time and discard replies overtaken by a newer request.
 * Tapping an order opens its details, and the result code sent back can remove that order or close
 * this screen.
 */
package cn.com.welnelio.merchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.adapter.TodayOrderAdapter;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.Order;
import cn.com.welnelio.merchant.util.MyDialog;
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

public class AllOederActivity extends BaseActivity implements View.OnClickListener,XListView.IXListViewListener{

	private Button button_1;
	private Button button_2;
	private Button button_3;
	private Button button_4;
	private Button view1;
	private Button view2;
	private Button view3;
	/**
	 * Holds the four status buttons in tab order, so index 0 to 3 equals buttonNumber and
	 * setButtonColor can address them by position; filled once in setButton.
	 */
	private List<Button> btnList = new ArrayList<Button>();
	private ImageView titleback_image_back;
	/**
	 * Major Android version taken from the release string; below 4 it selects the alternate
	 * drawables for the two end buttons.
	 */
	private int version=0;
	private int buttonNumber=0;
	private LinearLayout l1;
	private LinearLayout l2;
	private LinearLayout l3;
	private LinearLayout l4;
	private String sessionId;
	private String sign;
	private long merchantId;
	/**
	 * Page requested next, starting at 1; load-more raises it before the request and the failure
	 * paths lower it again.
	 */
	private int currentPage = 1;
	/**
	 * Status filter sent with every request; 99 belongs to the first tab and is the initial
	 * filter.
	 */
	private int status_number=99;
	/**
	 * orderList accumulates every page loaded for the current filter and is what the adapter
	 * shows; orderList2 holds only the latest page, which message 0 checks to tell whether a
	 * load-more found nothing.
	 */
	List<Order> orderList = new ArrayList<Order>();
	List<Order> orderList2 = new ArrayList<Order>();
	private MyDialog builder;
	private XListView order_listview;
	private TodayOrderAdapter mAdapter;
	private SharedPreferences preferences;
	private MyApplication myApplication;
	/**
	 * True while no list request is in flight; pull and load-more are refused while it is false.
	 */
	private boolean onRefresh_number=true;
	/** Number of the latest list request; a reply to an older one (before a tab tap) is dropped. */
	private int request = 0;
	private TextView tv_1;
	private TextView tv_2;
	private TextView tv_3;
	private TextView tv_4;
	private ProgressDialog prodialog;
	/**
	 * Position in orderList of the order last opened, so a deletion reported back can remove it;
	 * -1 until an item is tapped.
	 */
	private int index =-1;
	private LinearLayout eva_nodata;
	private TextView norecord_text_to;
	private ImageView search;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_allorder);
		myApplication = (MyApplication) getApplication();
		myApplication.addActivity(this);
		preferences = getSharedPreferences("Welnelio", MODE_PRIVATE);
		//android手机版本
		version=Integer.parseInt(Build.VERSION.RELEASE.substring(0,1));
		
		// If nothing was stored, these defaults go into the request unchanged.
		sessionId = preferences.getString("sessionId", "sessionId");
		merchantId = preferences.getLong("merchantId", 10000L);

		// initView must run before the adapter is set because it looks up order_listview, and
		// setButton fills btnList, which setButtonColor needs later.
		initView();
		setButton();
		mAdapter = new TodayOrderAdapter(this,orderList);
		order_listview.setAdapter(mAdapter);
		
		// Without a connection no request is made and message 2 shows the no-network toast;
		// builder stays null, which the handler checks before dismissing.
		if (Tools.isConnect(getApplicationContext())) {
			builder = Tools.showLoading(this,"加载中");
			getOrderList();
		} else {
			handler.sendEmptyMessage(2);
		}
	}

	private void initView() {
		search = (ImageView) findViewById(R.id.search);
		eva_nodata = (LinearLayout) findViewById(R.id.eva_nodata);
		norecord_text_to = (TextView) findViewById(R.id.norecord_text_to);
		new TitleMenuUtil(this, "全部订单").show();
		search.setVisibility(View.VISIBLE);
		order_listview = (XListView) findViewById(R.id.order_listview);
		order_listview.setDivider(null);
		order_listview.setPullLoadEnable(true);
		order_listview.setXListViewListener(this);
		
		search.setOnClickListener(this);
		order_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions reported by the list are one ahead of orderList, so position 1 is
				// orderList index 0; index keeps the order for onActivityResult.
				index = position-1;
				
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						TodayOederDetailsActivity.class);
				intent.putExtra("merchantOrderId",
						orderList.get(position-1).getMerchantOrderId());
				// Started for a result so the detail screen's result code can update this list.
				startActivityForResult(intent, 0);
			}
		});

		l1 = (LinearLayout) findViewById(R.id.l11);
		l1.setOnClickListener(this);
		tv_1 = (TextView) findViewById(R.id.tv_1);
		
		l2 = (LinearLayout) findViewById(R.id.l2);
		l2.setOnClickListener(this);
		tv_2 = (TextView) findViewById(R.id.tv_2);
		
		l3 = (LinearLayout) findViewById(R.id.l3);
		l3.setOnClickListener(this);
		tv_3 = (TextView) findViewById(R.id.tv_3);
		
		l4 = (LinearLayout) findViewById(R.id.l4);
		l4.setOnClickListener(this);
		tv_4 = (TextView) findViewById(R.id.tv_4);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch(resultCode)
	    {
	    // Result -11 removes the opened order, using the index stored by the item click, and
	    // redraws the list without a new request.
	    case -11:
	        //删除带回
	    	orderList.remove(index);
	    	mAdapter.updateListView(orderList);
	        break;
	    case -12:
	        //删除后关闭
	    	finish();
	    	break;
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * @describe设置这四个选择按钮的宽度，主要是我在有的部分手机上的一些适配 <br/>
	 */
	private void setButton() {
		// Sizes the tab bar from the raw screen size: four known resolutions get tuned margins and
		// bar heights, any other gets 10 px margins and a 70 px bar.
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		
		int width = 0,sideMargin = 0,buttonHeight,barHeight = 0;
		LinearLayout a_layout = (LinearLayout) findViewById(R.id.a_layout);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) a_layout.getLayoutParams();
				
		param.topMargin=10;
		param.bottomMargin=10;
		param.leftMargin = 10;
		param.rightMargin = 10;
		if((screenHeight == 1280) && (screenWidth == 720)){
			width = screenWidth;
			barHeight = 70;
			sideMargin = 10;
			width += 4;
			param.leftMargin=sideMargin;
			param.rightMargin=sideMargin+1;
		}else if((screenHeight == 854) && (screenWidth == 480)){
			width = screenWidth;
			barHeight = 45;
			sideMargin = 18;
			param.leftMargin=sideMargin;
			param.rightMargin=sideMargin-1;
		}else if((screenHeight == 800) && (screenWidth == 480)){
			width = screenWidth;
			barHeight = 45;
			sideMargin = 18;
			param.leftMargin=sideMargin;
			param.rightMargin=sideMargin-1;
		}else if((screenHeight >= 1750) && (screenHeight <= 1920) && (screenWidth == 1080)){
			width = screenWidth;
			sideMargin = 40;
			barHeight = 100;
			param.leftMargin=sideMargin;
			param.rightMargin=sideMargin;
		}else{
			width = screenWidth;
			sideMargin = 10;
			barHeight = 70;
		}

		// Buttons are 4 px shorter than their bar, e.g. 66 px in a 70 px bar.
		buttonHeight = barHeight - 4;
		param.height = barHeight;

		
		int button_width = 0;
		// Splits the width left after both side margins and 14 px of gaps into four; for 720x1280
		// that is (724-20-14)/4 = 172 with integer division, for 480x854 it is (480-36-14)/4 =
		// 107.
		button_width=(width-sideMargin*2-14)/4;
		button_1 = (Button) findViewById(R.id.button_1);
		button_2 = (Button) findViewById(R.id.button_2);
		button_3 = (Button) findViewById(R.id.button_3);
		button_4 = (Button) findViewById(R.id.button_4);
		button_1.setOnClickListener(this);
		button_2.setOnClickListener(this);
		button_3.setOnClickListener(this);
		button_4.setOnClickListener(this);

		btnList.add(button_1);
		btnList.add(button_2);
		btnList.add(button_3);
		btnList.add(button_4);
		for (int i = 0; i < btnList.size(); i++) {
			btnList.get(i).setWidth(button_width);
			btnList.get(i).setHeight(buttonHeight);
		}
		// 初始化按钮
		if(version<4){
			button_1.setBackgroundResource(R.drawable.left_shape_red2);
			button_4.setBackgroundResource(R.drawable.right_shape_white2);
		}
	}

	/**
	 * 改变订单状态按钮的样式
	 * 
	 * @param buttonNumber
	 */
	private void setButtonColor(int buttonNumber) {
		// Only the button at buttonNumber gets white text; a value outside 0 to 3 leaves every
		// button black and none highlighted.
		for (int i = 0; i < btnList.size(); i++) {
			if (buttonNumber == i) {
				btnList.get(i).setTextColor(getResources().getColor(R.color.white));
			} else {
				btnList.get(i).setTextColor(getResources().getColor(R.color.black));
			}
		}
		// All four backgrounds are reset first so the previous selection loses its highlight
		// before the new one is drawn.
		btnList.get(0).setBackgroundResource(R.drawable.left_shape_white);
		btnList.get(1).setBackgroundResource(R.drawable.middle_shape_white);
		btnList.get(2).setBackgroundResource(R.drawable.middle_shape_white);
		btnList.get(3).setBackgroundResource(R.drawable.right_shape_white);
		if(version<4){
			btnList.get(0).setBackgroundResource(R.drawable.left_shape_white2);
			btnList.get(3).setBackgroundResource(R.drawable.right_shape_white2);
		}
		switch (buttonNumber) {
		case 0:
			btnList.get(buttonNumber).setBackgroundResource(R.drawable.left_shape_red);
			if(version<4){
				btnList.get(buttonNumber).setBackgroundResource(R.drawable.left_shape_red2);
			}
			break;
		case 1:
			btnList.get(buttonNumber).setBackgroundResource(R.drawable.middle_shape_red);
			break;
		case 2:
			btnList.get(buttonNumber).setBackgroundResource(R.drawable.middle_shape_red);
			break;
		case 3:
			btnList.get(buttonNumber).setBackgroundResource(R.drawable.right_shape_red);
			if(version<4){
				btnList.get(buttonNumber).setBackgroundResource(R.drawable.right_shape_red2);
			}
			break;
		default:
			break;
		}

	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		// Each status button sets the filter, redraws the highlight, shows the loading dialog and
		// reloads from page 1; the dialog is dismissed by whichever handler message ends the
		// request.
		case R.id.button_1:
			status_number = 99;
			buttonNumber = 0;
			setButtonColor(buttonNumber);
			builder = Tools.showLoading(this,"加载中");
			buttonClick();
			break;
		case R.id.button_2:
			status_number = 102;
			buttonNumber = 1;
			setButtonColor(buttonNumber);
			builder = Tools.showLoading(this,"加载中");
			buttonClick();
			break;
		case R.id.button_3:
			status_number = 103;
			buttonNumber = 2;
			setButtonColor(buttonNumber);
			builder = Tools.showLoading(this,"加载中");
			buttonClick();
			break;
		case R.id.button_4:
			status_number = 104;
			buttonNumber = 3;
			setButtonColor(buttonNumber);
			builder = Tools.showLoading(this,"加载中");
			buttonClick();
			break;
			

		// The l11 to l4 layouts form a second tab row that sets the same four status codes but
		// redraws its own backgrounds and text colours instead of calling setButtonColor, leaving
		// buttonNumber unchanged.
		case R.id.l11:
			status_number = 99;
			System.out.println("LEFT");
			l1.setBackgroundResource(R.drawable.left_black);
			tv_1.setTextColor(getResources().getColor(R.color.white));
			l2.setBackgroundResource(R.drawable.center_white);
			tv_2.setTextColor(getResources().getColor(R.color.black));
			l3.setBackgroundResource(R.drawable.center_white);
			tv_3.setTextColor(getResources().getColor(R.color.black));
			l4.setBackgroundResource(R.drawable.right_white);
			tv_4.setTextColor(getResources().getColor(R.color.black));
			builder = Tools.showLoading(this,"加载中");
			buttonClick();
			
			break;
		case R.id.l2:
			status_number = 102;
			l1.setBackgroundResource(R.drawable.left_white);
			tv_1.setTextColor(getResources().getColor(R.color.black));
			l2.setBackgroundResource(R.drawable.center_balck);
			tv_2.setTextColor(getResources().getColor(R.color.white));
			l3.setBackgroundResource(R.drawable.center_white);
			tv_3.setTextColor(getResources().getColor(R.color.black));
			l4.setBackgroundResource(R.drawable.right_white);
			tv_4.setTextColor(getResources().getColor(R.color.black));
			builder = Tools.showLoading(this,"加载中");
			buttonClick();
			break;
		case R.id.l3:
			status_number = 103;
			l1.setBackgroundResource(R.drawable.left_white);
			tv_1.setTextColor(getResources().getColor(R.color.black));
			l2.setBackgroundResource(R.drawable.center_white);
			tv_2.setTextColor(getResources().getColor(R.color.black));
			l3.setBackgroundResource(R.drawable.center_balck);
			tv_3.setTextColor(getResources().getColor(R.color.white));
			l4.setBackgroundResource(R.drawable.right_white);
			tv_4.setTextColor(getResources().getColor(R.color.black));
			builder = Tools.showLoading(this,"加载中");
			buttonClick();
			break;
		case R.id.l4:
			status_number = 104;
			l1.setBackgroundResource(R.drawable.left_white);
			tv_1.setTextColor(getResources().getColor(R.color.black));
			l2.setBackgroundResource(R.drawable.center_white);
			tv_2.setTextColor(getResources().getColor(R.color.black));
			l3.setBackgroundResource(R.drawable.center_white);
			tv_3.setTextColor(getResources().getColor(R.color.black));
			l4.setBackgroundResource(R.drawable.right_black);
			tv_4.setTextColor(getResources().getColor(R.color.white));
			builder = Tools.showLoading(this,"加载中");
			buttonClick();
			break;
			
			
		case R.id.titleback_image_back:
			finish();
			break;
		// Opens the order search screen without changing this list or its filter.
		case R.id.search:
			Intent intent = new Intent(AllOederActivity.this, SearchOrderActivity.class);
			startActivity(intent);
			break;
		}
	}


	/**
	 * 下拉刷新时调用的方法，只有数据加载完成才能在刷新
	 */
	@Override
	public void onRefresh() {
		// onRefresh_number is false while a request is in flight and is set back to true when the
		// request ends (message 0 or 1, or a failure). This stops a second pull from sending an
		// overlapping request that would append the same page twice.
		if (onRefresh_number) {
			// 网络连接成功，
			if (Tools.isConnect(getApplicationContext())) {
				// 不能再刷新
				onRefresh_number = false;
				// 页数重置为1，清空数据并请求服务器
				buttonClick();
			} else {
				// 停止刷新，设置刷新时间
				onLoad();
				// 重新设置为可以刷新状态
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		} else {
			// 提示刷新次数过多，每次必须等到数据加载完成才能再次刷新
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * 上拉加载更多的时候执行的方法，页数必须+1
	 */
	@Override
	public void onLoadMore() {
		// Shares the busy flag with onRefresh, so a pull and a load-more cannot overlap.
		if (onRefresh_number) {
			// 页数+1
			currentPage++;
			// 网络连接成功，
			if (Tools.isConnect(getApplicationContext())) {
				// 不能再刷新
				onRefresh_number = false;
				// 请求服务器获得数据
				getOrderList();
			} else {
				// 如果网络连接失败
				currentPage--;
				// 停止刷新，设置刷新时间
				onLoad();
				// 重新设置为可以刷新状态
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		} else {
			// 提示刷新次数过多，每次必须等到数据加载完成才能再次刷新
			handler.sendEmptyMessage(3);
		}
	}
	
	

	/**
	 * 停止刷新和加载更多，设置刷新时间
	 */
	private void onLoad() {
		// Runs on the ending paths of a request so the list's header and footer leave their
		// loading state, with the refresh time taken from Tools.getHourAndMin.
		order_listview.stopRefresh();
		order_listview.stopLoadMore();
		order_listview.setRefreshTime(Tools.getHourAndMin());
	}
	
	
	
	
	/**
	 * @describe 点击状态按钮后执行的方法 <br/>
	 */
	public void buttonClick() {
		// Resetting the page and the list here means a filter change always starts again from
		// page 1; without clearing, orders of the old status would stay above the new ones. The
		// request counts as in flight, so a pull or load-more meanwhile is refused.
		onRefresh_number = false;
		currentPage = 1;
		orderList.clear();
		mAdapter.notifyDataSetChanged();
		getOrderList();
	}

	/**
	 * 请求服务器，获取订单列表
	 */
	private void getOrderList(){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		
		// paramValues mirrors every posted field except sign, so StringUtil.sign computes the
		// signature over exactly those values; a field posted but not put here would be left out
		// of the signature.
		Map<String,String> paramValues = new HashMap<String,String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_order_list);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		// Five orders per page; with currentPage this decides which slice the server returns.
		paramValues.put("limit", "5");
		paramValues.put("currentPage", currentPage+"");
		paramValues.put("merchantId", merchantId+"");
		paramValues.put("status", status_number+"");
		paramValues.put("isToday", "false");
		sign = StringUtil.sign(paramValues,Config.app_secret);
		params.put("appKey", Config.app_key);
		params.put("method", Config.merchant_order_list);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("limit", "5");
		params.put("currentPage", currentPage+"");
		params.put("merchantId", merchantId+"");
		params.put("status", status_number+"");
		params.put("isToday", "false");
		params.put("sessionId", sessionId);
		params.put("sign", sign);
		// Numbers this request; both callbacks compare it with the field so only the newest
		// request updates the page, the list or the flags.
		final int sent = ++request;
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

			// A failed request ends like the no-network path: the page a load-more advanced is
			// stepped back, the list stops, a new request is allowed and message 2 tells the user.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				// A superseded request returns without touching the page or the busy flag, since
				// the newer request will settle them.
				if (sent != request) {
					return;
				}
				if (currentPage > 1) {
					currentPage--;
				}
				onLoad();
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}

			@Override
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
				// A non-empty solution marks an error reply: code "21" calls myApplication.exit()
				// and opens the login screen, any other code goes to message 1 with the server's
				// message.
				if(rc.getSolution()!=null&&rc.getSolution().length()>0){
					if(rc.getCode().equals("21")){
						//再次登陆
						myApplication.exit();
						Intent intent = new Intent(AllOederActivity.this, LoginActivity.class);
						startActivity(intent);
						
					}else{
					Message msg=new Message();
					msg.what=1;
					msg.obj=rc.getMessage();
					handler.sendMessage(msg);
					}
				}else{
					// If listMerchantOrder is missing or null, Gson gives null and an empty list is
					// put in its place, so the page is taken as empty.
					String str = null;
					try {
						str = new JSONObject(response).getString("listMerchantOrder");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					orderList2 = gson.fromJson(str, new TypeToken<List<Order>>() {
					}.getType());
					if (orderList2 == null) orderList2 = new ArrayList<Order>();
					// The page is appended, not replaced, so load-more grows the list; buttonClick
					// clears it when a filter change or pull needs a fresh start.
					orderList.addAll(orderList2);
					handler.sendEmptyMessage(0);
				}
			}
		}); 
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Every message first dismisses the loading dialog if one is showing, so a dialog
			// opened by onCreate or onClick closes however the request ends.
			if (builder != null && builder.isShowing()) {
				builder.dismiss();
			}
			switch (msg.what) {
			
			case 0:
				onLoad();
				// 可以刷新
				onRefresh_number = true;
				// Three outcomes: nothing loaded at all shows the empty view, a page with no
				// orders after earlier ones keeps the list and sets the footer state, otherwise
				// the list is shown; e.g. after ten orders a third page returning none takes the
				// middle branch.
				if (orderList.size() == 0) {
					order_listview.setVisibility(View.GONE);
					eva_nodata.setVisibility(View.VISIBLE);
					Toast.makeText(getApplicationContext(), "没有更多数据了！", Toast.LENGTH_SHORT).show();
				}else if (orderList2.size() == 0) {
					Toast.makeText(getApplicationContext(), "没有更多数据了！", Toast.LENGTH_SHORT).show();
					order_listview.getmFooterView().setState1(1);
				} else {
					order_listview.setVisibility(View.VISIBLE);
					eva_nodata.setVisibility(View.GONE);
				}
				 mAdapter.updateListView(orderList);
				break;
			case 1:
				onLoad();
				onRefresh_number = true;
				// An error reply rolls back the page a load-more advanced, so the next load-more
				// asks for the same page again; page 1 is never lowered.
				if (currentPage > 1) {
					currentPage--;
				}
				Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			// Messages 2 and 3 only show a toast and leave the busy flag alone; their senders
			// reset it themselves where needed.
			case 2:
				Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(), R.string.refresh_toomuch, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	
	

}
