/*
 * Shows one merchant order in detail. onCreate reads the order id from the intent and the session
 * id from shared preferences, then getOrderDetails posts a signed request. Its callback parses the
 * JSON into orderDetails and posts message 0 to the handler, which dismisses the loading dialog
 * and runs initData on the main thread. initData sets which receiver, invoice and remark rows are
 * visible, sizes the goods list and lists coupons, then chooseModule shows the panel that matches
 * the order status. Button clicks open logistics, comments or shipping screens, and shipping
 * results -11 and -12 are passed back to the caller before this screen finishes.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.MyGoodDetail;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.adapter.OrderDetailsAdapter;
import cn.com.welnelio.merchant.adapter.OrderDetailsAdapter2;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.OrderDetails;
import cn.com.welnelio.merchant.entity.OrderDetailsCommodity;
import cn.com.welnelio.merchant.util.MyDialog;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.TitleMenuUtil;
import cn.com.welnelio.merchant.util.Tools;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 订单详情
 */
public class TodayOederDetailsActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Goods list of the order; chooseModule sets its adapter and item-click listener according to
	 * the status.
	 */
	private ListView todayorder_listview;
	// style-102
	private LinearLayout linearLayout102;
	private TextView receiver_name;
	private TextView top_2;
	/**
	 * top_3 holds the invoice type, top_4 the invoice title and top_5 the buyer remark; initData
	 * shows or hides each from the order data.
	 */
	private RelativeLayout top_3, top_4, top_5;
	private TextView receiver_mobile;
	private TextView receiver_address;
	private TextView invoice_name;
	private TextView invoice_content;
	private TextView order_number;
	private TextView order_time;
	private TextView order_count;
	private TextView order_name;
	private TextView order_mobile;
	private TextView order_allmoney;
	private TextView order_youhui;
	private TextView order_yunfei;
	private TextView order_shishou;
	private TextView invoice_remark;
	private Button order_delivery;
	// style-103
	private LinearLayout linearLayout103;
	private TextView express;
	private TextView express_number;
	private Button button103;
	/**
	 * Assigned in the success callback of getOrderDetails before message 0 is posted, so initData
	 * runs with it filled.
	 */
	private OrderDetails orderDetails;
	/**
	 * Raw JSON of the last successful reply, kept so the shipping screens receive the whole order
	 * text unchanged.
	 */
	private String response = "";
	private String sign;
	/**
	 * Loading dialog created in onCreate only when a connection exists; the handler closes it for
	 * any message it gets.
	 */
	private MyDialog builder;
	/**
	 * Falls back to 0 when the starting intent carries no "merchantOrderId" extra.
	 */
	private Integer merchantOrderId;
	private SharedPreferences preferences;
	private String sessionId;
	private LinearLayout relativeLayout3, isshow;
	/**
	 * Shown only for status 100, in place of the delivery button.
	 */
	private Button tv_wait;
	/**
	 * Created on the main thread, so messages posted from the HTTP callback are handled there
	 * before views change. 0 means data ready, 1 carries a server message in obj, and 2 means no
	 * network or a failed request.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Closing the dialog before the switch makes every outcome end the loading state,
			// including error toasts.
			if (null != builder) {
				if (builder.isShowing()) {
					builder.dismiss();
				}
			}
			switch (msg.what) {
			case 1:
				Toast.makeText(getApplicationContext(), (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				// 初始化获取的数据
				initData();
				break;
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
	/**
	 * Views of the status-104 panel, filled in chooseModule.
	 */
	private TextView order_name104;
	private TextView order_count104;
	private TextView order_shishou104;
	private LinearLayout linearLayout104;
	private Button button104;
	/**
	 * mAdapter serves statuses 100, 102 and 103; mAdapter2 serves status 104.
	 */
	private OrderDetailsAdapter mAdapter;
	/**
	 * Views of the refund dialog, looked up again on each showDialog call.
	 */
	private TextView quit_cancel;
	private TextView quit_message;
	private TextView quit_ok;
	private OrderDetailsAdapter2 mAdapter2;
	private MyApplication myApplication;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_todayorder_details);
		new TitleMenuUtil(this, "订单详情").show();
		myApplication = (MyApplication) getApplication();
		myApplication.addActivity(this);
		// An order id of 0 is still sent to the server if the extra is missing.
		merchantOrderId = getIntent().getIntExtra("merchantOrderId", 0);
		preferences = getSharedPreferences("Welnelio", Context.MODE_PRIVATE);
		// When no session is stored, the literal "sessionId" is sent as the session value.
		sessionId = preferences.getString("sessionId", "sessionId");
		initView();
		// The request is made only when Tools.isConnect reports a connection; otherwise message 2
		// shows the no-internet toast and no loading dialog is created.
		if (Tools.isConnect(getApplicationContext())) {
			builder = Tools.showLoading(this, "加载中");
			getOrderDetails();
		} else {
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Adds nothing beyond the superclass call.
	 */
	protected void onStart() {
		super.onStart();
	};

	// 初始化控件
	private void initView() {
		relativeLayout3 = (LinearLayout) findViewById(R.id.relativeLayout3);
		top_3 = (RelativeLayout) findViewById(R.id.top_3);
		top_4 = (RelativeLayout) findViewById(R.id.top_4);
		top_5 = (RelativeLayout) findViewById(R.id.top_5);
		top_2 = (TextView) findViewById(R.id.top_2);
		isshow = (LinearLayout) findViewById(R.id.isshow);
		tv_wait = (Button) findViewById(R.id.tv_wait);
		todayorder_listview = (ListView) findViewById(R.id.todayorder_listview);
		// Removes the row dividers of the goods list.
		todayorder_listview.setDivider(null);
		receiver_name = (TextView) findViewById(R.id.receiver_name);
		receiver_mobile = (TextView) findViewById(R.id.receiver_mobile);
		receiver_address = (TextView) findViewById(R.id.receiver_address);
		invoice_name = (TextView) findViewById(R.id.invoice_name);
		invoice_content = (TextView) findViewById(R.id.invoice_content);
		order_number = (TextView) findViewById(R.id.order_number);
		order_time = (TextView) findViewById(R.id.order_time);
		invoice_remark = (TextView) findViewById(R.id.invoice_remark);
		// A表单模块
		linearLayout102 = (LinearLayout) findViewById(R.id.linearLayout102);
		order_count = (TextView) findViewById(R.id.order_count);
		order_name = (TextView) findViewById(R.id.order_name);
		order_mobile = (TextView) findViewById(R.id.order_mobile);
		order_allmoney = (TextView) findViewById(R.id.order_allmoney);
		order_youhui = (TextView) findViewById(R.id.order_youhui);
		order_yunfei = (TextView) findViewById(R.id.order_yunfei);
		order_shishou = (TextView) findViewById(R.id.order_shishou);
		order_delivery = (Button) findViewById(R.id.order_delivery);
		// The three action buttons share this activity's onClick, which tells them apart by view
		// id.
		order_delivery.setOnClickListener(this);
		// B表单模块
		linearLayout103 = (LinearLayout) findViewById(R.id.linearLayout103);
		express = (TextView) findViewById(R.id.express);
		express_number = (TextView) findViewById(R.id.express_number);
		button103 = (Button) findViewById(R.id.button103);
		button103.setOnClickListener(this);
		// C表单模块
		linearLayout104 = (LinearLayout) findViewById(R.id.linearLayout104);
		order_count104 = (TextView) findViewById(R.id.order_count104);
		order_name104 = (TextView) findViewById(R.id.order_name104);
		order_shishou104 = (TextView) findViewById(R.id.order_shishou104);
		button104 = (Button) findViewById(R.id.button104);
		button104.setOnClickListener(this);
	}

	// 初始化获取的数据
	private void initData() {
		// Runs only from handler message 0, after orderDetails has been parsed.
		receiver_name.setText(orderDetails.getReceiver());
		receiver_address.setText(orderDetails.getRecAddress());
		invoice_name.setText(orderDetails.getInvoiceType());
		// The invoice type is trimmed before the check, so a type of "  " hides the row; the
		// invoice title below is not trimmed, so a title of " " keeps its row visible.
		if (TextUtils.isEmpty(orderDetails.getInvoiceType().trim())) {
			top_3.setVisibility(View.GONE);
		} else {
			top_3.setVisibility(View.VISIBLE);
		}
		if (orderDetails.getInvoiceTitle().length() > 0)
			top_4.setVisibility(View.VISIBLE);
		else
			top_4.setVisibility(View.GONE);
		// 当信息模块都没有显示的时候
		// top_5 is only set further down, so the remark it will show is checked here.
		if ((orderDetails.getAddressType() != 102 && !TextUtils.isEmpty(orderDetails.getRemark()))
				|| top_3.getVisibility() == View.VISIBLE
				|| top_4.getVisibility() == View.VISIBLE) {
			// The info block stays visible if any of its rows (remark for delivery orders, invoice
			// type, invoice title) will show; it is hidden only when all three are absent.
			relativeLayout3.setVisibility(View.VISIBLE);
		} else {
			relativeLayout3.setVisibility(View.GONE);
		}
		// 当发票类型和发票抬头都没显示的时候
		if (top_3.getVisibility() == View.VISIBLE
				|| top_4.getVisibility() == View.VISIBLE)
			top_2.setVisibility(View.VISIBLE);
		else
			top_2.setVisibility(View.GONE);

		invoice_content.setText(orderDetails.getInvoiceTitle());
		order_number.setText(orderDetails.getMerchantOrderId() + "");
		order_time.setText(StringUtil.timeUtil(orderDetails.getCreatedTime()));
		// Address type 102 is self pickup. Delivery orders show the bare phone number, and the
		// remark row follows the remark. Pickup orders hide the name, prefix the phone number with
		// a label, and hide the remark row and the logistics button.
		if (orderDetails.getAddressType() != 102) {
			// 不是自取
			receiver_mobile.setText(orderDetails.getRecMobile());
			invoice_remark.setText(orderDetails.getRemark());
			// 买家留言
			if (orderDetails.getRemark() != null
					&& orderDetails.getRemark().length() > 0)
				top_5.setVisibility(View.VISIBLE);
			else
				top_5.setVisibility(View.GONE);
		} else {
			// 自取
			receiver_name.setVisibility(View.GONE);
			receiver_mobile.setText("自提人电话： " + orderDetails.getRecMobile());
			top_5.setVisibility(View.GONE);
			button103.setVisibility(View.GONE);
		}
		// ***调整表单高度
		LinearLayout a_layout = (LinearLayout) findViewById(R.id.todayorder_l);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) a_layout
				.getLayoutParams();
		param.height = Tools.dip2px(this, 80,
				orderDetails.getGoodsOrderResponse().size());
		// The divider under the info rows is hidden only when the header row and all three info
		// rows are gone.
		if (top_2.getVisibility() == View.GONE
				&& top_3.getVisibility() == View.GONE
				&& top_4.getVisibility() == View.GONE
				&& top_5.getVisibility() == View.GONE)
			findViewById(R.id.invoice_line).setVisibility(View.GONE);

		// The coupon section is built before chooseModule so it is present in every status panel.
		initYouhuiLayout();
		// 根据状态值切换模块
		chooseModule(orderDetails.getStatus());
	}

	/**
	 * Collects the coupons of all goods into one list. With none, the coupon section is hidden.
	 * Otherwise one TextView per coupon is appended to youhui_info; for example, goods with 1 and
	 * 2 coupons produce 3 lines of the form "platform type  -￥money".
	 */
	private void initYouhuiLayout() {
		List<OrderDetailsCommodity.CouponResponse> data = new ArrayList<OrderDetailsCommodity.CouponResponse>();
		for (OrderDetailsCommodity orc : orderDetails.getGoodsOrderResponse()) {
			data.addAll(orc.getCouponList());
		}
		if (data.isEmpty()) {
			findViewById(R.id.youhui_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.youhui_layout).setVisibility(View.VISIBLE);
			for (OrderDetailsCommodity.CouponResponse couponResponse : data) {
				TextView tv = new TextView(this);
				String str = couponResponse.getProvidePlatformName() + " "
						+ couponResponse.getCouponTypeName() + "  -￥"
						+ couponResponse.getCouponMoneyStr();
				tv.setText(str);
				((LinearLayout) findViewById(R.id.youhui_info)).addView(tv);
			}
		}
	}

	// 切换模块方法
	public void chooseModule(int state) {
		// Per the case comments: 100 is unpaid, 102 is awaiting shipment, 103 is shipped and 104
		// is completed. Any other value, such as 101, sets no adapter, so the goods list stays
		// empty.
		switch (state) {
		case 100: // 未付款
			// 配置商品信息表单内容
			mAdapter = new OrderDetailsAdapter(this,
					orderDetails.getGoodsOrderResponse());
			todayorder_listview.setAdapter(mAdapter);
			// 配置详情内容
			linearLayout102.setVisibility(View.VISIBLE);
			order_count.setText(orderDetails.getCount() + "");
			order_name.setText(orderDetails.getUserNick());
			order_allmoney.setText("￥" + orderDetails.getTotalPrice());
			order_youhui.setText("-￥" + orderDetails.getDiscountAmount());// 优惠金额
			order_yunfei.setText("￥" + orderDetails.getFreight());// 运费
			order_shishou.setText("￥" + orderDetails.getPayPrice());// 实收
			// For an unpaid order the wait button replaces the delivery button, so shipping cannot
			// start. Status 102 keeps the delivery button as the layout defines it.
			tv_wait.setVisibility(View.VISIBLE);
			order_delivery.setVisibility(View.GONE);
			// 添加监听器
			todayorder_listview
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Tapping a row opens MyGoodDetail with that row's goods id as a
							// string extra. Each status case installs the same listener.
							Intent i = new Intent(
									getApplicationContext(),
									cn.com.welnelio.merchant.MyGoodDetail.class);
							i.putExtra(
									"goodsInfoId",
									""
											+ orderDetails
													.getGoodsOrderResponse()
													.get(position).getGoodsId());
							System.out.println("goodsInfoId"
									+ orderDetails.getGoodsOrderResponse()
											.get(position).getGoodsId());
							startActivity(i);
						}
					});
			break;
		case 102: // 未发货
			// 配置商品信息表单内容
			mAdapter = new OrderDetailsAdapter(this,
					orderDetails.getGoodsOrderResponse());
			todayorder_listview.setAdapter(mAdapter);
			// 配置详情内容
			linearLayout102.setVisibility(View.VISIBLE);
			order_count.setText(orderDetails.getCount() + "");
			order_name.setText(orderDetails.getUserNick());
			order_allmoney.setText("￥" + orderDetails.getTotalPrice());
			order_youhui.setText("-￥" + orderDetails.getDiscountAmount());// 优惠金额
			order_yunfei.setText("￥" + orderDetails.getFreight());// 运费
			order_shishou.setText("￥" + orderDetails.getPayPrice());// 实收
			// 添加监听器
			todayorder_listview
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							Intent i = new Intent(
									getApplicationContext(),
									cn.com.welnelio.merchant.MyGoodDetail.class);
							i.putExtra(
									"goodsInfoId",
									""
											+ orderDetails
													.getGoodsOrderResponse()
													.get(position).getGoodsId());
							System.out.println("goodsInfoId"
									+ orderDetails.getGoodsOrderResponse()
											.get(position).getGoodsId());
							startActivity(i);
						}
					});
			break;
		case 103: // 已发货
			// 配置商品信息表单内容
			mAdapter = new OrderDetailsAdapter(this,
					orderDetails.getGoodsOrderResponse());
			// Shipped orders use the same goods adapter but show the express panel instead of the
			// price panel.
			todayorder_listview.setAdapter(mAdapter);
			linearLayout103.setVisibility(View.VISIBLE);
			express.setText(orderDetails.getExpressName());
			express_number.setText(orderDetails.getExpressNo());
			todayorder_listview
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							Intent i = new Intent(
									getApplicationContext(),
									cn.com.welnelio.merchant.MyGoodDetail.class);
							i.putExtra(
									"goodsInfoId",
									""
											+ orderDetails
													.getGoodsOrderResponse()
													.get(position).getGoodsId());
							System.out.println("goodsInfoId"
									+ orderDetails.getGoodsOrderResponse()
											.get(position).getGoodsId());
							startActivity(i);
						}
					});
			break;
		case 104:// 已完成
			linearLayout104.setVisibility(View.VISIBLE);
			order_count104.setText(orderDetails.getCount() + "");
			order_name104.setText(orderDetails.getUserNick());
			// Unlike the other panels, the pay price here is set without the ￥ prefix.
			order_shishou104.setText(orderDetails.getPayPrice());
			mAdapter2 = new OrderDetailsAdapter2(this,
					orderDetails.getGoodsOrderResponse());
			todayorder_listview.setAdapter(mAdapter2);
			// Refreshes the list right after the new adapter is attached.
			mAdapter2.notifyDataSetChanged();
			todayorder_listview
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							Intent i = new Intent(
									getApplicationContext(),
									cn.com.welnelio.merchant.MyGoodDetail.class);
							i.putExtra(
									"goodsInfoId",
									""
											+ orderDetails
													.getGoodsOrderResponse()
													.get(position).getGoodsId());
							System.out.println("goodsInfoId"
									+ orderDetails.getGoodsOrderResponse()
											.get(position).getGoodsId());
							startActivity(i);
						}
					});
			break;
		default:
			break;
		}
	}

	// 监听器
	public void onClick(View v) {
		// This default intent is replaced in each case that uses one.
		Intent intent = new Intent();
		switch (v.getId()) {
		// 物流信息
		case R.id.button103:
			intent = new Intent(this, LogisticsDetail.class);
			intent
					.putExtra(
							"expressName",
							orderDetails.getExpressName());
			intent.putExtra("expressNo",
					orderDetails.getExpressNo());
			// Passes the fixed string "noID" instead of this order's id.
			intent.putExtra("merchantOrderId", "noID");
			// Request code 0; the shipping screens use the same code, and onActivityResult handles
			// all of them by result code alone.
			startActivityForResult(intent, 0);
			break;
		case R.id.button104:
			// 查看评论
			intent = new Intent(this, CheckCommentsActivity.class);
			intent.putExtra("merchantOrderId", orderDetails.getMerchantOrderId()+"");
			this.startActivity(intent);
			break;
		case R.id.order_delivery:
			// The first goods item with refund status "100" stops shipping and opens the refund
			// dialog; later items are not checked.
			for (int i = 0; i < orderDetails.getGoodsOrderResponse().size(); i++) {
				if (orderDetails.getGoodsOrderResponse().get(i).getRefundStatus().equals("100")) {
					showDialog();
					return;
				}
				System.out.println("is--"+orderDetails.getGoodsOrderResponse().get(i).getIsRefund());
			}
			// Pickup orders (102) go to the self-pickup shipping screen, type 103 is refused with
			// a toast that store goods cannot be shipped, and every other type goes to the courier
			// shipping screen. Both screens receive the raw response.
			if (orderDetails.getAddressType() == 102) {
				intent = new Intent(this, SendOutGoodsSelfActivity.class);
				intent.putExtra("response", response);
				startActivityForResult(intent, 0);
			}else if(orderDetails.getAddressType() == 103){
				Toast.makeText(this, "门店商品不能发货!", Toast.LENGTH_SHORT).show();
			} else {
				intent = new Intent(this, SendOutGoodsrActivity.class);
				intent.putExtra("response", response);
				startActivityForResult(intent, 0);
			}
			break;
		}
	}

	/**
	 * Result codes -11 and -12 are passed to this screen's caller with an empty intent and close
	 * this screen. Any other code, including a cancelled sub-screen, leaves it open.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent intent = new Intent();
		switch (resultCode) {
		case -11:
			setResult(-11, intent);
			this.finish();
			break;
		case -12:
			setResult(-12, intent);
			this.finish();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 获取订单信息
	private void getOrderDetails() {
		// A new client is created for each request.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// This map and the posted params hold the same seven keys and values; the signature is
		// computed from this map with the app secret, so any field added to one must also be added
		// to the other.
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_order);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("merchantOrderId", merchantOrderId + "");
		sign = StringUtil.sign(paramValues, Config.app_secret);
		params.put("appKey", Config.app_key);
		params.put("method", Config.merchant_order);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("merchantOrderId", merchantOrderId + "");
		params.put("sessionId", sessionId);
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
			public void onSuccess(int status, Header[] headers,
					byte[] responseBody) {
				// The body is decoded with the platform default charset.
				response = new String(responseBody);
				Log.i("dzq", "method:" + Config.merchant_order);
				Log.i("dzq", response);
				Gson gson = new Gson();
				// The reply is first read as ResultCode. A null or empty solution counts as
				// success and the same text is parsed again as OrderDetails. Code "21" closes the
				// app's activities through myApplication.exit and opens login. Anything else shows
				// the server message.
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				if (rc.getSolution() == null || rc.getSolution().length() <= 0) {
					Type type = new TypeToken<OrderDetails>() {
					}.getType();
					orderDetails = gson.fromJson(response, type);
					handler.sendEmptyMessage(0);
				} else if (rc.getCode().equals("21")) {
					myApplication.exit();
					Intent intent = new Intent(TodayOederDetailsActivity.this,
							LoginActivity.class);
					startActivity(intent);
				} else {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = rc.getMessage();
					handler.sendMessage(msg);
				}
			}

			// A failed request shows the same toast as having no connection, and the message also
			// closes the loading dialog.
			public void onFailure(int status, Header[] headers,
					byte[] responseBody, Throwable error) {
				// 请求失败时关闭加载框并提示
				handler.sendEmptyMessage(2);
			}
		});
	}

	/**
	 * Asks whether to handle the refund or keep shipping. The local dialog variable shadows the
	 * field, so the loading dialog is not affected.
	 */
	private void showDialog() {
		// 获取Dialog布局
		View view = getLayoutInflater().inflate(R.layout.quit_builder, null);
		quit_cancel = (TextView) view.findViewById(R.id.quit_cancel);
		quit_message = (TextView) view.findViewById(R.id.quit_message);
		quit_message.setText("请注意,订单中有退款商品");
		quit_ok = (TextView) view.findViewById(R.id.quit_ok);

		// Android 4.0 以下使用旧样式
		if (Build.VERSION.SDK_INT < 14) {
			quit_cancel.setBackgroundResource(R.drawable.quit_button_cancel_shape2);
			quit_ok.setBackgroundResource(R.drawable.quit_button_ok_shape2);
		}
		// 利用style 定义Dialog样式

		final MyDialog builder = new MyDialog(this, 0, view, R.style.mydialog);
		quit_cancel.setText("处理退款订单");
		// Opens the refund screen, BackPay, and finishes this one, so the caller gets no result
		// from this path.
		quit_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				builder.dismiss();
				Intent intent = new Intent();
				intent.setClass(TodayOederDetailsActivity.this, BackPay.class);
				startActivity(intent);
				finish();
			}
		});
		quit_ok.setText("继续发货");
		quit_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				builder.dismiss();
				// Continuing repeats the choice between pickup and courier shipping screens with
				// the raw response; this path has no separate branch for type 103.
				if (orderDetails.getAddressType() == 102) {
					Intent intent = new Intent(TodayOederDetailsActivity.this,
							SendOutGoodsSelfActivity.class);
					intent.putExtra("response", response);
					startActivityForResult(intent, 0);
				} else {
					Intent intent = new Intent(TodayOederDetailsActivity.this,
							SendOutGoodsrActivity.class);
					intent.putExtra("response", response);
					startActivityForResult(intent, 0);
				}
			}
		});
		builder.show();// 显示
	};
}
