/*
 * Shows the merchant's goods in two tabs, with type "sale" or "waitPutShelf", loading them five at
 * a time through a signed POST to Config.PATH with method merchant.goods.page. getData sends the
 * current tab and page, and its callback appends the parsed rows to myList, which is the adapter's
 * own list, then posts a code to handler. The handler runs on the UI thread, where it stops the
 * list indicators, shows or hides the no-data panel and refreshes the adapter. Each request is
 * numbered so a reply from before a tab switch or refresh is dropped, and onRefresh_number lets
 * only one load-more run at a time.
 */
package cn.com.welnelio.merchant.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.MyGoodDetail;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.SearchGood;
import cn.com.welnelio.merchant.adapter.MerchantManagerAdapter;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.GoodsEntity;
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

/**
 * 页面名称：商品管理页
 * 
 */
public class MerchantManager extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {
	private TextView tv_dsj, tv_czs;
	private LinearLayout dsj_ll, csz_ll;
	private SharedPreferences mySharedPreferences; // 存储
	private String sessionId;
	private long merchantId;

	private XListView lv;
	private LinearLayout eva_nodata;
	private TextView norecord_text_to;
	private MerchantManagerAdapter myAdapter;
	/**
	 * Page number sent with each request, starting at 1. onLoadMore advances it, while a refresh
	 * or tab switch resets it to 1 and handler codes 2 and 4 step it back.
	 */
	private int currentPage = 1;
	/**
	 * Page size, which is both signed and sent, so both copies come from this one field.
	 */
	private String limit = "5";
	/**
	 * The active tab, sent as the type parameter. It is mirrored into MyApplication.type on every
	 * switch and passed to the search screen.
	 */
	private String type = "sale";
	/**
	 * True while load-more may start a request. onLoadMore clears it and handler codes 0, 2 and 4
	 * set it back, so a second pull during a pending load gets code 3.
	 */
	private boolean onRefresh_number = true;
	/**
	 * Number of the latest page request; a reply to an older one (before a tab switch or a refresh)
	 * is dropped.
	 */
	private int request = 0;
	private String sign;
	private Button button_1, button_4;
	private List<Button> btnList = new ArrayList<Button>();
	/**
	 * Every row on screen, in the order the pages arrived. The adapter holds this list, so it is
	 * only changed in place, with notifyDataSetChanged after each change.
	 */
	List<GoodsEntity> myList = new ArrayList<GoodsEntity>();
	/**
	 * The page parsed most recently. Its rows are copied into myList before code 0 is posted.
	 */
	List<GoodsEntity> moreList = new ArrayList<GoodsEntity>();
	private int version = 0;
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchantmanager);
		version=Integer.parseInt(Build.VERSION.RELEASE.substring(0, 1));
		new TitleMenuUtil(this, "商品管理").show();
		// initView must run first because it creates lv and the adapter that the reply callback
		// uses. The session and merchant id it reads from preferences are then replaced below by
		// the current user's values, and those are what getData sends.
		initView();
		eva_nodata = (LinearLayout) findViewById(R.id.eva_nodata);
		norecord_text_to = (TextView) findViewById(R.id.norecord_text_to);
		MyApplication.type = type;
		sessionId = MyApplication.getInstance().getCurrentUser().getSessionId();
		merchantId = MyApplication.getInstance().getCurrentUser().getMerchantId();
		findViewById(R.id.search).setVisibility(View.VISIBLE);
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MerchantManager.this, SearchGood.class);
				i.putExtra("type", type);
				startActivity(i);
			}
		});
		// Loads page 1 of the "sale" tab.
		getData();
	}

	/**
	 * Builds one page request from the current fields. paramValues feeds the signature and params
	 * is what is posted, so a parameter added to only one of them would send a sign that no longer
	 * covers the posted values.
	 */
	private void getData() {

		AsyncHttpClient client = new AsyncHttpClient();

		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", "merchant.goods.page");
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("merchantId", merchantId + "");
		paramValues.put("currentPage", currentPage + "");
		paramValues.put("limit", limit + "");
		paramValues.put("type", type);

		sign = StringUtil.sign(paramValues, Config.app_secret);

		RequestParams params = new RequestParams();
		params.put("appKey", Config.app_key);
		params.put("method", "merchant.goods.page");
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("sessionId", sessionId);
		params.put("sign", sign);
		params.put("merchantId", merchantId + "");
		params.put("currentPage", currentPage + "");
		params.put("limit", limit + "");
		params.put("type", type);

		// Stamps this request. For example, if page 2 of "sale" is pending and the user switches
		// tabs, request goes up by one and the late page 2 reply is not appended to the
		// "waitPutShelf" list.
		final int sent = ++request;
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (sent != request) {
					return;
				}

				// 请求成功后回调
				String userMsg = new String(responseBody);
				System.out.println("userMsg`` `" + userMsg);
				Gson gson = new Gson();
				// The whole body is parsed as a ResultCode first, and a non-empty solution marks
				// an error reply.
				ResultCode rc = gson.fromJson(userMsg, new TypeToken<ResultCode>() {
				}.getType());
				// 如果结果码不为空就代表有错误信息显示出来
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					new ToastShow(MerchantManager.this, rc.getSolution() + "").show();
					// Code 4 stops the indicators and steps back a page that load-more advanced.
					handler.sendEmptyMessage(4);
				} else {

					String str = null;
					try {
						// Rows come from the goodsInfos field. If it is missing, str stays null,
						// Gson returns null for it, and the check below turns that into an empty
						// page.
						str = new JSONObject(userMsg).getString("goodsInfos");
						System.out.println("str`` `" + str);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The previous page's rows were already copied into myList, so emptying that
					// list loses nothing.
					moreList.clear();
					moreList = gson.fromJson(str, new TypeToken<List<GoodsEntity>>() {
					}.getType());
					if (moreList == null) moreList = new ArrayList<GoodsEntity>();
					
					// An empty page still reaches code 0, so with an empty myList the no-data
					// panel appears after the toast.
					if (moreList.size() == 0) {
						Toast.makeText(getApplicationContext(), "没有更多数据了！", Toast.LENGTH_SHORT).show();
						lv.getmFooterView().setState1(1); // 最后一页，显示“没有更多数据了”提示
					}
					myList.addAll(moreList);
					handler.sendEmptyMessage(0);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
               //访问失败情况下回调
				if (sent == request) {
					// A failure of a superseded request is dropped like its success would be.
					handler.sendEmptyMessage(2);
				}
			}
		});
	};

	private void initView() {
		tv_dsj = (TextView) findViewById(R.id.tv_dsj);
		tv_czs = (TextView) findViewById(R.id.tv_czs);
		mySharedPreferences = getSharedPreferences("Teleshopping", Activity.MODE_PRIVATE);
		// These defaults stand in when nothing is stored; onCreate overwrites both values right
		// after initView returns.
		sessionId = mySharedPreferences.getString("sessionId", "sessionId");
		merchantId = mySharedPreferences.getLong("merchantId", 10000l);
		System.out.println("--id---" + merchantId);
		
		csz_ll = (LinearLayout) findViewById(R.id.csz_ll);
		csz_ll.setOnClickListener(this);
		dsj_ll = (LinearLayout) findViewById(R.id.dsj_ll);
		dsj_ll.setOnClickListener(this);

		lv = (XListView) findViewById(R.id.lv);
		lv.setPullLoadEnable(true);
		// 设置监听器
		lv.setXListViewListener(this);

		lv.setDivider(null);

		// 绑定数据
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent i = new Intent(getApplicationContext(), MyGoodDetail.class);
				// Row positions run one ahead of myList indexes, so the row at position 1 opens
				// myList.get(0).
				i.putExtra("goodsInfoId", myList.get(position - 1).getId() + "");
				System.out.println("goodsInfoId" + myList.get(position - 1).getId());
				startActivity(i);

			}
		});

		// The adapter receives myList itself, which is why the code clears and refills it rather
		// than replacing it.
		myAdapter = new MerchantManagerAdapter(MerchantManager.this, myList);
		lv.setAdapter(myAdapter);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dsj_ll:
			// A tab tap does nothing unless the other tab is active. The reset below clears the
			// rows and notifies first, so old rows vanish at once and the new page is appended to
			// an empty list.
			if (type.contains("sale")) {

				type = "waitPutShelf";
				MyApplication.type = type;
				currentPage = 1;
				myList.clear();
				myAdapter.notifyDataSetChanged();
				getData();

				tv_dsj.setTextColor(getResources().getColor(R.color.white));
				tv_czs.setTextColor(getResources().getColor(R.color.black));
				dsj_ll.setBackgroundResource(R.drawable.left_black);
				csz_ll.setBackgroundResource(R.drawable.right_white);
			}
			break;
		case R.id.csz_ll:
			if (type.contains("waitPutShelf")) {
				type = "sale";
				MyApplication.type = type;
				currentPage = 1;
				myList.clear();
				myAdapter.notifyDataSetChanged();
				getData();
				csz_ll.setBackgroundResource(R.drawable.right_black);
				dsj_ll.setBackgroundResource(R.drawable.left_white);
			}
			tv_dsj.setTextColor(getResources().getColor(R.color.black));
			tv_czs.setTextColor(getResources().getColor(R.color.white));
			break;

		}
	}

	/**
	 * What codes mean: 0 is a loaded page, 1 toasts msg.obj, 2 is no network or a failed request, 3
	 * means a load is already pending and 4 is an error reply (its message already shown).
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				onLoad();//刷新完成，更新状态
				// With no rows at all, the list is hidden and the no-data panel shown in its
				// place.
				if (myList.size() == 0) {
					norecord_text_to.setText("您没有相关的商品");
					lv.setVisibility(View.GONE);
					eva_nodata.setVisibility(View.VISIBLE);
				} else {
					lv.setVisibility(View.VISIBLE);
					eva_nodata.setVisibility(View.GONE);
				}
				Log.e("-----------------------", "notifyDataSetChanged");
				onRefresh_number = true;
				myAdapter.notifyDataSetChanged();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
				// falls through: the load ends as after an error reply
			case 4:
				// No page came back: the indicators stop, a page that load-more advanced is asked
				// again next time, and the next pull is taken.
				onLoad();
				if (currentPage > 1) {
					currentPage--;
				}
				onRefresh_number = true;
				break;
			case 3:
				Toast.makeText(getApplicationContext(), R.string.refresh_toomuch, Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};


	/**
	 * Unlike onLoadMore, this checks neither onRefresh_number nor connectivity. An older pending
	 * reply is dropped through the request counter.
	 */
	@Override
	public void onRefresh() {
		currentPage = 1;
		myList.clear();
		myAdapter.notifyDataSetChanged();
		getData();
	}

	/**
	 * Example: on page 2, a pull moves to page 3 and sends it. With no network, code 2 steps the
	 * page back to 2 and shows the no-network toast.
	 */
	@Override
	public void onLoadMore() {
		if (onRefresh_number) {
			currentPage++;
			if (Tools.isConnect(getApplicationContext())) {
				onRefresh_number = false;
				getData();
			} else {
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		} else {
			handler.sendEmptyMessage(3);
		}
		
	}
	//重新加载list列表
	private void onLoad() {
		// Ends both the pull-down and pull-up indicators and stamps the refresh time with the
		// current hour and minute.
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(Tools.getHourAndMin());
	}
	
	/**
	 * Same reset-and-reload as onRefresh, reachable from outside the class.
	 */
	public void buttonClick() {
		currentPage = 1;
		myList.clear();
		myAdapter.notifyDataSetChanged();
		getData();
	}

}
