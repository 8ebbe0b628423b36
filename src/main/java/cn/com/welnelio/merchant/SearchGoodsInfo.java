/*
 * Lets a merchant search their own goods by name, keeping past search terms and showing paged
 * results. Past terms live in the private preferences file "mySearchGood" under "poiStr" as one
 * comma-joined string, and are listed newest first in lv. Submitting a term hides that list, shows
 * refund_listview, and posts a signed "merchant.goods.page" request; each reply appends up to
 * limit rows to myList. Paging state is shared by every entry point: currentPage, name, the
 * onRefresh_number busy flag and the request counter. The Handler carries toasts, redraws and
 * loader stops between the callbacks and the list.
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

import cn.com.welnelio.merchant.adapter.SearchGoodAdapter;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.GoodsEntity;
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

public class SearchGoodsInfo extends Activity implements TextView.OnEditorActionListener, XListView.IXListViewListener {
	private EditText et;
	private ListView lv;
	private TextView ets_histvshow;
	private TextView tvtv;
	private Button back;
	private TextView ml_maplocation;
	private RelativeLayout ets_rl_r1;
	private RelativeLayout ets_rl_clear;
	private Button etsbtn_clear;
	private LinearLayout search_linear_delete;
	private LinearLayout search_linear_yuyin;
	/**
	 * Adapter over data, the history rows shown in lv.
	 */
	private SearchAdapter searchAdapter;
	/**
	 * Adapter over myList, the accumulated result rows shown in refund_listview.
	 */
	private SearchGoodAdapter myAdapter;
	private String name = "";
	private SharedPreferences mySharedPreferences = null;

	/**
	 * Counts history rows added while loading; it stops the load at 7 and is not reset afterwards.
	 */
	private int historyCount = 0;
	/**
	 * Page size sent with every request, as a string.
	 */
	private String limit = "5";
	private XListView refund_listview;
	private SharedPreferences.Editor editor;
	private String CName;
	String poiStr = "";
	/**
	 * History rows for lv; after loading it ends with either the clear-history entry or the single
	 * no-history entry.
	 */
	List<String> data = new ArrayList<String>();
	List<String> key = new ArrayList<String>();
	List<String> city = new ArrayList<String>();
	private String selectedPlace = "没有数据";
	List<GoodsEntity> myList = new ArrayList<GoodsEntity>();
	List<GoodsEntity> moreList = new ArrayList<GoodsEntity>();
	String sessionId;
	String sign;
	private long merchantId;
	private String type = "0000";
	private int currentPage = 1;
	/**
	 * Busy flag: false while a refresh or load-more request is outstanding. It is set true again
	 * by message 4, by an empty page, or when no connection is found.
	 */
	private boolean onRefresh_number = true;
	/**
	 * Number of the latest page request; a reply to an older one (overtaken by a new search) is
	 * dropped.
	 */
	private int request = 0;
	private String lat;
	private String lng;
	private String destinationLat;
	private String destinationLng;
	private static int REQUEST_CODE = 0;

	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				searchAdapter.notifyDataSetChanged();
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						getData(data.get(arg2));
						CName = data.get(arg2);

						if (!(poiStr.contains(CName))) {
							if (poiStr != null && !poiStr.equals("")) {
								poiStr += "," + CName;
							} else {
								poiStr += CName;
							}
							editor.putString("poiStr", poiStr);
						}
						editor.commit();
						selectedPlace = key.get(arg2);
						System.out.println("模糊选择的地方 Name``" + selectedPlace);
					}
				});

				break;
			case 2:
				// Message 2: stops the loaders and shows the no-connection toast.
				onLoad();
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// Message 3: a refresh or load-more was asked for while a request was still
				// outstanding.
				Toast.makeText(getApplicationContext(),
						R.string.refresh_toomuch, Toast.LENGTH_SHORT).show();
				break;
			case 4:
				// Message 4: ends a request by stopping the loaders, clearing the busy flag and
				// redrawing the results.
				onLoad();
				onRefresh_number = true;
				myAdapter.notifyDataSetChanged();

				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_search_back_pay);

		mySharedPreferences = this.getSharedPreferences("mySearchGood",
				Activity.MODE_PRIVATE);
		editor = mySharedPreferences.edit();
		et = (EditText) findViewById(R.id.myeditText);

		et.setOnEditorActionListener(this);
		sessionId = MyApplication.getInstance().getCurrentUser().getSessionId();
		merchantId = MyApplication.getInstance().getCurrentUser()
						.getMerchantId();

		// 加载默认历史记录
		poiStr = mySharedPreferences.getString("poiStr", "");
		lv = (ListView) findViewById(R.id.mylocation_lv);
		searchAdapter = new SearchAdapter(this, data);
		lv.setAdapter(searchAdapter);
		
		refund_listview = (XListView) findViewById(R.id.refund_listview);
		refund_listview.setPullLoadEnable(true);
		refund_listview.setXListViewListener(this);
		refund_listview.setDivider(null);

		refund_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(SearchGoodsInfo.this, MyGoodDetail.class);
				// Item positions here are one ahead of myList indexes, so row 1 opens
				// myList.get(0).
				i.putExtra("goodsInfoId", myList.get(position - 1).getId() + "");
				startActivityForResult(i, 10);
			}

		});
		myAdapter = new SearchGoodAdapter(getApplication(), myList);
		
		refund_listview.setAdapter(myAdapter);
		
		if (poiStr != null && !poiStr.equals("")) {
			System.out.println("加载历史记录··4··");
			if (poiStr.contains(",")) {
				String[] searches = poiStr.split(",");
				// Walks from the end because new terms are appended last; "a,b,c" yields rows c,
				// b, a and then the clear-history entry.
				for (int i = searches.length - 1; i >= 0; i--) {
					if (historyCount != 7) {
						data.add(searches[i]);
						historyCount++;
					}else{
						break;
					}
				}
				data.add("清除搜索记录");// 清空历史记录标题

			} else {
				data.add(poiStr);
				data.add("清除搜索记录");// 清空历史记录标题
			}
			searchAdapter.notifyDataSetChanged();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// The no-history and clear-history rows are sentinels, not search terms, so
					// they are checked before treating a row as a term.
					if (!data.get(arg2).endsWith("没有搜索记录")) {
						if (data.get(arg2).endsWith("清除搜索记录")) {

							deleteData();
						} else {
							CName = data.get(arg2);
							et.setText(CName);
							// a new search of that term, from page 1
							name = CName;
							buttonClick();
						}
					}
				}
			});

		} else {
			data.add("没有搜索记录");
		}
		ml_maplocation = (TextView) findViewById(R.id.delete);
		ml_maplocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same search start as the Done key in onEditorAction, except that an empty term
				// here shows no toast.
				name = et.getText().toString();
				System.out.println(" content" + name);
				addData(name);
				myList.clear();
				myAdapter.notifyDataSetChanged();
				currentPage = 1;
				lv.setVisibility(View.GONE);
				refund_listview.setVisibility(View.VISIBLE);
				if (name.length() != 0) {
					if (Tools.isConnect(getApplicationContext())) {
						getData(name);
					} else {
						mHandler.sendEmptyMessage(2);
					}
					Tools.hideInputMethod(SearchGoodsInfo.this);
				}
			}
		});
	}

	/**
	 * 当选择地点进行搜索，将数据添加到历史记录中；
	 * 
	 * @param name
	 */
	public void addData(String name) {
		// The check is a substring test on the whole joined string, so a term already contained in
		// a stored one (say "app" after "apple") is not added. An empty term is never added
		// either, because String.contains("") is true.
		if (!(poiStr.contains(name))) {
			if (poiStr != null && !poiStr.equals("")) {
				poiStr += "," + name;
			} else {
				poiStr += name;
			}
			editor.putString("poiStr", poiStr);
			editor.commit();

		}

	}

	/**
	 * 清楚历史记录，同时更新数据；
	 */
	public void deleteData() {
		// A fresh editor is taken, and the list is reduced to the single no-history row shown for
		// an empty history.
		editor = mySharedPreferences.edit();
		editor.putString("poiStr", "");
		editor.commit();
		data.clear();
		data.add("没有搜索记录");
		searchAdapter.notifyDataSetChanged();

	}

	/**
	 * Posts one page request for name, using currentPage and limit as they stand when called.
	 * Callers set the page first: 1 for a new search, one more than before for load-more.
	 */
	private void getData(String name) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The signature is computed over these pairs, which match the posted params key for key,
		// without the sign itself.
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", "merchant.goods.page");
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("merchantId", merchantId + "");
		paramValues.put("currentPage", currentPage + "");
		paramValues.put("limit", limit);
		paramValues.put("name", name);
		sign = StringUtil.sign(paramValues, Config.app_secret);

		params.put("appKey", Config.app_key);
		params.put("method", "merchant.goods.page");
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("sessionId", sessionId);
		params.put("sign", sign);
		params.put("merchantId", merchantId + "");
		params.put("currentPage", currentPage + "");
		params.put("limit", limit);
		// The search term, matched against goods names and numbers.
		params.put("name", name);

		// Each call takes a new number; the callbacks act only if no later call has been made
		// since.
		final int sent = ++request;
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				if (sent != request) {
					return;
				}
				String ser = new String(body);
				Log.i("MSG", ser);
				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(ser,
						new TypeToken<ResultCode>() {
						}.getType());
				// An empty or missing solution marks success; any other result shows its solution
				// and ends the load.
				if ((rc.getSolution() == null)
						|| (rc.getSolution().length() <= 0)) {

					String str = null;
					try {
						// If "goodsInfos" is absent or null, moreList is made empty below.
						str = new JSONObject(ser).getString("goodsInfos");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Gson turns a null string into a null list, which the next line replaces with
					// an empty one.
					moreList = gson.fromJson(str,
							new TypeToken<List<GoodsEntity>>() {
							}.getType());
					if (moreList == null) moreList = new ArrayList<GoodsEntity>();
					myList.addAll(moreList);

					// An empty page ends loading and redraws the list (a new search emptied it)
					// here directly; a non-empty page goes through message 4 so the list is
					// refreshed on the UI thread after the rows are added.
					if (moreList.size() == 0) {
						Toast.makeText(getApplicationContext(), R.string.no_data,
								Toast.LENGTH_SHORT).show();
						onLoad();
						onRefresh_number = true;
						myAdapter.notifyDataSetChanged();
					} else {

						mHandler.sendEmptyMessage(4);
					}
					

				} else {
					Toast.makeText(getApplicationContext(), rc.getSolution(),
							Toast.LENGTH_SHORT).show();
					// A failed load-more moves the page back so the next attempt asks for the same
					// page again. Page 1 is left at 1.
					if (currentPage > 1) {
						currentPage--;
					}
					mHandler.sendEmptyMessage(4);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// 请求失败：结束加载，加载更多前进的页码退回，提示网络失败
				if (sent != request) {
					return;
				}
				if (currentPage > 1) {
					currentPage--;
				}
				// Message 4 clears the busy flag and redraws before message 2 shows the
				// no-connection toast; both stop the loaders.
				mHandler.sendEmptyMessage(4);
				mHandler.sendEmptyMessage(2);
			}
		});
	}

	/**
	 * Stops both the pull-to-refresh and load-more indicators and stamps the refresh time,
	 * whichever of the two was running.
	 */
	private void onLoad() {
		refund_listview.stopRefresh();
		refund_listview.stopLoadMore();
		refund_listview.setRefreshTime(Tools.getHourAndMin());
	}

	/**
	 * Starts the current name over from page 1, with an emptied result list. It does not check the
	 * connection or the busy flag itself.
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
		// A refresh while a request is outstanding is refused with message 3 rather than queued.
		if (onRefresh_number) {
			if (Tools.isConnect(getApplicationContext())) {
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
		// With the flag true, a load-more after page 2 asks for page 3 with the same name as the
		// first search.
		if (onRefresh_number) {

			// The page is advanced before the connection check; an offline attempt moves it back.
			currentPage = currentPage + 1;
			if (Tools.isConnect(getApplicationContext())) {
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

	/*
	 * (使按键能够触发键盘事件)
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// name is overwritten on every editor action, even ones this method declines.
		name = et.getText().toString();
		System.out.println(" content111" + name);

		// Only the Done key starts a search, and all other
		// actions return false so the system handles them.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			System.out.println(" content221" + name);
			
		}
		switch (actionId) {

		case EditorInfo.IME_ACTION_DONE:
			name = et.getText().toString();
			System.out.println(" content" + name);
			// The term is saved to history before the empty check; addData itself skips an empty
			// term.
			addData(name);
			myList.clear();
			myAdapter.notifyDataSetChanged();
			currentPage = 1;
			lv.setVisibility(View.GONE);
			refund_listview.setVisibility(View.VISIBLE);
			if (name.length() != 0) {
				if (Tools.isConnect(getApplicationContext())) {
					getData(name);
				} else {
					mHandler.sendEmptyMessage(2);
				}
				// Hides the keyboard only when a term was submitted; an empty term leaves it open
				// and shows a toast instead.
				Tools.hideInputMethod(this);
			} else
				Toast.makeText(this, R.string.no_content, Toast.LENGTH_LONG)
						.show();

			return true;
		default:
			return false;
		}
	}

}
