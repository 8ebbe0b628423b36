package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.MyGoodDetail;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.adapter.ReturnrefundDeatilAdapter;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.BackResult;
import cn.com.welnelio.merchant.entity.RefundsGoods;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.TitleMenuUtil;
import cn.com.welnelio.merchant.util.ToastShow;
import cn.com.welnelio.merchant.view.MallDialog;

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

// 退货退款详情
public class ReturnRefundDetail extends BaseActivity implements
		View.OnClickListener {
	private ListView lv;
	private ReturnrefundDeatilAdapter myAdapter;
	List<RefundsGoods> myList = new ArrayList<RefundsGoods>();
	List<RefundsGoods> moreList = new ArrayList<RefundsGoods>();
	private String refundId;
	private RefundsGoods rg;
	private TextView tv_yes;
	private String Status; // 获取肯定状态值
	private String sign;
	private String sessionId;
	private long merchantId;
	private LinearLayout ll_btn, ll_msg; // 确认退款按钮
	private Button btn_msg;// 底部提示文字
	private Button setting_btn_clear1, setting_btn_clear;
	private TextView user_nickname, user_nickname1, byyuan;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.returnrefuonddetail);
		// initView registers this activity as the click listener for both buttons. The status
		// branches below then replace those listeners, so initView must run first or the branch
		// handlers would be overwritten by the empty onClick.
		initView();
		sessionId = MyApplication.getInstance().getCurrentUser().getSessionId();
		refundId = getIntent().getStringExtra("refundId");
		Status = getIntent().getStringExtra("Status");
		// Status selects the screen mode. "100" and "102" show the action buttons, "101" and "104"
		// show a fixed message, and any other value is shown as cancelled by the user.
		if (Status.equals("100")) // 等待商家处理
		{
			ll_msg.setVisibility(View.GONE);
			ll_btn.setVisibility(View.VISIBLE);
			findViewById(R.id.setting_btn_clear1).setOnClickListener(
					new View.OnClickListener() {

						public void onClick(View v) {
							Intent i = new Intent(ReturnRefundDetail.this,
									RefuseReason.class);
							i.putExtra("refundId", refundId + "");
							i.putExtra("index",
									getIntent().getStringExtra("index") + "");
							// Request code 10 marks a return from RefuseReason; 9 is used for
							// SumbitGoodsInfo.
							startActivityForResult(i, 10);
						}
					});

			findViewById(R.id.setting_btn_clear).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Without the detail the freight is unknown, so a failed load is
							// asked again first and the merchant taps once it is shown.
							if (rg == null) {
								getData();
								return;
							}
							showDialogSelect();
						}
					});
		} else if (Status.equals("102")) { // 等待商家确认退货退款
			ll_msg.setVisibility(View.GONE);
			ll_btn.setVisibility(View.VISIBLE);
			// In state "102" the reject button is hidden, although a listener is still attached to
			// it.
			findViewById(R.id.setting_btn_clear1).setVisibility(View.GONE);
			findViewById(R.id.setting_btn_clear1).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(ReturnRefundDetail.this,
									RefuseReason.class);
							i.putExtra("refundId", refundId + "");
							i.putExtra("index",
									getIntent().getStringExtra("index") + "");
							startActivityForResult(i, 10);
						}
					});
			// tv_yes is the same view as setting_btn_clear, so this relabels the confirm button
			// used in state "102".
			tv_yes.setText("确认退货退款");
			findViewById(R.id.setting_btn_clear).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							Log.e("TKTH", refundId + "-确认退款 ID-");
							System.out.println("当前用户名字···"
									+ MyApplication.getInstance()
											.getCurrentUser().getRealName());
							AsyncHttpClient client = new AsyncHttpClient();
							RequestParams params = new RequestParams();
							Map<String, String> paramValues = new HashMap<String, String>();
							paramValues.put("refundId", refundId + "");
							paramValues.put("userId", MyApplication.getInstance()
									.getCurrentUser().getUserId()
									+ "");
							paramValues.put(
									"userName",
									MyApplication.getInstance()
											.getCurrentUser().getRealName());
							paramValues.put("sessionId", MyApplication
									.getInstance().getCurrentUser()
									.getSessionId());
							paramValues.put("appKey", Config.app_key);
							paramValues.put("method",
									Config.merchant_refund_finishRefundGoods);
							paramValues.put("version", "1.0");
							paramValues.put("format", "json");
							paramValues.put("locale", "zh_cn");
							// The signature covers exactly the fields put into paramValues above.
							// The request body below repeats each of them and then adds "sign".
							// Keep the two lists in step.
							sign = StringUtil.sign(paramValues,
									Config.app_secret);

							params.put("userId", MyApplication.getInstance()
									.getCurrentUser().getUserId()
									+ "");
							params.put("userName", MyApplication.getInstance()
									.getCurrentUser().getRealName());
							params.put("sessionId", MyApplication.getInstance()
									.getCurrentUser().getSessionId());
							params.put("appKey", Config.app_key);
							params.put("method",
									Config.merchant_refund_finishRefundGoods);
							params.put("version", "1.0");
							params.put("format", "json");
							params.put("locale", "zh_cn");
							params.put("refundId", refundId + "");
							params.put("sign", sign);
							client.post(Config.PATH, params,
									new AsyncHttpResponseHandler() {
										@Override
										public void onSuccess(int statusCode,
												Header[] headers,
												byte[] responseBody) {
											String response = new String(
													responseBody);
											Log.i("MSG", response);
											Gson g = new Gson();
											ResultCode rc = g.fromJson(
													response,
													new TypeToken<ResultCode>() {
													}.getType());
											// A non-empty solution is shown to the user as the
											// error text. Only otherwise is the body read again as
											// a BackResult to check isSuccess.
											if (rc.getSolution() != null
													&& rc.getSolution().length() > 0) {
												new ToastShow(
														getApplicationContext(),
														rc.getSolution())
														.show();
											} else {
												BackResult bs = g
														.fromJson(
																response,
																new TypeToken<BackResult>() {
																}
																		.getType());
												if (bs.getIsSuccess()) {
													new ToastShow(
															getApplicationContext(),
															"操作成功").show();
												} else {
													new ToastShow(
															getApplicationContext(),
															bs.getText()).show();
												}
											}
										}

										@Override
										public void onFailure(int statusCode,
												Header[] headers,
												byte[] responseBody,
												Throwable error) {
											Toast.makeText(getApplicationContext(),
													R.string.no_internet,
													Toast.LENGTH_SHORT).show();
										}

									});
						}
					});
		} else if (Status.equals("101")) { // 已确认商家处理
			ll_msg.setVisibility(View.VISIBLE);
			ll_btn.setVisibility(View.GONE);
			btn_msg.setText("等待买家寄回商品");
			findViewById(R.id.setting_btn_clear1).setVisibility(View.GONE);
		} else if (Status.equals("104")) { // 拒绝退货标签
			ll_msg.setVisibility(View.VISIBLE);
			ll_btn.setVisibility(View.GONE);
			btn_msg.setText("已拒绝退货标签");
			findViewById(R.id.setting_btn_clear1).setVisibility(View.GONE);
		} else { // 已取消退货标签
			ll_msg.setVisibility(View.VISIBLE);
			ll_btn.setVisibility(View.GONE);
			btn_msg.setText("用户取消退货标签");
			findViewById(R.id.setting_btn_clear1).setVisibility(View.GONE);
		}
		Log.e("Status", "" + Status);
		new TitleMenuUtil(this, "退货退款详情").show();

		getData();
	}

	private void initView() {
		btn_msg = (Button) findViewById(R.id.btn_msg);
		ll_btn = (LinearLayout) findViewById(R.id.ll_btn);
		ll_msg = (LinearLayout) findViewById(R.id.ll_msg);
		tv_yes = (TextView) findViewById(R.id.setting_btn_clear); // 同意退货按钮
		myAdapter = new ReturnrefundDeatilAdapter(this, myList);
		lv = (ListView) findViewById(R.id.lv);
		lv.setAdapter(myAdapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent(getApplicationContext(),
						MyGoodDetail.class);
				// The goods detail screen is opened with the goods id of the tapped row, passed as
				// a string.
				i.putExtra("goodsInfoId",
						"" + myList.get(position).getGoodsId());
				System.out.println("goodsInfoId" + myList.get(position).getId());
				startActivity(i);

			}
		});

		setting_btn_clear1 = (Button) findViewById(R.id.setting_btn_clear1);
		setting_btn_clear1.setOnClickListener(this);
		setting_btn_clear = (Button) findViewById(R.id.setting_btn_clear);
		setting_btn_clear.setOnClickListener(this);
		user_nickname = (TextView) findViewById(R.id.user_nickname);
		user_nickname1 = (TextView) findViewById(R.id.user_nickname1);
		byyuan = (TextView) findViewById(R.id.byyuan);
	}

	private void getData(){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", "merchant.refund.refundGoodsInfo");
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("refundId", refundId + "");
		// The sign is computed over paramValues, while the server receives params. Both maps must
		// carry the same keys and values, or the signature will not match. Any parameter added to
		// one must be added to the other before signing.
		sign = StringUtil.sign(paramValues, Config.app_secret);
		params.put("sessionId", sessionId);
		params.put("appKey", Config.app_key);
		params.put("method", "merchant.refund.refundGoodsInfo");
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("refundId", refundId);
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String response = new String(responseBody);
				Log.i("MSG", response);
				Gson g = new Gson();
				// Every response is first read as a ResultCode. A non-empty solution marks a
				// server-side error, and the body is then not treated as refund data.
				ResultCode rc = g.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				// When an error comes back, its solution is shown and the list stays as it was.
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					Toast.makeText(getApplicationContext(), rc.getSolution(),
							Toast.LENGTH_SHORT).show();
				} else {
					System.out.println("1231``");
					// The same JSON body is parsed a second time, now as the refund detail itself.
					// rg is kept in a field because the refund dialogs later read its freight.
					rg = g.fromJson(response, new TypeToken<RefundsGoods>() {
					}.getType());
					System.out.println("1231``");
					// The adapter holds this same list instance, so adding to it and calling
					// notifyDataSetChanged is what refreshes the ListView. The list holds this one
					// refund, also when getData is called again.
					myList.clear();
					myList.add(rg);
					if (myList.size() == 0) {
						Toast.makeText(getApplicationContext(),
								R.string.no_data, Toast.LENGTH_SHORT).show();
					} else {
						System.out.println(myList.get(0).getCreatedTimeFormat()
								+ "````");
						user_nickname.setText(rg.getUserNick());
						user_nickname1.setText(rg.getCount() + "件");
						byyuan.setText("￥" + rg.getMoneyByYuan());
						myAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void doReturn() {
		Intent i = new Intent(ReturnRefundDetail.this, SumbitGoodsInfo.class);
		// The activity is started with request code 9, the same code used by the logistics refund
		// button.
		i.putExtra("refundId", refundId + "");
		i.putExtra("index", getIntent().getStringExtra("index"));
		startActivityForResult(i, 9);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A refused (10) or handled (9) request goes back to the list with its index.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 显示退款dialog
	 */
	private void showDialogSelect() {
		final MallDialog mallDialog = new MallDialog(ReturnRefundDetail.this);
		View view = LayoutInflater.from(ReturnRefundDetail.this).inflate(
				R.layout.layout_refunddetail_selector_dialog, null);

		Button button01 = (Button) view.findViewById(R.id.refund_button01);
		button01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mallDialog.dismiss();

				// The dialog opens only once getData has set rg, so the freight is known here.
				if (rg != null && rg.getFreight() != 0) {
					// 弹退运费dialog
					showRefundFreightDialog();
				} else {
					// 直接退款
					refundSansGoods(false);
				}

			}
		});

		Button button02 = (Button) view.findViewById(R.id.refund_button02);
		button02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mallDialog.dismiss();
				// 物流退款
				Intent i = new Intent(ReturnRefundDetail.this,
						SumbitGoodsInfo.class);
				i.putExtra("refundId", refundId + "");
				i.putExtra("index", getIntent().getStringExtra("index") + "");

				// 有运费时显示退运费选项
				if (rg != null && rg.getFreight() != 0) {
					i.putExtra("freightLayoutVisible", true);
				}

				startActivityForResult(i, 9);
			}
		});

		// Touching outside does not close the dialog, so it only goes away through one of its
		// buttons.
		mallDialog.setCanceledOnTouchOutside(false);

		mallDialog.setView(view);

		// Any exception from show() is caught and printed, so a failed dialog never ends this
		// activity.
		try {
			mallDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示退运费dialog
	 */
	private void showRefundFreightDialog() {
		final MallDialog mallDialog = new MallDialog(ReturnRefundDetail.this);
		View view = LayoutInflater.from(ReturnRefundDetail.this).inflate(
				R.layout.layout_refunddetail_selector_dialog, null);

		// The same selector layout is reused here, with the prompt and both button labels
		// replaced. Button 01 means no freight refund and button 02 means refund the freight.
		TextView tv = (TextView) view.findViewById(R.id.refund_info);
		tv.setText("是否退运费");

		Button button01 = (Button) view.findViewById(R.id.refund_button01);
		button01.setText("不退");
		button01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mallDialog.dismiss();
				refundSansGoods(false);
			}
		});

		Button button02 = (Button) view.findViewById(R.id.refund_button02);
		button02.setText("退");
		button02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mallDialog.dismiss();
				refundSansGoods(true);
			}
		});

		mallDialog.setCanceledOnTouchOutside(false);

		mallDialog.setView(view);

		try {
			mallDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 直接退款请求接口
	private void refundSansGoods(boolean isneedRefundFreight) {
		AsyncHttpClient client = new AsyncHttpClient();
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method",
				"merchant.refund.finishRefundNotReturnGoods");
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("refundId", refundId + "");
		paramValues.put("userId", MyApplication.getInstance().getCurrentUser().getUserId()
				+ "");
		paramValues.put("userName", MyApplication.getInstance()
				.getCurrentUser().getRealName());

		if (isneedRefundFreight) {
			// The server receives the freight choice as "1" for refund and "0" for no refund.
			paramValues.put("needRefundFreight", "1");
		} else {
			paramValues.put("needRefundFreight", "0");
		}

		// needRefundFreight is part of the signed fields, so it has to be set in paramValues
		// before this call and sent with the same value in params.
		sign = StringUtil.sign(paramValues, Config.app_secret);

		RequestParams params = new RequestParams();

		params.put("sessionId", sessionId);
		params.put("appKey", Config.app_key);
		params.put("method",
				"merchant.refund.finishRefundNotReturnGoods");
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("refundId", refundId + "");
		params.put("userId", MyApplication.getInstance().getCurrentUser().getUserId()
				+ "");
		params.put("userName", MyApplication.getInstance()
				.getCurrentUser().getRealName());

		if (isneedRefundFreight) {
			params.put("needRefundFreight", "1");
		} else {
			params.put("needRefundFreight", "0");
		}

		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String response = new String(responseBody);
				Log.i("MSG", response);
				Gson g = new Gson();
				ResultCode rc = g.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					Toast.makeText(getApplicationContext(), rc.getSolution(),
							Toast.LENGTH_SHORT).show();
				} else {
					// The success dialog appears only when there is no solution text and the
					// result reports success. A failure without a solution shows nothing.
					if(rc.isSuccess()){
						showRefundSuccessDialog();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 退款成功弹框
	private void showRefundSuccessDialog() {
		final MallDialog mallDialog = new MallDialog(ReturnRefundDetail.this);
		View view = LayoutInflater.from(ReturnRefundDetail.this).inflate(
				R.layout.layout_refunddetail_selector_dialog, null);

		TextView tv = (TextView) view.findViewById(R.id.refund_info);
		tv.setText("恭喜你,退款成功!");

		Button button01 = (Button) view.findViewById(R.id.refund_button01);
		button01.setText("返回首页");
		button01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mallDialog.dismiss();

				Intent i = new Intent(ReturnRefundDetail.this,
						MainActivity.class);
				// CLEAR_TOP brings an existing MainActivity in this task to the front and closes
				// the activities above it. This activity is then finished explicitly as well.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);

				finish();
			}
		});

		Button button02 = (Button) view.findViewById(R.id.refund_button02);
		button02.setText("继续");
		button02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mallDialog.dismiss();
				// "Continue" just closes this detail screen and goes back to the previous one.
				finish();
			}
		});

		mallDialog.setCanceledOnTouchOutside(false);

		mallDialog.setView(view);

		try {
			mallDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
