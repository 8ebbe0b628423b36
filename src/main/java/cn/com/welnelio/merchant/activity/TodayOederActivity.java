/*
 * Lists today's orders for the merchant page by page in a pull-to-refresh XListView. getOrderList
 * posts a signed order-list request for currentPage and appends the returned page to orderList. A
 * Handler message then drives the UI: 0 after a page arrives, 1 for a server error, 2 for no
 * connection or a failed request, and 3 when a request is already running. onRefresh restarts from
 * page 1 through buttonClick, onLoadMore advances a page, and onRefresh_number gates both. Tapping
 * a row opens its details for a result, which can remove that row or close this screen.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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
 * 今日到店订单
 */
public class TodayOederActivity extends BaseActivity implements View.OnClickListener,
		XListView.IXListViewListener {
	private LinearLayout eva_nodata;
	private TextView norecord_text_to;
	private ImageView titleback_image_back;
	private ImageView search;
	private SharedPreferences preferences;
	/**
	 * Passed to myApplication.setOrderList before the search screen starts; the adapter is created
	 * with this list but later shows orderList through updateListView.
	 */
	private ArrayList<Order> items = new ArrayList<Order>();
	private long merchantId;
	private String sessionId;
	private String sign;
	/**
	 * 1-based page number sent as currentPage; raised before a load-more request and stepped back
	 * when that page fails.
	 */
	private int currentPage = 1;
	/**
	 * Sent unchanged as the "status" filter of every list request.
	 */
	private int status_number = 102;
	/**
	 * All orders loaded so far, in page order; row clicks and removals index into it.
	 */
	List<Order> orderList = new ArrayList<Order>();
	List<Order> orderList2 = new ArrayList<Order>();

	/**
	 * True when no list request is in flight. Pull-to-refresh and load-more are refused while it
	 * is false, and it is set back to true when a request ends (handler case 0 or 1, or a
	 * failure) or when there is no connection.
	 */
	private boolean onRefresh_number = true;
	private TodayOrderAdapter mAdapter;
	private XListView order_listview;
	private MyApplication myApplication;

	/**
	 * orderList index of the last tapped row, used when the details screen returns -11; stays -1
	 * until a row is tapped.
	 */
	private int index = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_todayorder);
		myApplication = (MyApplication) getApplication();
		myApplication.addActivity(this);
		preferences = TodayOederActivity.this.getSharedPreferences("Welnelio",
				MODE_PRIVATE);
		sessionId = preferences.getString("sessionId", "sessionId");
		merchantId = preferences.getLong("merchantId", 10000);
		initView();
		findViewById(R.id.tv_back).setOnClickListener(this);
		mAdapter = new TodayOrderAdapter(TodayOederActivity.this, items);
		order_listview.setAdapter(mAdapter);
		// Without a connection no request is sent and only the no-internet toast appears, leaving
		// the list empty.
		if (Tools.isConnect(getApplicationContext())) {
			getOrderList();
		} else {
			handler.sendEmptyMessage(2);
		}
	}

	private void initView() {
		new TitleMenuUtil(TodayOederActivity.this, "今日订单").show();
		eva_nodata = (LinearLayout) findViewById(R.id.eva_nodata);
		norecord_text_to = (TextView) findViewById(R.id.norecord_text_to);
		titleback_image_back = (ImageView) findViewById(R.id.titleback_image_back);
		search = (ImageView) findViewById(R.id.search);
		order_listview = (XListView) findViewById(R.id.todayorder_listview);
		order_listview.setPullLoadEnable(true);
		order_listview.setXListViewListener(this);
		order_listview.setDivider(null);
		titleback_image_back.setOnClickListener(this);
		search.setOnClickListener(this);
		order_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				// XListView positions are offset by one from orderList, so position 1 maps to
				// index 0.
				index = position - 1;
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						TodayOederDetailsActivity.class);
				intent.putExtra("merchantOrderId",
						orderList.get(position - 1).getMerchantOrderId());
				startActivityForResult(intent, 0);
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is examined: -12 finishes this screen as well, and -11 drops the
		// tapped order from the list without reloading.
		switch (resultCode) {
		case -12:
			finish();
			break;
		case -11:
			orderList.remove(index);
			mAdapter.updateListView(orderList);
			break;
		}
	
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleback_image_back:
			finish();
			break;
		case R.id.tv_back:
			finish();
			break;
		case R.id.search:
			// The search screen receives items through the application rather than as an intent
			// extra.
			myApplication.setOrderList(items);
			Intent intent = new Intent(TodayOederActivity.this,
					SearchOrderActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// While a request is in flight the refresh is refused with message 3; without a connection
		// the spinner is stopped and the flag stays true.
		if (onRefresh_number) {
			if (Tools.isConnect(getApplicationContext())) {
				onRefresh_number = false;
				buttonClick();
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
			// The page is advanced before the connection check and undone if there is none; for
			// example, page 2 becomes 3 and goes back to 2.
			currentPage++;
			if (Tools.isConnect(getApplicationContext())) {
				onRefresh_number = false;
				getOrderList();
			} else {
				currentPage--;
				onLoad();
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		} else {
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * Stops both the header and footer spinners and stamps the refresh time; it is called on
	 * success, on a server error, on failure and when there is no connection.
	 */
	private void onLoad() {
		order_listview.stopRefresh();
		order_listview.stopLoadMore();
		order_listview.setRefreshTime(Tools.getHourAndMin());
	}

	/**
	 * 刷新button点击事件
	 */
	public void buttonClick() {
		// Restarting at page 1 with an emptied list makes the next response replace, rather than
		// add to, what was shown.
		currentPage = 1;
		orderList.clear();
		mAdapter.notifyDataSetChanged();
		getOrderList();
	}

	/**
	 * 加载今日到店订单数据
	 */
	@SuppressWarnings("unchecked")
	private void getOrderList() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_order_list);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		// The page size is fixed at 5 and isToday is always "true"; both are signed and sent.
		paramValues.put("limit", "5");
		paramValues.put("currentPage", currentPage + "");
		paramValues.put("merchantId", merchantId + "");
		paramValues.put("status", status_number + "");
		paramValues.put("isToday", "true");
		// paramValues and params hold the same eleven keys, though put in a different order; the
		// signature is over paramValues, so both maps must change together.
		sign = StringUtil.sign(paramValues, Config.app_secret);

		params.put("appKey", Config.app_key);
		params.put("method", Config.merchant_order_list);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("limit", "5");
		params.put("currentPage", currentPage + "");
		params.put("merchantId", merchantId + "");
		params.put("status", status_number + "");
		params.put("isToday", "true");
		params.put("sessionId", sessionId);
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String response = new String(responseBody);
				Log.i("dzq", response);
				Gson gson = new Gson();
				ResultCode resultCode = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				if (resultCode.getSolution() != null
						&& resultCode.getSolution().length() > 0) {
					// On code 21 the application's exit is called and the login screen opens
					// instead of a toast.
					if (resultCode.getCode().equals("21")) {// 登录过期
						myApplication.exit();
						Intent intent = new Intent(TodayOederActivity.this,
								LoginActivity.class);
						startActivity(intent);
					} else {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = resultCode.getMessage();
						handler.sendMessage(msg);
					}
				} else {
					String listJson = null;
					try {
						JSONObject jsonObject = new JSONObject(response);
						listJson = jsonObject.getString("listMerchantOrder");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// orderList2 holds only the latest page. If "listMerchantOrder" is missing or
					// null, it is an empty list and the page is empty.
					orderList2 = gson.fromJson(listJson,
							new TypeToken<List<Order>>() {
							}.getType());
					if (orderList2 == null) orderList2 = new ArrayList<Order>();
					// The new page is appended, so after pages 1 and 2 of 5 orders each, orderList
					// holds 10 in arrival order.
					orderList.addAll(orderList2);
					handler.sendEmptyMessage(0);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Ends like the no-network path, stepping back a page that load-more advanced.
				if (currentPage > 1) {
					currentPage--;
				}
				onLoad();
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		});
	}

	/**
	 * Created on the main thread, so the list and toast updates posted from the HTTP callbacks run
	 * on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				onLoad();
				onRefresh_number = true;
				mAdapter.updateListView(orderList);
				// The no-data panel follows the whole list, not the latest page.
				if (orderList.size() == 0) {
					eva_nodata.setVisibility(View.VISIBLE);
				} else {
					eva_nodata.setVisibility(View.GONE);
				}
				// An empty latest page shows the no-more-data toast and calls setState1(1) on the
				// footer, even when orderList itself is not empty.
				if (orderList2.size() == 0) {
					Toast.makeText(getApplicationContext(), "没有更多数据了！",
							Toast.LENGTH_SHORT).show();
					order_listview.getmFooterView().setState1(1);
				}
				break;
			case 1:
				// On a server error the list's spinners are stopped, a new request is allowed and a
				// page that load-more advanced is stepped back.
				onLoad();
				onRefresh_number = true;
				if (currentPage > 1) {
					currentPage--;
				}
				Toast.makeText(getApplicationContext(), (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			// Cases 2 and 3 only show a toast; whoever sends them has already reset the flag and
			// spinners.
			case 2:
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(),
						R.string.refresh_toomuch, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

}
