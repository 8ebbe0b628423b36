/*
 * Shows the merchant's orders with status 102 in a pull-to-refresh list, loading them five at a
 * time from the signed order-list API. onCreate loads page 1. onRefresh goes through buttonClick
 * to restart at page 1, and onLoadMore asks for the next page. Both paths call getOrderList, whose
 * async callbacks append to orderList and post a message to the handler, which updates the list
 * and shows toasts. onRefresh_number is the in-flight flag: it is cleared before a refresh or
 * load-more request, and set again by handler cases 0 and 1 and by onFailure. Tapping a row opens
 * the order detail screen for a result.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Context;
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

/**
 * @Description 待发货
 */
public class WaitForSendGoodsActivity extends BaseActivity implements View.OnClickListener,XListView.IXListViewListener{

	private XListView order_listview;//订单列表
	private String sessionId,sign;//用于接口参数
	private SharedPreferences preferences;
	private long merchantId;
	private TodayOrderAdapter mAdapter;
	private ArrayList<Order> items = new ArrayList<Order>();
	/**
	 * currentPage is the 1-based page sent to the API. index is the orderList slot of the last
	 * tapped row, and stays -1 until a tap. status_number is sent as the status filter.
	 */
	private int currentPage = 1,index=-1,status_number=102;
	private MyDialog builder;
	/**
	 * orderList holds every page loaded since the last refresh and backs row clicks; orderList2
	 * holds only the latest page, and an empty one means there is no more data.
	 */
	List<Order> orderList = new ArrayList<Order>();
	
	List<Order> orderList2 = new ArrayList<Order>();
	private LinearLayout eva_nodata;
	private TextView norecord_text_to;
	/**
	 * True when no refresh or load-more request is running; a pull while it is false only shows
	 * the "too many refreshes" toast (message 3).
	 */
	private boolean onRefresh_number = true;

	private ImageView search,titleback_image_back;
	private MyApplication myApplication;
	/**
	 * Runs on the main thread. Any message first closes the loading dialog. Message 0 means a page
	 * arrived, 1 a server error with its text in obj, 2 no network or a failed request, and 3 a
	 * request already running.
	 */
	private Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
			if (null != builder && builder.isShowing()) {
				builder.dismiss();
			}
			
			switch(msg.what){
			
			case 0:
				onLoad();
				onRefresh_number = true;
				mAdapter.updateListView(orderList);
				if(orderList2.size() == 0 ) {
					Toast.makeText(getApplicationContext(), "没有更多数据了！", Toast.LENGTH_SHORT).show();
					order_listview.getmFooterView().setState1(1);
				}
				break;
			case 1:
				onLoad();
				onRefresh_number = true;
				// A page the server rejected is stepped back, so the next load-more asks for it
				// again. For example, if page 3 fails, currentPage goes back to 2 and the next
				// pull requests 3 once more.
				if(currentPage > 1) {
					currentPage --;
				}
				Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;	
			case 2:
				Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(), R.string.refresh_toomuch, Toast.LENGTH_SHORT).show();
				break;
			default:break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wait_for_send_doods);
		myApplication=(MyApplication) getApplication();
		myApplication.addActivity(this);
		preferences = getSharedPreferences("Welnelio",Context.MODE_PRIVATE);
		// If nothing was saved, the literal "sessionId" and merchant 10000 are used as the request
		// values.
		sessionId = preferences.getString("sessionId", "sessionId");
		merchantId = preferences.getLong("merchantId", 10000);
		initView();
		eva_nodata=(LinearLayout) findViewById(R.id.eva_nodata);
		norecord_text_to=(TextView) findViewById(R.id.norecord_text_to);
		mAdapter = new TodayOrderAdapter(this, items);
		order_listview.setAdapter(mAdapter);
		// The loading dialog from the first load is closed by the handler, whichever message
		// arrives.
		if(Tools.isConnect(getApplicationContext())) {
			builder = Tools.showLoading(this, "加载中");
			getOrderList();
		}else {
			handler.sendEmptyMessage(2);
		}
		
	}

	private void initView() {
		new TitleMenuUtil(this, "待发货").show();
		search=(ImageView) findViewById(R.id.search);
		search.setVisibility(View.VISIBLE);
		order_listview = (XListView) findViewById(R.id.order_listview);
		order_listview.setDivider(null);
		order_listview.setPullLoadEnable(true);
		order_listview.setXListViewListener(this);
		search.setOnClickListener(this);
		order_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The list's positions run one ahead of orderList, so position 1 is
				// orderList.get(0); index keeps the slot so a returned result can remove that row.
				index=position-1;
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), TodayOederDetailsActivity.class);
				intent.putExtra("merchantOrderId",orderList.get(position-1).getMerchantOrderId());
				startActivityForResult(intent, 0);
			}
			
		});
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on resultCode, not requestCode. -11 drops the order that was opened, found
		// through index, and -12 closes this screen as well.
		switch(resultCode){
		case -11:
			orderList.remove(index);
			mAdapter.updateListView(orderList);
			break;
		case -12:
			finish();
			break;
		default:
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
		case R.id.search: {
			myApplication.setOrderList(items);
			Intent intent = new Intent(this, SearchOrderActivity.class);
			startActivity(intent);
		}
		break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		if(onRefresh_number) {
			if(Tools.isConnect(getApplicationContext())) {
				onRefresh_number = false;
				buttonClick();
			}else {
				onLoad();
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		}else {
			handler.sendEmptyMessage(3);
		}
	}

	@Override
	public void onLoadMore() {
		if(onRefresh_number) {
			// The page is advanced before the network check and stepped back when offline, so the
			// next try asks for the same page.
			currentPage ++;
			if(Tools.isConnect(getApplicationContext())) {
				onRefresh_number = false;
				getOrderList();
			}else {
				currentPage --;
				onLoad();
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		}else {
			handler.sendEmptyMessage(3);
		}
	}
	private void onLoad( ){
		order_listview.stopRefresh();
		order_listview.stopLoadMore();
		order_listview.setRefreshTime(Tools.getHourAndMin());
	}
	
	/**
	 * Clears the accumulated orders and returns to page 1 before fetching, so a refresh replaces
	 * the list instead of appending to it.
	 */
	public void buttonClick(){
		currentPage = 1;
		orderList.clear();
		mAdapter.notifyDataSetChanged();
		getOrderList();
	}
	/**
	 * The same parameters are built twice: once in a map that StringUtil.sign turns into the
	 * signature, then into the request with "sign" added. Any parameter added to one must also be
	 * added to the other.
	 */
	private void getOrderList(){

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_order_list);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		// Five orders per page.
		paramValues.put("limit", "5");
		paramValues.put("currentPage", currentPage+"");
		paramValues.put("merchantId", merchantId+"");
		paramValues.put("status",status_number+"");
		paramValues.put("isToday","false");
		
		sign = StringUtil.sign(paramValues, Config.app_secret);
		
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
		client.post(Config.PATH, params,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
               String response = new String(responseBody);
                Log.i("dzq", response);
				Gson gson = new Gson();
				@SuppressWarnings("unchecked")
				ResultCode rc = gson.fromJson(response, new TypeToken<ResultCode>() {}.getType());
				// A non-empty solution marks an error reply. Code "21" calls myApplication.exit()
				// and opens the login screen; any other error goes to the handler as message 1
				// carrying the server's message.
				if (null != rc.getSolution()
						&& rc.getSolution().length() > 0) {
					if (rc.getCode().equals("21")) {
						myApplication.exit();
						Intent intent = new Intent(WaitForSendGoodsActivity.this,
								LoginActivity.class);
						startActivity(intent);
					} else {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = rc.getMessage();
						handler.sendMessage(msg);
					}
				} else {
				String str = null;
				try {
					// If parsing throws, str stays null and the page is treated as empty below.
					str = new JSONObject(response).getString("listMerchantOrder");
				} catch (JSONException e) {
					e.printStackTrace();
				}
					// If "listMerchantOrder" is absent or null, the page is an empty list.
					orderList2 = gson.fromJson(str, new TypeToken<List<Order>>() {}.getType());
					if (orderList2 == null) orderList2 = new ArrayList<Order>();
					orderList.addAll(orderList2);
					// The empty-state view follows the combined list, so it shows only when no
					// page so far held any order.
					if (orderList.size() == 0) {
						eva_nodata.setVisibility(View.VISIBLE);
					} else {
						eva_nodata.setVisibility(View.GONE);
					}
					handler.sendEmptyMessage(0);
				}

			}

			// A failed request ends like the no-network path: a page that load-more advanced is
			// stepped back, the list stops, a new request is allowed and message 2 tells the user.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if(currentPage > 1) {
					currentPage --;
				}
				onLoad();
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		});
		
	}

}
