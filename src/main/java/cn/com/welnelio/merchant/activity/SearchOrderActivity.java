/*
 * Searches the merchant's orders by mobile number or merchant order id, showing a saved search
 * history until a query runs. A search starts from the keyboard's done action or a tapped history
 * entry: buttonClick resets the page and list, getOrderList posts a signed request, and the
 * response handler appends the page to orderList and sends message 0, which swaps the history list
 * for the results. Pull-to-refresh and load-more share the onRefresh_number flag, which is cleared
 * while one of them waits and set again by handler messages 0 and 1 or by a failed request.
 * History is stored in SharedPreferences as a "<>"-joined string under a key chosen by
 * requestType.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.adapter.SearchHistoryAdapter;
import cn.com.welnelio.merchant.adapter.TodayOrderAdapter;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.Order;
import cn.com.welnelio.merchant.util.MyDialog;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.Tools;
import cn.com.welnelio.merchant.util.XListView;
import cn.com.welnelio.merchant.util.XListView.IXListViewListener;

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
 * 搜索订单
 */
public class SearchOrderActivity extends BaseActivity implements
		OnClickListener, OnEditorActionListener, IXListViewListener {
	private EditText todayorder_search_edittext;// 搜索编辑框
	private Button todayorder_search_cancel;// 搜索取消按钮
	private TextView search_type_text;// 顶部搜索选项
	private ImageView search_options;// 搜索选项
	private RelativeLayout main_search;// 最大的view
	private ListView todayorders_search_listview_history;// 搜索的历史记录
	private PopupWindow menuWindow;// PopupWindow
	private String searchHistoryStr = "";// 搜索记录 以“<>”分割
	private TodayOrderAdapter mAdapter;// 加载listview的adapter
	/**
	 * Chooses both the request field (mobile or merchantOrderId) and the preference key that holds
	 * the history; only the popup menu items change it.
	 */
	private int requestType = 100;// 查询种类 100手机号查询, 101商户订单号查询
	private String sessionId;
	private long merchantId;
	private SharedPreferences preferences;
	private String sign;
	private int currentPage = 1;// 请求第几页
	List<Order> orderList = new ArrayList<Order>();// 订单列表
	/**
	 * Holds only the most recently received page; the handler uses its size to decide whether more
	 * pages exist.
	 */
	List<Order> orderList2 = new ArrayList<Order>();
	private XListView order_listview;
	private LinearLayout eva_nodata;// 如果没有数据显示数据为空
	private TextView norecord_text_to;
	private boolean onRefresh_number = true;// 是否发送请求
	private MyDialog builder;// 加载框
	/**
	 * The array shown in the history list, including the trailing clear or placeholder label;
	 * changeHistoryListview also checks it for duplicates.
	 */
	String[] strarr;// 搜索记录集合
	private MyApplication myApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_todayorder);
		preferences = getSharedPreferences("Welnelio", MODE_PRIVATE);
		myApplication = (MyApplication) getApplication();
		myApplication.addActivity(this);
		sessionId = preferences.getString("sessionId", "sessionId");
		merchantId = preferences.getLong("merchantId", 10000L);
		// The order matters: searchMethod binds the views that the watcher, the history list and
		// the adapter below all use.
		searchMethod();
		setEdittextListening();
		setHistoryListview();
		mAdapter = new TodayOrderAdapter(this, orderList);
		order_listview.setAdapter(mAdapter);
		eva_nodata = (LinearLayout) findViewById(R.id.eva_nodata);
		norecord_text_to = (TextView) findViewById(R.id.norecord_text_to);
	}

	/** 搜索记录赋值 */
	public void setHistoryListview() {
		switch (requestType) {
		case 100:
			searchHistoryStr = preferences.getString(
					"searchHistoryMerchantOrderId", "");
			break;
		case 101:
			searchHistoryStr = preferences.getString("searchHistoryMobile", "");
			break;
		default:
			break;
		}
		if (searchHistoryStr.length() != 0) {
			// For a stored "A1<>B2" the split gives ["A1", "B2", clear label], so the clear entry
			// is always the last row.
			strarr = (searchHistoryStr + "<>" + "清除搜索记录").split("<>");
			SearchHistoryAdapter mAdapter = new SearchHistoryAdapter(this,
					strarr);
			todayorders_search_listview_history.setAdapter(mAdapter);
			todayorders_search_listview_history
					.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Tapping the placeholder row does nothing.
							if (strarr[position].equals("没有搜索记录"))
								return;
							else if (strarr[position].equals("清除搜索记录")) {
								// Only the stored string is erased; emptying the field then
								// triggers the text watcher, which rebuilds the history list from
								// the now-empty preference.
								clearHistoryListview();
								todayorder_search_edittext.setText("");
							} else {
								todayorder_search_edittext
										.setText(strarr[position]);
								todayorder_search_edittext.setSelection(strarr[position]
										.length());
								// Runs the same search as the done key, but the tapped entry is
								// not saved to history again.
								if (Tools.isConnect(getApplicationContext())) {
									buttonClick();
									builder = Tools.showLoading(SearchOrderActivity.this, "加载中");
									getOrderList();
								} else {
									handler.sendEmptyMessage(2);
								}
							}
						}
					});
		} else {
			// With no "<>" in the text, the split yields a one-element array holding only the
			// placeholder label.
			strarr = (searchHistoryStr + "没有搜索记录").split("<>");

			SearchHistoryAdapter mAdapter = new SearchHistoryAdapter(this,
					strarr);
			todayorders_search_listview_history.setAdapter(mAdapter);
		}
	}

	/** 清除搜索历史记录 */
	public void clearHistoryListview() {
		SharedPreferences preferences = getSharedPreferences("Welnelio", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		switch (requestType) {
		case 100:
			editor.putString("searchHistoryMerchantOrderId", "");
			editor.commit();
			break;
		case 101:
			editor.putString("searchHistoryMobile", "");
			editor.commit();
			break;
		default:
			break;
		}
	}

	/** 修改搜索记录，已存在的记录不重复添加 */
	public void changeHistoryListview(String history) {
		SharedPreferences preferences = getSharedPreferences("Welnelio", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		boolean isNew = true;
		// Duplicates are compared against the displayed array, not the stored string.
		for (int i = 0; i < strarr.length; i++) {
			if (history.equals(strarr[i])) {
				isNew = false;
			}
		}

		if (isNew) {
			if (searchHistoryStr.length() != 0)
				searchHistoryStr = "<>" + searchHistoryStr;
			// New entries go in front, so "B" added to "A" gives "B<>A"; an existing entry leaves
			// the string unchanged, but it is still written back.
			searchHistoryStr = history + searchHistoryStr;
		}
		switch (requestType) {
		case 100:
			editor.putString("searchHistoryMerchantOrderId", searchHistoryStr);
			editor.commit();
			break;
		case 101:
			editor.putString("searchHistoryMobile", searchHistoryStr);
			editor.commit();
			break;
		default:
			break;
		}

	}

	/** searchMethod */
	public void searchMethod() {
		todayorders_search_listview_history = (ListView) findViewById(R.id.todayorder_search_list_view);
		main_search = (RelativeLayout) findViewById(R.id.main_search);
		todayorder_search_edittext = (EditText) findViewById(R.id.todayorder_search_edittext);
		todayorder_search_cancel = (Button) findViewById(R.id.todayorder_search_cancel);
		todayorder_search_cancel.setOnClickListener(this);
		search_options = (ImageView) findViewById(R.id.search_options);
		search_options.setOnClickListener(this);
		search_type_text = (TextView) findViewById(R.id.search_type);
		search_type_text.setOnClickListener(this);
		todayorders_search_listview_history.setDivider(null);
		todayorder_search_edittext.setOnEditorActionListener(this);// 编辑框键盘回车事件
		order_listview = (XListView) findViewById(R.id.order_listview);// 订单列表
		order_listview.setDivider(null);
		order_listview.setPullLoadEnable(true);
		order_listview.setXListViewListener(this);
		order_listview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						TodayOederDetailsActivity.class);
				intent.putExtra("merchantOrderId",
						orderList.get(position - 1).getMerchantOrderId());
				startActivityForResult(intent, 0);
			}
		});
	}

	/** 设置搜索监听事件 编辑框等于空时需要取消listview并显示搜索历史记录 */
	public void setEdittextListening() {
		todayorder_search_edittext.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String content = todayorder_search_edittext.getText()
						.toString();
				// Only an emptied field reacts; typing never triggers a search, it only hides
				// results once the text is cleared.
				if (content.length() == 0) {
					setHistoryListview();
					chooseListview(0);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/** 选择按钮事件 */
	public void menu_press() {
		View view = getLayoutInflater().inflate(R.layout.search_options, null);
		view.findViewById(R.id.todayorder_ordernumber).setOnClickListener(this);
		view.findViewById(R.id.todayorder_mobile).setOnClickListener(this);
		menuWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		menuWindow.setFocusable(true);
		menuWindow.setOutsideTouchable(true);
		menuWindow.update();
		menuWindow.setBackgroundDrawable(new BitmapDrawable());
		// The vertical offset is the title bar height plus the status bar height, which puts the
		// popup just under the title bar, 60 px from the left.
		int height = findViewById(R.id.main_top).getHeight()
				+ Tools.getStatusBarHeight(getApplicationContext());
		menuWindow.showAtLocation((View) findViewById(R.id.search_main), Gravity.LEFT
				| Gravity.TOP, 60, height);
	}

	/** 点击事件 */
	public void onClick(View v) {
		String content = todayorder_search_edittext.getText().toString();
		switch (v.getId()) {
		case R.id.todayorder_search_cancel:
			finish();
			break;
		case R.id.search_type:
			menu_press();
			break;
		case R.id.search_options:
			menu_press();
			break;
		case R.id.todayorder_ordernumber:
			if (menuWindow.isShowing())
				menuWindow.dismiss();
			chooseListview(0);
			buttonClick();
			// requestType is set before changeText so that clearing the field makes the watcher
			// reload the history for the new type.
			requestType = 101;
			changeText(
					getResources().getString(R.string.todayorder_ordernumber),
					getResources()
							.getString(R.string.todayorder_ordernumber_hint));
			break;
		case R.id.todayorder_mobile:
			if (menuWindow.isShowing())
				menuWindow.dismiss();
			chooseListview(0);
			buttonClick();
			requestType = 100;
			changeText(getResources().getString(R.string.todayorder_mobile),
					getResources().getString(R.string.todayorder_mobile_hint));
			break;
		default:
			break;
		}
	}

	/** 转换模式 */
	public void changeText(String text, String hint) {
		search_type_text.setText(text);
		todayorder_search_edittext.setHint(hint);
		todayorder_search_edittext.setText("");
	}

	/**
	 * Always returns true, consuming every editor action; only IME_ACTION_DONE starts a search.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE: // 回车结果码
			String content = todayorder_search_edittext.getText().toString();
			if (content.length() == 0) {
				Toast.makeText(this, R.string.no_content, Toast.LENGTH_LONG).show();
			} else {
				if (Tools.isConnect(getApplicationContext())) {
					buttonClick();
					builder = Tools.showLoading(this, "加载中");
					getOrderList();
				} else {
					handler.sendEmptyMessage(2);
				}
				Tools.hideInputMethod(this);
				// The query is saved to history even when there is no connection.
				changeHistoryListview(content);
			}
			break;
		default:
			break;
		}
		return true;
	}

	public void chooseListview(int num) {
		switch (num) {
		case 0:
			todayorders_search_listview_history.setVisibility(View.VISIBLE);
			order_listview.setVisibility(View.GONE);
			break;
		case 1:
			todayorders_search_listview_history.setVisibility(View.GONE);
			order_listview.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/** 刷新 */
	@Override
	public void onRefresh() {
		// A second refresh while a request is pending only shows the "too often" toast (message 3)
		// and sends nothing.
		if (onRefresh_number) {
			if (Tools.isConnect(getApplicationContext())) {
				onRefresh_number = false;
				buttonClick();
				getOrderList();
			} else {
				onLoad();
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		} else {
			handler.sendEmptyMessage(3);
		}
	}

	/** 加载更多 */
	@Override
	public void onLoadMore() {
		if (onRefresh_number) {
			// The page is advanced before the connectivity check and stepped back when offline,
			// so the next load asks for the same page.
			currentPage += 1;
			if (Tools.isConnect(getApplicationContext())) {
				onRefresh_number = false;
				getOrderList();
			} else {
				currentPage -= 1;
				onLoad();
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		} else {
			handler.sendEmptyMessage(3);
		}
	}

	/** 停止刷新和加载更多 */
	private void onLoad() {
		order_listview.stopRefresh();
		order_listview.stopLoadMore();
		order_listview.setRefreshTime(Tools.getHourAndMin());
	}

	/** 重置页码并清空订单列表 */
	public void buttonClick() {
		// Must precede getOrderList for a new search, or results would be appended to the previous
		// list starting at a later page.
		currentPage = 1;
		orderList.clear();
		mAdapter.notifyDataSetChanged();
	}

	/** 发送请求查询 */
	private void getOrderList() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The query is read from the field at send time, so load-more pages use whatever the field
		// holds then.
		String content = todayorder_search_edittext.getText().toString();
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_order_list_search);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		// The page size of 5 must match the size check in the handler's case 0.
		paramValues.put("limit", "5");
		paramValues.put("currentPage", currentPage + "");
		paramValues.put("merchantId", merchantId + "");
		paramValues.put("requestType", requestType + "");// 100手机号查询
		if (requestType == 100) {
			paramValues.put("mobile", content);
		} else {
			paramValues.put("merchantOrderId", content);// 101商户订单id
		}
		// The signature covers exactly the values posted below, excluding sign itself, so the two
		// parameter sets must change together.
		sign = StringUtil.sign(paramValues, Config.app_secret);
		params.put("sessionId", sessionId);
		params.put("appKey", Config.app_key);
		params.put("method", Config.merchant_order_list_search);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("limit", "5");
		params.put("currentPage", currentPage + "");
		params.put("merchantId", merchantId + "");
		params.put("requestType", requestType + "");// 100手机号查询
		if (requestType == 100) {
			params.put("mobile", content);
		} else {
			params.put("merchantOrderId", content);// 101商户订单id
		}
		params.put("sign", sign);

		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String response = new String(responseBody);
				Log.i("dzq", response);
				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				// An empty or null solution is treated as success.
				if (rc.getSolution() == null || rc.getSolution().length() <= 0) {
					String listJson = null;
					try {
						JSONObject object = new JSONObject(response);
						// If the field is missing or null, orderList2 is made empty below.
						listJson = object.getString("listMerchantOrder");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					orderList2 = gson.fromJson(listJson,
							new TypeToken<List<Order>>() {
							}.getType());
					if (orderList2 == null) orderList2 = new ArrayList<Order>();
					orderList.addAll(orderList2);
					// The UI update for success goes through handler message 0 rather than being
					// done here.
					handler.sendEmptyMessage(0);
				} else {
					// Code "21" closes every activity tracked by the application and opens the
					// login screen.
					if (rc.getCode().equals("21")) {
						myApplication.exit();
						Intent intent = new Intent(SearchOrderActivity.this,
								LoginActivity.class);
						startActivity(intent);
					} else {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = rc.getMessage();
						handler.sendMessage(msg);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// 请求失败时关闭加载框并允许再次请求
				if (builder != null && builder.isShowing())
					builder.dismiss();
				// Steps the page back so the next load-more asks for the failed page again; page 1
				// is never reduced.
				if (currentPage > 1)
					currentPage -= 1;
				onLoad();
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		});
	}

	/** handler */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message first dismisses the loading dialog if it is showing.
			if (builder != null && builder.isShowing())
				builder.dismiss();
			switch (msg.what) {
			case 0:
				onLoad();
				chooseListview(1);
				onRefresh_number = true;
				mAdapter.updateListView(orderList);
				if (orderList.size() == 0) {
					eva_nodata.setVisibility(View.VISIBLE);
				} else {
					eva_nodata.setVisibility(View.GONE);
				}
				// A page of 3 orders is under 5, so the "no more data" toast shows and the footer
				// is set to state 1; a page of exactly 5 shows nothing, and the next load may
				// return none.
				if (orderList2.size() < 5) {
					Toast.makeText(getApplicationContext(), "没有更多数据了！", Toast.LENGTH_SHORT)
							.show();
					order_listview.getmFooterView().setState1(1);
				}
				break;
			case 1:
				onLoad();
				onRefresh_number = true;
				// An error response steps the page back, just as a network failure does.
				if (currentPage > 1)
					currentPage -= 1;
				Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(),
						R.string.refresh_toomuch, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

}
