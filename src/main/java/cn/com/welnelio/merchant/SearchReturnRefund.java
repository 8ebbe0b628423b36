/*
 * Searches a merchant's refund records by goods name and keeps a local history of search terms. On
 * creation the history stored under poiStr is loaded into the upper list, newest first, and
 * choosing a term or pressing Done on the keyboard runs a search. getData posts a signed, paged
 * request and appends each returned page to myList, then sends a message to mHandler, which
 * updates the pull-to-refresh list, the no-data view and the busy flag. onRefresh restarts at page
 * 1 while onLoadMore asks for the next page, and both are refused while onRefresh_number is false.
 */
package cn.com.welnelio.merchant;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.activity.ReturnRefundDetail;
import cn.com.welnelio.merchant.adapter.RefundListAdapter;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.RefundsGoods;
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

public class SearchReturnRefund extends Activity implements
		TextView.OnEditorActionListener, XListView.IXListViewListener {
	private SharedPreferences mySharedPreferences = null;
	private ListView lv;
	/** 我的定位 */
	private TextView ml_maplocation;
	private String lng;
	private String lat;
	private TextView tvtv;
	private SearchAdapter searchAdapter;
	private TextView ets_histvshow;
	private RelativeLayout ets_rl_r1;
	private RelativeLayout ets_rl_clear;
	private SharedPreferences.Editor editor;
	/**
	 * Counts history rows loaded in onCreate; the loop stops when it reaches 7, so at most seven
	 * past searches are listed.
	 */
	private int historyCount = 0;
	private Button etsbtn_clear;// 清除搜索记录
	private Button back;// 返回
	private Button titleright;
	private TextView norecord_text_to;
	private Button todayorder_search_cancel;

	/**
	 * The merchant id and sessionId are read once from the current user in onCreate and sent with
	 * every request.
	 */
	private long merchantId;

	private String destinationLat;
	private String destinationLng;

	private LinearLayout eva_nodata;

	String sign;
	String sessionId;
	private String name;
	/** 存取关键字 */
	private String CName;
	private LinearLayout search_linear_yuyin;

	private LinearLayout search_linear_delete;
	private XListView refund_listview;
	private RefundListAdapter myAdapter;
	private static int REQUEST_CODE = 0;
	private EditText et;// 输入框搜索

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_back_pay);
		// History is kept in a private preferences file as one comma-joined string under the key
		// poiStr.
		mySharedPreferences = getSharedPreferences("myReturnRefund",
				Activity.MODE_PRIVATE);
		editor = mySharedPreferences.edit();

		et = (EditText) findViewById(R.id.myeditText);
		et.setOnEditorActionListener(this);

		sessionId = MyApplication.getInstance().getCurrentUser().getSessionId();
		merchantId = MyApplication.getInstance().getCurrentUser()
				.getMerchantId();

		// 没有数据的提示
		eva_nodata = (LinearLayout) findViewById(R.id.eva_nodata);
		norecord_text_to = (TextView) findViewById(R.id.norecord_text_to);

		poiStr = mySharedPreferences.getString("poiStr", "");
		lv = (ListView) findViewById(R.id.mylocation_lv);

		searchAdapter = new SearchAdapter(SearchReturnRefund.this, data);
		lv.setAdapter(searchAdapter);
		/** 退款列表 */
		refund_listview = (XListView) findViewById(R.id.refund_listview);
		refund_listview.setPullLoadEnable(true);
		refund_listview.setXListViewListener(this);
		refund_listview.setDivider(null);

		refund_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts one from the clicked position before indexing myList, so position 1
				// opens the first refund; the id and status go to the detail screen as strings.
				Intent i = new Intent(SearchReturnRefund.this,
						ReturnRefundDetail.class);
				// 1传过去详情的ID
				i.putExtra("refundId", "" + myList.get(position - 1).getId());
				// 2传过去详情的Status
				i.putExtra("Status",
						myList.get(position - 1).getStatus() + "");
				startActivityForResult(i, 10);
			}
		});

		myAdapter = new RefundListAdapter(SearchReturnRefund.this, myList);
		refund_listview.setAdapter(myAdapter);

		if (poiStr != "" && poiStr != null) {
			System.out.println("加载历史记录··4··");
			if (poiStr.contains(",")) {
				String[] searches = poiStr.split(",");
				// Walks the stored terms from last to first so the latest search is on top; for
				// "a,b,c" the rows are c, b, a, then the clear-history row.
				for (int i = searches.length - 1; i >= 0; i--) {
					if (historyCount != 7) {
						data.add(searches[i]);
						historyCount++;
					} else {
						break;
					}
				}
				data.add("清除搜索记录");
			} else {
				data.add(poiStr);
				data.add("清除搜索记录");
			}
			searchAdapter.notifyDataSetChanged();
			// The click listener is attached only when history exists; with none, the single
			// placeholder row does nothing when tapped.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Placeholder rows are recognised by their text suffix; tapping a stored term
					// fills the box and reruns the search from page 1 through buttonClick.
					if (!data.get(position).endsWith("没有搜索记录")) {
						if (data.get(position).endsWith("清除搜索记录")) {
							// 清空搜索记录
							deleteData();
						} else {
							CName = data.get(position);

							et.setText(CName);
							name = CName;
							buttonClick();
						}

					}

				}
			});
		} else {
			data.add("没有搜索记录");
		}
		
		findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SearchReturnRefund.this.finish();
			}
		});
	}

	/**
	 * Comma-joined history in the order terms were added, written to preferences by addData and
	 * deleteData.
	 */
	String poiStr = "";

	public void addData(String name) {
		// Appends a term only if poiStr does not already contain it; an empty name is always
		// contained, so nothing is stored for it. The first term is written without a leading
		// comma.
		if (!poiStr.contains(name)) {
			if (poiStr == null || poiStr.equals("")) {
				poiStr += name;
			} else {
				poiStr += "," + name;
			}
			editor.putString("poiStr", poiStr);
			editor.commit();
		}
	}
	
	public void deleteData() {
		// Clears both the stored string and the on-screen rows, leaving only the no-history
		// placeholder.
		poiStr = "";
		editor = mySharedPreferences.edit();
		editor.putString("poiStr", "");
		editor.commit();
		data.clear();
		data.add("没有搜索记录");
		searchAdapter.notifyDataSetChanged();
	}

	/**
	 * Rows of the history list: the stored terms plus one trailing placeholder or clear-history
	 * row.
	 */
	List<String> data = new ArrayList<String>();
	List<String> key = new ArrayList<String>();
	List<String> city = new ArrayList<String>();
	private String selectedKey = "没有数据";

	// 退款列表
	List<RefundsGoods> myList = new ArrayList<RefundsGoods>();
	/**
	 * myList holds every refund loaded so far for the current search; moreList holds only the last
	 * page received, which mHandler checks to detect the end.
	 */
	List<RefundsGoods> moreList = new ArrayList<RefundsGoods>();
	/**
	 * 1-based page index; raised before a load-more request and lowered again when that request
	 * fails or returns an error.
	 */
	private int currentPage = 1;

	/**
	 * 通过名称搜索到数据并显示
	 * 
	 * @param name
	 */

	private void getData(final String name) {
		// 总接口参数
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// 签名参数
		Map<String, String> paramValues = new HashMap<String, String>();
		// paramValues is signed and params is sent; both carry the same fields, and sign is added
		// only to params after signing.
		paramValues.put("goodsName", name);
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", "merchant.refund.refundGoodsPage");
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("merchantId", merchantId + "");
		paramValues.put("limit", 5 + "");
		paramValues.put("currentPage", "" + currentPage);

		sign = StringUtil.sign(paramValues, Config.app_secret);
		// 请求参数
		params.put("sessionId", sessionId);
		params.put("appKey", Config.app_key);
		params.put("method", "merchant.refund.refundGoodsPage");
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("goodsName", name);
		params.put("limit", "5");
		params.put("currentPage", "" + currentPage);
		params.put("merchantId", merchantId + "");

		params.put("sign", sign);
		Log.e("name", name);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Handled as no network; the page asked for is not held, so the count steps back.
				currentPage--;
				mHandler.sendEmptyMessage(2);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String response = new String(responseBody);
				Log.i("MSG", response);
				Gson gson = new Gson();
				// A reply whose solution field is non-empty is treated as an error; otherwise the
				// refund array is read from the same response text.
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());

				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					// An error reply ends the loading and shows its solution; its page is not held.
					currentPage--;
					onLoad();
					onRefresh_number = true;
					Toast.makeText(getApplicationContext(), rc.getSolution(),
							Toast.LENGTH_SHORT).show();
				} else {

					String refundsGoods = null;

					try {
						refundsGoods = new JSONObject(response)
								.getString("refundsGoods");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// If "refundsGoods" is absent or null, moreList is made an empty list and the page
					// is taken as empty.
					moreList = gson.fromJson(refundsGoods,
							new TypeToken<List<RefundsGoods>>() {
							}.getType());
					if (moreList == null) moreList = new ArrayList<RefundsGoods>();

					// Pages are appended, so load-more grows the list; buttonClick clears it first
					// for a new search.
					myList.addAll(moreList);

					mHandler.sendEmptyMessage(4);
				}
			}
		});
	}

	/**
	 * Shared busy flag for refresh and load-more. It is cleared before a request and set again
	 * when what=4 or what=2 (no network, or a failed request) arrives, or on an error reply.
	 */
	private boolean onRefresh_number = true;
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			// what values: 1 redraws the history and rebinds its clicks, 2 reports no network, 3
			// reports a request made while busy, 4 shows a received page.
			switch (msg.what) {

			case 1:

				searchAdapter.notifyDataSetChanged();

				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						getData(data.get(position));
						CName = data.get(position);
						if (!poiStr.contains(CName)) {
							if (poiStr == null || poiStr.equals("")) {
								poiStr += CName;
							} else {
								poiStr += "," + CName;
							}
							editor.putString("poiStr", poiStr);
						}
						editor.commit();
						selectedKey = key.get(position);
						System.out.println("模糊选择的地方 Name``" + selectedKey);

					}
				});

				break;
			case 2:
				onLoad();
				onRefresh_number = true;
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(),
						R.string.refresh_toomuch, Toast.LENGTH_SHORT).show();
				break;
			case 4:
				onLoad();
				onRefresh_number = true;
				// An empty myList shows the no-data view; an empty last page also sets the footer
				// with setState1(1) and toasts that there is no more data.
				if (myList.size() == 0) {
					eva_nodata.setVisibility(View.VISIBLE);
					if (moreList.size() == 0) {
						Toast.makeText(getApplicationContext(), "没有更多数据了！",
								Toast.LENGTH_SHORT).show();
						refund_listview.getmFooterView().setState1(1);
						onLoad();
						onRefresh_number = true;
					}
				}else{
					if (moreList.size() == 0) {
					Toast.makeText(getApplicationContext(), "没有更多数据了！",
							Toast.LENGTH_SHORT).show();
					refund_listview.getmFooterView().setState1(1);
					onLoad();
					onRefresh_number = true;
				}

				// Only when rows exist is the adapter notified and the no-data view hidden; for
				// example, page 3 returning 0 items keeps the 10 rows from pages 1 and 2 and sets
				// the footer state.
				myAdapter.notifyDataSetChanged();

					eva_nodata.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}

		}

	};

	/**
	 * Ends both the pull-down and pull-up animations and stamps the header with the current time;
	 * it is called on every outcome so that neither spinner keeps running.
	 */
	private void onLoad() {
		refund_listview.stopRefresh();
		refund_listview.stopLoadMore();
		refund_listview.setRefreshTime(Tools.getHourAndMin());
	}

	/**
	 * Starts a fresh search for name: it resets to page 1 and empties the list before requesting,
	 * so old rows never mix with the new result.
	 */
	public void buttonClick() {

		currentPage = 1;
		myList.clear();
		myAdapter.notifyDataSetChanged();
		getData(name);
	}

	@Override
	public void onRefresh() {
		System.out.println("刷新更多···");
		// While the busy flag is false, a second pull only shows the too-frequent toast.
		if (onRefresh_number) {
			/** 这两句是防重复点击 */
			boolean isConnect = Tools.isConnect(getApplicationContext());
			if (isConnect) {
				onRefresh_number = false;
				buttonClick();
			} else {
				onRefresh_number = true;
				mHandler.sendEmptyMessage(2);
			}
		} else {
			mHandler.sendEmptyMessage(3);
		}
	}

	@Override
	public void onLoadMore() {
		System.out.println("加载更多···");
		if (onRefresh_number) {
			/** 这两句是防重复点击 */
			currentPage++;
			boolean isConnect = Tools.isConnect(getApplicationContext());
			if (isConnect) {
				onRefresh_number = false;
				getData(name);
			} else {
				currentPage--;
				onRefresh_number = true;
				mHandler.sendEmptyMessage(2);
			}

		} else {
			mHandler.sendEmptyMessage(3);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// name is refreshed from the box on every editor action, even ones that are not Done.
		name = et.getText().toString();
		System.out.println(" content111" + name);
		if (actionId == EditorInfo.IME_ACTION_DONE) {

			System.out.println(" content221" + name);

		}
		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE:
			// 当用户点击完成之后要进行的工作

			name = et.getText().toString();
			System.out.println(" content" + name);
			// The term is saved to history before searching, even when offline.
			addData(name);
			myList.clear();
			myAdapter.notifyDataSetChanged();
			currentPage = 1;
			lv.setVisibility(View.GONE);
			refund_listview.setVisibility(View.VISIBLE);
			
			// An empty box sends no request and only shows the no-content toast.
			if (name.length() != 0) {
				boolean isConnect = Tools.isConnect(getApplicationContext());
				if (isConnect) {
					getData(name);

				} else {
					mHandler.sendEmptyMessage(2);
				}
				Tools.hideInputMethod(SearchReturnRefund.this);

			} else {

				Toast.makeText(SearchReturnRefund.this, R.string.no_content, Toast.LENGTH_LONG)
						.show();
			}
			// Returning true consumes Done; other actions return false so the system handles them.
			return true;

		default:
			break;
		}

		return false;
	}


}
