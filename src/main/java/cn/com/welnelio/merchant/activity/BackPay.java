/*
 * Lists the merchant's refund records in a pull-to-refresh list, fetched five at a time from the
 * signed merchant.refund.refundPage call. onCreate reads merchantId and sessionId from
 * preferences, builds the adapter over myList and asks for page 1. Pulling down clears the list
 * and starts again at page 1, and pulling up moves to the next page and appends it. The HTTP
 * callback parses the reply, switches between the list and the empty view, and posts a code to the
 * handler, which stops the list's loading indicators and clears the busy flag that blocks
 * overlapping requests. Tapping a row opens its detail screen, and a returned index removes that
 * row.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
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

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.SearchBackPay;
import cn.com.welnelio.merchant.ShowDialogInterface;
import cn.com.welnelio.merchant.adapter.BackPayAdapter;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.RefundsGoods;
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

public class BackPay extends BaseActivity implements View.OnClickListener,XListView.IXListViewListener {
	
	private LinearLayout titleback_linear_back;
	private	TextView titleback_text_title;
	private XListView	refund_listview;
	private LinearLayout eva_nodata;
	private ImageView search;
	
	private long merchantId;
	private SharedPreferences preferences;
	private String sessionId;
	private String sign;

	// 退出按钮
	private TextView quit_cancel, quit_ok;

	/**
	 * One-based page sent with the next request; it is moved back after a failed load so the same
	 * page is asked for again.
	 */
	private int currentPage = 1;
	/**
	 * True while no request is running. It is cleared just before a request and set again by
	 * handler codes 0 to 2 or by the empty-page branch, so a pull during a request only gets the
	 * code 3 toast.
	 */
	private boolean onRefresh_number = true;

	/**
	 * Rows shown by the adapter: appended per page, emptied on refresh, and shrunk when the detail
	 * screen returns an index; moreList holds only the latest page.
	 */
	List<RefundsGoods> myList = new ArrayList<RefundsGoods>();
	List<RefundsGoods> moreList = new ArrayList<RefundsGoods>();
	private BackPayAdapter myAdapter;
	// 处理类
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes: 0 rows changed, 1 server message in obj, 2 no network, 3 a request is already
			// running; only code 3 leaves the busy flag and loading indicators as they are.
			switch (msg.what) {
			case 0:
				onLoad();
				onRefresh_number = true;
				// The page size is 5, so fewer than 5 rows in total means even the first page came
				// back short, and the footer is given state 1.
				if (myList.size() < 5) {
					refund_listview.getmFooterView().setState2(1);
				}
				myAdapter.notifyDataSetChanged();
				break;
			case 1:
				onLoad();
				onRefresh_number = true;
				Toast.makeText(getApplicationContext(),(String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				onLoad();
				onRefresh_number = true;
				Toast.makeText(getApplicationContext(), R.string.no_internet,Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(), R.string.refresh_toomuch,Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refund);
		preferences = getSharedPreferences("Welnelio", MODE_PRIVATE);
		merchantId = preferences.getLong("merchantId", 10000);
		sessionId = preferences.getString("sessionId", "sessionId");
		System.out.println("merchantId ---"+merchantId);
		initView();
		
		// The adapter gets myList itself and the session, and its callback opens the dialog built
		// in showDialog.
		myAdapter = new BackPayAdapter(getApplication(), myList,sessionId,
				new ShowDialogInterface() {
					
					@Override
					public void showMyDialog() {
						System.out.println("123");
						showDialog();
						
					}
				});
		refund_listview.setAdapter(myAdapter);
		getData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("get-data``");
	}

	/**
	 * 服务器获取数据
	 */
	private void getData() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// paramValues must hold the same entries as params (apart from sign), because the
		// signature is computed only over paramValues.
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", "merchant.refund.refundPage");
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("merchantId", String.valueOf(merchantId));
		paramValues.put("limit", 5 + "");
		paramValues.put("currentPage", currentPage + "");

		sign = StringUtil.sign(paramValues, Config.app_secret);
		params.put("sessionId", sessionId);
		params.put("appKey", Config.app_key);
		params.put("method", "merchant.refund.refundPage");
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("limit", 5 + "");
		params.put("currentPage", currentPage + "");
		params.put("merchantId", String.valueOf(merchantId));
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				Log.i("MSG", response);
				JSONObject jsonObject = null;
				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				// A non-empty solution marks an error reply: a load-more page is stepped back
				// (page 3 back to 2) and the server message is toasted through code 1.
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					if (currentPage > 1) {
						currentPage--;
					}
					Message msg = new Message();
					msg.what = 1;
					msg.obj = rc.getMessage();
					handler.sendMessage(msg);
				} else {
					String str = null;
					try {
						jsonObject = new JSONObject(response);
						str = jsonObject.getString("refunds");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// If "refunds" was missing, str is still null, Gson returns null, and the next
					// line turns that into an empty list.
					moreList = gson.fromJson(str,
							new TypeToken<List<RefundsGoods>>() {
							}.getType());
					if (moreList == null) moreList = new ArrayList<RefundsGoods>();

					myList.addAll(moreList);
					// An empty page resets the loading state here, because code 0 is only posted
					// when rows already exist; with no rows at all the empty view replaces the
					// list.
					if (moreList.size() == 0) {
						Toast.makeText(getApplicationContext(),
								R.string.no_data, Toast.LENGTH_SHORT).show();

						onLoad();
						onRefresh_number = true;
						if (myList.size() == 0) {
							eva_nodata.setVisibility(LinearLayout.VISIBLE);
							refund_listview.setVisibility(LinearLayout.GONE);
						} else {
							refund_listview.setVisibility(LinearLayout.VISIBLE);
							eva_nodata.setVisibility(View.GONE);
							handler.sendEmptyMessage(0);
						}

					} else {
						if (myList.size() == 0) {
							eva_nodata.setVisibility(LinearLayout.VISIBLE);
							refund_listview.setVisibility(LinearLayout.GONE);
						} else {
							refund_listview.setVisibility(LinearLayout.VISIBLE);
							eva_nodata.setVisibility(View.GONE);
							handler.sendEmptyMessage(0);
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				// Undoes the increment made by onLoadMore, so a failed page 2 leaves currentPage
				// at 1; page 1 is never decremented.
				if (currentPage > 1) {
					currentPage--;
				}
				handler.sendEmptyMessage(2);
			}
		});
	}

	private void initView() {
		new TitleMenuUtil(this, "退款").show();
		eva_nodata = (LinearLayout) findViewById(R.id.eva_nodata);

		refund_listview = (XListView) findViewById(R.id.refund_listview);
		refund_listview.setPullLoadEnable(true);
		refund_listview.setXListViewListener(this);

		refund_listview.setDivider(null);
		
		search = (ImageView) findViewById(R.id.search);
		search.setVisibility(View.VISIBLE);
		search.setOnClickListener(this);

		refund_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(BackPay.this,
						ReturnMoneyDetail.class);
				// 列表带有下拉头，位置需减一
				i.putExtra("refundId", "" + myList.get(position-1).getId());
				// The zero-based index goes to the detail screen so it can hand it back for
				// removal in onActivityResult.
				i.putExtra("index", position - 1);
				startActivityForResult(i, 10);

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("onActivityResult" + requestCode);
		if (resultCode == RESULT_OK && requestCode == 10) {
			if (data != null) {
				Log.e("code", "10");
				// When the result has no index, the default 999 makes this screen close instead of
				// removing a row.
				int index = data.getIntExtra("index", 999);

				if (index == 999) {
					finish();
				} else {
					myList.remove(index);
					myAdapter.notifyDataSetChanged();
				}

			}
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleback_linear_back:
			finish();
			break;
		case R.id.search:
			Intent i = new Intent(getApplication(), SearchBackPay.class);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	/**
	 * Ends both the pull-down and the pull-up indicators, whichever started the request, and
	 * stamps the header with the current hour and minute.
	 */
	private void onLoad() {
		refund_listview.stopRefresh();
		refund_listview.stopLoadMore();
		refund_listview.setRefreshTime(Tools.getHourAndMin());
	}

	// 点击刷新
	public void buttonClick() {
		// Resets to page 1 and empties the list before fetching, so the new first page replaces
		// the old rows instead of adding to them.
		currentPage = 1;
		myList.clear();
		myAdapter.notifyDataSetChanged();
		getData();
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		System.out.println("刷新更多···");
		if (onRefresh_number) {
			if (Tools.isConnect(getApplicationContext())) {
				onRefresh_number = false;
				buttonClick();
			} else {
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		} else {
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadMore() {
		System.out.println("加载更多···");
		if (onRefresh_number) {
			// The page is raised before the connectivity check, so the offline branch must lower
			// it again.
			currentPage++;
			if (Tools.isConnect(getApplicationContext())) {
				onRefresh_number = false;
				getData();
			} else {
				currentPage--;
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		} else {
			handler.sendEmptyMessage(3);
		}

	}

	/**
	 * Both buttons of this dialog close it and then close the screen.
	 */
	private void showDialog() {
		// custom dialog
		View view = getLayoutInflater().inflate(R.layout.quit_builder, null);

		quit_cancel = (TextView) view.findViewById(R.id.quit_cancel);
		quit_ok = (TextView) view.findViewById(R.id.quit_ok);

		// Only the first character of the release string is parsed, so "2.3.6" gives 2 and picks
		// the alternate button shapes.
		if (Integer.parseInt(Build.VERSION.RELEASE.substring(0, 1)) < 4) {
			quit_cancel
					.setBackgroundResource(R.drawable.quit_button_cancel_shape2);
			quit_ok.setBackgroundResource(R.drawable.quit_button_ok_shape2);
		}
		final MyDialog builder = new MyDialog(this, 0, view, R.style.mydialog);
		quit_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
				finish();
			}
		});
		quit_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
				finish();
			}
		});
		builder.show();
	}

	

}
