/*
 * Lists the merchant's return and refund requests five at a time, fetched through a signed POST to
 * Config.PATH with method merchant.refund.refundGoodsPage. getData's callback appends each page to
 * myList, the adapter's own list, and posts a code that handler turns into UI updates on the main
 * thread. onRefresh and onLoadMore both start requests only while onRefresh_number is true and the
 * device is connected, and they clear that flag until a handler code sets it back. Tapping a row
 * opens the detail screen for a result, and an OK result that carries an index removes that row
 * from the list.
 */
package cn.com.welnelio.merchant.activity;

import android.app.Activity;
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

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.SearchReturnRefund;
import cn.com.welnelio.merchant.adapter.RefundListAdapter;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.RefundsGoods;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.TitleMenuUtil;
import cn.com.welnelio.merchant.util.ToastShow;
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

public class RefundList extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener{
	private XListView refund_listview;
	private LinearLayout titleback_linear_back;
	private ImageView search;
	/**
	 * Page number sent with each request. Load-more advances it, while a failed request or an
	 * error reply steps it back.
	 */
	private int currentPage = 1;
	/**
	 * True when refresh or load-more may start a request. Every handler code except 3 sets it back
	 * to true.
	 */
	private boolean onRefresh_number = true;
	private String sessionId;
	private long merchantId;
	private SharedPreferences preferences;
	private RefundListAdapter myAdapter;
	/**
	 * All rows shown, in the order they arrived. The adapter holds this list, so it is changed in
	 * place.
	 */
	List<RefundsGoods> myList = new ArrayList<RefundsGoods>();
	/**
	 * The last page parsed. Handler code 0 checks whether it is empty to decide whether to show
	 * the end-of-list footer.
	 */
	List<RefundsGoods> moreList = new ArrayList<RefundsGoods>();
	private LinearLayout eva_nodata;
	private TextView norecord_text_to;
	private String sign;
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refund);
		// Reads the "Welnelio" preferences file; without stored values the placeholders
		// "sessionId" and 10000 are sent.
		preferences = getSharedPreferences("Welnelio", Activity.MODE_PRIVATE);
		merchantId = preferences.getLong("merchantId", 10000l);
		sessionId = preferences.getString("sessionId", "sessionId");
		System.out.println("merchantId ---"+merchantId);
		initView();
		// The footer starts in state 1, the state used here to mark the last page.
		refund_listview.getmFooterView().setState1(1);
		// The adapter must exist before getData, because the reply path notifies it.
		myAdapter = new RefundListAdapter(RefundList.this, myList);
		refund_listview.setAdapter(myAdapter);
		getData();
	}
	/**
	 * Unlike the goods screen, replies here are not matched against a request number, so each one
	 * is applied in the order it arrives.
	 */
	private void getData() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", "merchant.refund.refundGoodsPage");
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("merchantId", merchantId + "");
		paramValues.put("limit", "5");
		paramValues.put("currentPage", currentPage + "");

		// The signature covers exactly the nine values in paramValues. The posted params repeat
		// those values and add the sign.
		sign = StringUtil.sign(paramValues, Config.app_secret);

		// 把数据放入消息体
		params.put("sessionId", sessionId);
		params.put("appKey", Config.app_key);
		params.put("method", "merchant.refund.refundGoodsPage");
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("limit", "5");
		params.put("currentPage", currentPage + "");
		params.put("merchantId", merchantId + "");
		params.put("sign", sign);

		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				String response = new String(responseBody);
				Log.i("MSG", response);
				Gson gson = new Gson();

				ResultCode rc = gson.fromJson(response, new TypeToken<ResultCode>() {
				}.getType());

				// 如果结果码不为空就代表有错误信息显示出来
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					// An error result goes through handler code 1, which toasts msg.obj, here
					// rc.getMessage().
					// The page asked for is not held, as on a failed request.
					currentPage--;
					Message msg = new Message();
					msg.what = 1;
					msg.obj = rc.getMessage();
					handler.sendMessage(msg);

				} else {
					String str = null;
					try {
						// Rows come from the refundsGoods field. When that field is missing, str
						// stays null and Gson yields null, which the next check replaces with an
						// empty list.
						str = new JSONObject(response).getString("refundsGoods");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					moreList = gson.fromJson(str, new TypeToken<List<RefundsGoods>>() {
					}.getType());
					if (moreList == null) moreList = new ArrayList<RefundsGoods>();

				

					myList.addAll(moreList);
					handler.sendEmptyMessage(0);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A failed request is handled as no network. The page it asked for is not held, so the
				// count steps back (to 0 after a refresh, whose rows were cleared).
				currentPage--;
				handler.sendEmptyMessage(2);
			}
		});
	}

	 /**
	  * Codes: 0 is a loaded page, 1 toasts msg.obj (an error reply), 2 is no network (or a failed
	  * request) and 3 means a request is already pending. 1 and 2 end the loading as 0 does.
	  */
	 private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			    switch (msg.what) {
			    // Example: a refresh returns 3 rows, so the panel is hidden and the adapter
			    // notified. The next load-more returns 0 rows, so moreList is empty, the toast
			    // shows, and the footer switches to state 1.
			    case 0:
					onLoad();
					onRefresh_number = true;
			    	if (myList.size()==0) {
			    		eva_nodata.setVisibility(View.VISIBLE);
						if (moreList.size()==0) {
							Toast.makeText(getApplicationContext(),"没有更多数据了！", Toast.LENGTH_SHORT).show();
							refund_listview.getmFooterView().setState1(1); //最后一页，显示“没有更多数据了”提示
							onLoad();
							onRefresh_number = true;
						}
					} else {
						eva_nodata.setVisibility(View.GONE);
						if (moreList.size()==0) {
							Toast.makeText(getApplicationContext(),"没有更多数据了！", Toast.LENGTH_SHORT).show();
							refund_listview.getmFooterView().setState1(1); //最后一页，显示“没有更多数据了”提示
							onLoad();
							onRefresh_number = true;
						}
						myAdapter.notifyDataSetChanged();
					}
			    	break;
			    	case 1:
			    		onLoad();
			    		onRefresh_number = true;
			    		Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
						break;
					case 2:
						onLoad();
						onRefresh_number = true;
						Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
						break;
					case 3:
						Toast.makeText(getApplicationContext(), R.string.refresh_toomuch, Toast.LENGTH_SHORT).show();
						break;
			    }
			};
		};
		/**
		 * Binds the back button, the empty-state views, the title, the list with its pull
		 * listeners and the search icon.
		 */
		private void initView() {
			titleback_linear_back = (LinearLayout) findViewById(R.id.titleback_linear_back);
			titleback_linear_back.setOnClickListener(this);
					eva_nodata = (LinearLayout) findViewById(R.id.eva_nodata);
					norecord_text_to = (TextView) findViewById(R.id.norecord_text_to);
					new TitleMenuUtil(this, "退货退款").show();
					refund_listview=(XListView) findViewById(R.id.refund_listview);
					// 设置加载和释放的效果
				
					refund_listview.setPullLoadEnable(true);
					// 设置监听器
					refund_listview.setXListViewListener(this);
					
					refund_listview.setDivider(null);
					search=(ImageView)findViewById(R.id.search);
					search.setVisibility(View.VISIBLE);
					search.setOnClickListener(this);
					refund_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									// Position minus one is the myList index. It travels as the
									// "index" extra so the result can name the row to drop.
									Intent i = new Intent(RefundList.this, ReturnRefundDetail.class);
									i.putExtra("Status", myList.get(position - 1).getStatus());
									i.putExtra("refundId", myList.get(position - 1).getId()+"");
									System.out.println("detail``id"+myList.get(position - 1).getId());
									i.putExtra("index", (position - 1)+"");
									// Request code 10 is what onActivityResult matches to remove
									// the handled row.
									startActivityForResult(i, 10);
								}
							});

					// A view keeps only one click listener, so this replaces the one set on search
					// above, and a tap opens the search screen.
					findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(RefundList.this, SearchReturnRefund.class);
							startActivity(i);
						}
					});
				}
		
		@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("Refundlist"+requestCode+"resultCode=="+resultCode);
		if (resultCode==Activity.RESULT_OK) {
			if (requestCode==9) {
				if (data!=null) {
					Log.e("code", "9");
					int index=Integer.parseInt(data.getStringExtra("index"));
					myList.remove(index);
					myAdapter.notifyDataSetChanged();
				}
			}
			if (requestCode==10) {
				if (data!=null) {
					Log.e("code", "10");
					int index=Integer.parseInt(data.getStringExtra("index"));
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
			new ToastShow(this,  "功能暂时没开放···").show();
			break;

		default:
			break;
		}
	}
	/**
	 * Stops both list indicators and stamps the refresh time.
	 */
	private void onLoad() {
		refund_listview.stopRefresh();
		refund_listview.stopLoadMore();
		refund_listview.setRefreshTime(Tools.getHourAndMin());
	}
	/**
	 * Starts over from page 1 with an empty list, notifying the adapter before the request so old
	 * rows disappear at once.
	 */
	public void buttonClick() {
		currentPage = 1;
		myList.clear();
		myAdapter.notifyDataSetChanged();
		getData();
	}
	@Override
	public void onRefresh() {
		System.out.println("刷新更多···");
		if (onRefresh_number) {
			if (Tools.isConnect(getApplicationContext())) {
				onRefresh_number =false;
				buttonClick();
			}else{
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		}else{
			handler.sendEmptyMessage(3);
		}
	}
	@Override
	public void onLoadMore() {
		System.out.println("加载更多···");
		if (onRefresh_number) {
			// The page number is advanced before the connectivity check, and stepped back when
			// there is no network.
			currentPage++;
			if (Tools.isConnect(getApplicationContext())) {
				onRefresh_number = false;
				getData();
			}else{
				currentPage--;
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		}else{
			handler.sendEmptyMessage(3);
		}
	}

}
