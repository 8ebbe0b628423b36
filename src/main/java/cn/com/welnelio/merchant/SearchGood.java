/*
 * Searches the merchant's goods by keyword. It shows a list of past keywords until a search runs,
 * then a paged list of results. Past keywords are kept in shared preferences as one string joined
 * by "<>", newest first, under a key picked by requestType (100 for goods name, 101 for goods
 * number). Pressing Done, tapping a history row, pulling to refresh or loading more calls
 * getOrderList, which posts a signed request for one page of five goods and appends them to
 * orderList, the list the adapter shows. Replies reach the UI as handler messages 0 to 3, and each
 * message first dismisses any showing loading dialog.
 */
package cn.com.welnelio.merchant;

import android.app.Activity;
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
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.activity.LoginActivity;
import cn.com.welnelio.merchant.adapter.SearchGoodAdapter;
import cn.com.welnelio.merchant.adapter.SearchHistoryAdapter;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.GoodsEntity;
import cn.com.welnelio.merchant.util.MyDialog;
import cn.com.welnelio.merchant.util.StringUtil;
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
 * Acts as its own click, editor-action and XListView refresh/load-more listener; searchMethod
 * wires these to this instance.
 */
public class SearchGood extends Activity implements View.OnClickListener,
		TextView.OnEditorActionListener, XListView.IXListViewListener{

	private RelativeLayout main_search; // 顶部搜索栏
	private ImageView search_options;// 搜索小箭头
	private EditText todayorder_search_edittext;// 搜索栏编辑框
	private TextView search_type_text;// 搜索分类
	private TextView todayorder_search_cancel;// 取消
	private ListView todayorders_search_listview_history;// 历史纪录列表
	private PopupWindow menuWindow;// 弹出菜单
	private XListView order_listview;// 商品列表
	private SearchGoodAdapter mAdapter;

	private SharedPreferences preferences;
	private MyApplication myApplication;
	private String sessionId;
	private long merchantId;
	private String sign;

	/**
	 * Rows of the history list: the stored keywords followed by one clear-history row, or just one
	 * no-record row when nothing is stored; history item clicks index into this array.
	 */
	String[] strarr;
	/**
	 * Stored keywords joined by "<>", newest first; reloaded from preferences by
	 * setHistoryListview and extended by changeHistoryListview.
	 */
	private String searchHistoryStr = "";
	private LinearLayout eva_nodata;
	private LinearLayout todayorder_search_linearLayout;
	private TextView norecord_text_to;
	/**
	 * 100 picks the goods-name history key and 101 the goods-number key; it only selects the
	 * preference key and is not sent with the request.
	 */
	private int requestType = 100;//用来区分搜索类型
	/**
	 * One-based page number sent with each request; buttonClick resets it to 1, onLoadMore
	 * advances it, and it steps back when a later page fails.
	 */
	private int currentPage = 1;
	
	/**
	 * This same list instance is handed to the adapter in onCreate, so it must be changed in place
	 * (clear, addAll) and followed by notifyDataSetChanged; assigning a new list would leave the
	 * adapter showing the old one.
	 */
	List<GoodsEntity> orderList = new ArrayList<GoodsEntity>();
	/**
	 * Holds only the page parsed from the latest reply, before it is appended to orderList.
	 */
	List<GoodsEntity> orderList2 = new ArrayList<GoodsEntity>();
	private boolean onRefresh_number = true; // 刷新
	/**
	 * Number of the latest page request; a reply to an older one (a load-more overtaken by a new
	 * search) is dropped.
	 */
	private int request = 0;
	/**
	 * Loading dialog shown before a search; the handler dismisses it on any message.
	 */
	private MyDialog builder;

	private String type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_s_good);
		
		// Sent unchanged as the type parameter of every page request.
		type = getIntent().getStringExtra("type");
		preferences = getSharedPreferences("Welnelio", MODE_PRIVATE);
		myApplication = (MyApplication) getApplication();
		myApplication.addActivity(this);
		// Both values fall back to fixed defaults when nothing was stored.
		sessionId = preferences.getString("sessionId",
				"sessionId");
		merchantId = preferences.getLong("merchantId",
				10000);
		eva_nodata = (LinearLayout) findViewById(R.id.eva_nodata);
		todayorder_search_linearLayout = (LinearLayout) findViewById(R.id.todayorder_search_linearLayout);
		norecord_text_to = (TextView) findViewById(R.id.norecord_text_to);
		// searchMethod must run first: it looks up the edit box and both lists that
		// setEdittextListening, setHistoryListview and the adapter setup below rely on.
		searchMethod();// 搜索按钮事件
		setEdittextListening();// 搜索栏文本改变监听事件
		setHistoryListview();// 设置历史记录列表
		todayorder_search_edittext.setHint("请输入商品关键字");
		
		mAdapter = new SearchGoodAdapter(SearchGood.this, orderList);
		order_listview.setAdapter(mAdapter);

	}

	/**
	 * 取出存在shared中historysearch记录，拼成数组在listview中显示出来
	 */
	public void setHistoryListview() {
		// Only 100 and 101 reload the string; any other type keeps whatever searchHistoryStr
		// already held.
		switch (requestType) {
		case 100:// goodName
			searchHistoryStr = preferences.getString(
					"searchHistoryGoodsName", "");

			break;
		case 101:// 商品号
			searchHistoryStr = preferences.getString(
					"searchHistoryGoodsNumber", "");
			
			break;
		default:
			break;
		}

		/* 如果有记录就把记录都拆成数组放进去，如果没有就显示没有搜索记录 */
		if (searchHistoryStr.length() != 0) {
			// Appending a fixed clear row means "bag<>shoes" gives the rows bag, shoes and the
			// clear row, so the clear row is always last.
			strarr = (searchHistoryStr + "<>" + "清除搜索记录").split("<>");// 拆分出记录
			SearchHistoryAdapter mAdapter = new SearchHistoryAdapter(
					SearchGood.this, strarr);
			todayorders_search_listview_history.setAdapter(mAdapter);
			// The listener reads the strarr field when a row is clicked, so it uses the rows of
			// the latest call. Tapping a keyword puts it in the box with the cursor at its end,
			// resets paging and fetches page one; the no-record row does nothing.
			todayorders_search_listview_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (strarr[position].equals("没有搜索记录")) {
					} else if (strarr[position].equals("清除搜索记录")) {
						clearHistoryListview();
						todayorder_search_edittext.setText("");
					} else {
						todayorder_search_edittext.setText(strarr[position]);
						todayorder_search_edittext.setSelection(strarr[position].length());
						if (Tools.isConnect(getApplicationContext())) {
							buttonClick();
							builder = Tools.showLoading(SearchGood.this, "加载中");
							getOrderList();
						} else {
							handler.sendEmptyMessage(2);
						}
					}
				}
			});
		} else {
			// With nothing stored, this splits the single no-record text into one row. No listener
			// is set here, so any listener from an earlier call stays.
			strarr = (searchHistoryStr + "没有搜索记录").split("<>");
			SearchHistoryAdapter mAdapter = new SearchHistoryAdapter(
					SearchGood.this, strarr);
			todayorders_search_listview_history.setAdapter(mAdapter);
		}

	}

	/**
	 * 清空历史记录
	 */
	public void clearHistoryListview() {
		// Only the stored string is emptied. searchHistoryStr and the rows on screen change when
		// setHistoryListview runs again, as it does when the text watcher sees the box become
		// empty.
		SharedPreferences preferences = getSharedPreferences("Welnelio", 0);
		SharedPreferences.Editor editor = preferences.edit();
		switch (requestType) {
		case 100:
			editor.putString("searchHistoryGoodsName", "");
			editor.commit();
			break;
		case 101:// 商品号
			editor.putString("searchHistoryGoodsNumber", "");
			editor.commit();
			break;
		default:
			break;
		}
	}

	/**
	 * 避免搜索重复值，如果没有就放进去
	 * 
	 * @param keyword
	 */
	public void changeHistoryListview(String keyword) {
		SharedPreferences preferences = getSharedPreferences("Welnelio", 0);
		SharedPreferences.Editor editor = preferences.edit();
		boolean sta = true;
		// Compares against the rows last shown, so a keyword equal to a stored one, or to the
		// clear or no-record row text, is not added.
		for (int i = 0; i < strarr.length; i++) {
			if (keyword.equals(strarr[i])) {
				sta = false;
			}
		}
		if (sta) {// 如果没有重复值就放进去
			if (searchHistoryStr.length() != 0) {
				searchHistoryStr = "<>" + searchHistoryStr;
			}
			// New keywords go first: adding "bag" to "shoes" stores "bag<>shoes".
			searchHistoryStr = keyword + searchHistoryStr;
		}
		// The string is written back even when nothing was added; the rows on screen are not
		// rebuilt here.
		switch (requestType) {
		case 100:
			editor.putString("searchHistoryGoodsName", searchHistoryStr);
			editor.commit();
			break;
		case 101:// 商品号
			editor.putString("searchHistoryGoodsNumber", searchHistoryStr);
			editor.commit();
			break;
		default:
			break;
		}
	}

	/**
	 * 搜索框
	 */
	public void searchMethod() {
		// /搜索结果
		todayorders_search_listview_history = (ListView) findViewById(R.id.todayorder_search_list_view);
		main_search = (RelativeLayout) findViewById(R.id.main_search);
		todayorder_search_edittext = (EditText) findViewById(R.id.myeditText);
		todayorder_search_cancel = (TextView) findViewById(R.id.delete);
		todayorder_search_cancel.setOnClickListener(this);
		todayorders_search_listview_history.setDivider(null);
		todayorder_search_edittext.setOnEditorActionListener(this);
		// 商品列表
		order_listview = (XListView) findViewById(R.id.order_listview);
		order_listview.setDivider(null);
		// Enables the load-more footer so scrolling to the end calls onLoadMore; pulling down
		// calls onRefresh.
		order_listview.setPullLoadEnable(true);
		order_listview.setXListViewListener(this);
		order_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(getApplicationContext(),
						MyGoodDetail.class);
				// The index is position minus one, so row positions are taken to start one before
				// the first goods entry.
				i.putExtra("goodsInfoId", orderList.get(position-1).getId()+"");
				startActivity(i);
			}
		});
	}

	/**
	 * 搜索框输入内容改变监听
	 */
	public void setEdittextListening() {
		todayorder_search_edittext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String content = todayorder_search_edittext.getText()
						.toString();
				// Only an emptied box acts: it reloads the history, shows it in place of the
				// results and hides the no-data view; typing alone never searches.
				if (content.length() == 0) {
					setHistoryListview();
					chooseListview(0);
					todayorder_search_linearLayout.setVisibility(View.VISIBLE);
					eva_nodata.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * 根据类型搜索
	 */
	public void menu_press() {

		View view = getLayoutInflater().inflate(R.layout.search_pop, null);
		view.findViewById(R.id.todayorder_ordernumber)// 商品名称
				.setOnClickListener(this);
		view.findViewById(R.id.todayorder_mobile)// 商品号
				.setOnClickListener(this);
		menuWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		menuWindow.setFocusable(true);
		// Being focusable and outside-touchable with a background drawable set lets a touch
		// outside the popup close it.
		menuWindow.setOutsideTouchable(true);
		// 刷新状态
		menuWindow.update();
		menuWindow.setBackgroundDrawable(new BitmapDrawable());
		// 在顶部显示
		int height = findViewById(R.id.main_top).getHeight()
				+ Tools.getStatusBarHeight(getApplicationContext());
		// Placed just below the top bar, with that bar's height plus the status bar height as the
		// y offset and a fixed x offset of 50.
		menuWindow.showAtLocation((View) findViewById(R.id.search_main),
				Gravity.LEFT | Gravity.TOP, 50, height);
	}

	@Override
	public void onClick(View v) {
		String content = todayorder_search_edittext.getText().toString();
		switch (v.getId()) {
		case R.id.delete:
			finish();
			break;
		case R.id.todayorder_ordernumber:
			if (menuWindow.isShowing()) {
				menuWindow.dismiss();
			}
			// Switching type clears the results and shows the history list. requestType is set
			// before changeText, so if the box held text, the watcher fired by emptying it loads
			// the new type's history.
			chooseListview(0);
			buttonClick();
			requestType = 100;
			changeText(getResources().getString(R.string.good_name), "输入商品名称");
			break;
		case R.id.todayorder_mobile:
			if (menuWindow.isShowing()) {
				menuWindow.dismiss();
			}
			chooseListview(0);
			buttonClick();
			requestType = 101;
			changeText(getResources().getString(R.string.good_code), "输入商品号");
			break;
		
		default:
			break;
		}
	}

	/**
	 * 避免重复代码，把设置搜索框内容编辑框改成一个方法
	 * 
	 * @param text
	 * @param hint
	 */
	public void changeText(String text, String hint) {
		search_type_text.setText(text);
		todayorder_search_edittext.setHint(hint);
		todayorder_search_edittext.setText("");
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the Done action searches; returning true consumes every editor action.
		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE:
			String content = todayorder_search_edittext.getText().toString();
			if (content.length() != 0) {
				if (Tools.isConnect(getApplicationContext())) {
					// 获得商品列表
					buttonClick();
					builder = Tools.showLoading(this, "加载中");
					getOrderList();
				} else {
					handler.sendEmptyMessage(2);
				}
				Tools.hideInputMethod(this);
				// The keyword is saved to history even when there is no network and no request is
				// sent.
				changeHistoryListview(content);
			} else {
				Toast.makeText(this, R.string.no_content, Toast.LENGTH_LONG)
						.show();
			}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * 0是历史列表，1是商品listview
	 * 
	 * @param num
	 */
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

	@Override
	public void onRefresh() {
		// onRefresh_number is false while a page request is pending. It is set back to true when
		// the request ends (a page, an error reply or a failure) or when there is no network.
		// Overlapping requests get the "too much" toast.
		if(onRefresh_number){
			if (Tools.isConnect(getApplicationContext())) {
				onRefresh_number = false;
				// buttonClick resets to page one and empties the list before the request, so a
				// refresh replaces the results instead of adding to them.
				buttonClick();
				getOrderList();
			} else {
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
		if(onRefresh_number){
			// The page number is advanced before the request, so getOrderList fetches the next
			// page; it goes back when the request is not sent.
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
		}else {
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * 结束加载
	 */
	private void onLoad() {
		// Stops both the refresh and load-more indicators, since this ends either kind of request,
		// and stamps the current time as the last refresh time.
		order_listview.stopRefresh();
		order_listview.stopLoadMore();
		order_listview.setRefreshTime(Tools.getHourAndMin());
	}

	/**
	 * 重置页码并清空列表
	 */
	public void buttonClick() {
		currentPage = 1;
		orderList.clear();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Created with the activity on the main thread, so messages are handled there: 0 is a loaded
	 * page, 1 an error reply carrying its text, 2 no network or a failed request, 3 a request
	 * refused because one is still pending.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(builder!= null&&builder.isShowing()){
				builder.dismiss();
			}
			switch (msg.what) {
			case 0:
				onLoad();
				System.out.println("000");
				chooseListview(1);
				onRefresh_number = true;
				mAdapter.notifyDataSetChanged();
				System.out.println("111");
				// Empty only when page one came back with no goods; an empty later page leaves the
				// earlier goods showing.
				if (orderList.size() == 0) {
					System.out.println("00111111");
					norecord_text_to
							.setText("您没有相关的商品");
					todayorder_search_linearLayout.setVisibility(View.GONE);
					eva_nodata.setVisibility(View.VISIBLE);
					Toast.makeText(getApplicationContext(), "没有更多数据了！",
							Toast.LENGTH_SHORT).show();
				} else {
					todayorder_search_linearLayout.setVisibility(View.VISIBLE);
					eva_nodata.setVisibility(View.GONE);
				}
				System.out.println("0022222");
				break;
			case 1:
				// An error reply ends the load as message 0 does.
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
				Toast.makeText(getApplicationContext(), R.string.refresh_toomuch,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	private void getOrderList() {

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		
		String goodName = todayorder_search_edittext.getText().toString();
		
		// The sign is computed from this map alone while the params below are what is sent, so
		// both must hold the same keys and values for the sign to describe the request.
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", "merchant.goods.page");
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		// Five goods per page.
		paramValues.put("limit", "5");
		paramValues.put("currentPage", currentPage+"");
		paramValues.put("merchantId", merchantId+"");
		paramValues.put("type", type);
		paramValues.put("name", todayorder_search_edittext.getText().toString());
		sign = StringUtil.sign(paramValues, Config.app_secret);

		params.put("sessionId", sessionId);
		params.put("appKey", Config.app_key);
		params.put("method", "merchant.goods.page");
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("type", type);
		params.put("limit", "5");
		params.put("currentPage", currentPage+"");
		params.put("merchantId", merchantId+"");
		params.put("name", todayorder_search_edittext.getText().toString());
		params.put("sign", sign);
		// Each call takes a new number; the callbacks compare it with request, so only the reply
		// to the newest call is applied.
		final int sent = ++request;
		client.post(Config.PATH, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						if (sent != request) {
							return;
						}
						String response = new String(responseBody);
						Log.i("SG", type+"----------" + response);
						System.out.println(type+"----------" + response);
						Gson gson = new Gson();
						ResultCode rc = gson.fromJson(response,
								new TypeToken<ResultCode>() {
								}.getType());
						// A non-empty solution marks an error reply; otherwise the body is read as
						// a page of goods.
						if(rc.getSolution() != null && rc.getSolution().length()>0){
							// Code 21 calls myApplication.exit() and opens the login screen
							// without posting a handler message.
							if (rc.getCode().equals("21")) {// 返回21就回登录界面
								myApplication.exit();
								Intent intent = new Intent(SearchGood.this,
										LoginActivity.class);
								startActivity(intent);
							}else {
								// 出错的加载更多下次重新请求同一页
								if (currentPage > 1) {
									currentPage--;
								}
								Message msg = new Message();
								msg.what = 1;
								msg.obj = rc.getMessage();
								handler.sendMessage(msg);
							}
						}else{
							String str = null;
							try {
								// If goodsInfos is missing, the caught exception leaves str null;
								// Gson then returns null, and the check below turns that into an
								// empty page.
								str = new JSONObject(response).getString("goodsInfos");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							orderList2 = gson.fromJson(str,	new TypeToken<List<GoodsEntity>>() {}.getType());
							if (orderList2 == null) orderList2 = new ArrayList<GoodsEntity>();
							if (orderList2.size() == 0) {
								Toast.makeText(getApplicationContext(), "没有更多数据了！",
										Toast.LENGTH_SHORT).show();
								// An empty page also sets the list footer to state 1; message 0 is
								// still posted to end the load.
								order_listview.getmFooterView().setState1(1);
							}
							orderList.addAll(orderList2);
							handler.sendEmptyMessage(0);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// 请求失败：同无网络时一样结束加载，加载更多前进的页码退回
						if (sent != request) {
							return;
						}
						onLoad();
						onRefresh_number = true;
						if (currentPage > 1) {
							currentPage--;
						}
						handler.sendEmptyMessage(2);
					}
				});
	}
}
