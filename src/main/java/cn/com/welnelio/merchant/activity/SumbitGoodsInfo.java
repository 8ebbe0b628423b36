/*
 * Collects the return-delivery contact details for one refund and submits them as a signed
 * "merchant.refund.agreeRefundGoods" request. onCreate reads the refund id, a list index and
 * whether to show the freight choice from the starting intent, and initView wires the confirm
 * button to getData. getData calls check() first, which copies the five text fields into the rec*
 * fields and stops at the first invalid one. On a successful reply the activity returns RESULT_OK
 * with the same index it received and finishes, so the caller can find the row it opened.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.BackResult;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.TitleMenuUtil;
import cn.com.welnelio.merchant.util.ToastShow;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 功能：填写物流信息
 * 
 */
public class SumbitGoodsInfo extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener {

	private EditText sent_name;
	private EditText express_adress;
	private EditText sent_tel;
	private EditText sent_tel2;
	private EditText sent_code;
	private TextView sure;
	/**
	 * Only changes through the radio group, whose listener is attached only when the freight
	 * layout is shown; otherwise every request sends needRefundFreight "0".
	 */
	private boolean isNeedRefundFreight = false;
	private String refundGoodsId;
	private String receiver;
	private String recAddress;
	private String recMobile;
	private String recPostcode;
	private String recTele;
	private String sign;
	private boolean freightLayoutVisible = false;
	private String index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submitgoodinfo);
		refundGoodsId = getIntent().getStringExtra("refundId");
		// Passed back unchanged in the result intent so the caller knows which row the submission
		// was for.
		index = getIntent().getStringExtra("index");
		freightLayoutVisible = getIntent().getBooleanExtra(
				"freightLayoutVisible", false);
		Log.e("refundId", refundGoodsId);
		initView();
	}

	/**
	 * 提交退货信息
	 */
	private void getData() {
		if (check()) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			Map<String, String> paramValues = new HashMap<String, String>();
			paramValues.put("refundGoodsId", refundGoodsId);
			// The session id comes from the application's current user, not from preferences; the
			// same value is read again for params below.
			paramValues.put("sessionId", MyApplication.getInstance()
					.getCurrentUser().getSessionId());
			paramValues.put("appKey", Config.app_key);
			paramValues
					.put("method", "merchant.refund.agreeRefundGoods");
			paramValues.put("version", "1.0");
			paramValues.put("format", "json");
			paramValues.put("locale", "zh_cn");
			paramValues.put("receiver", receiver);
			paramValues.put("recAddress", recAddress);
			paramValues.put("recMobile", recMobile);
			paramValues.put("recPostcode", recPostcode);
			paramValues.put("recTele", recTele);
			// The flag is encoded as "1" or "0" in both the signed map and the request.
			if (isNeedRefundFreight) {
				paramValues.put("needRefundFreight", "1");
			} else {
				paramValues.put("needRefundFreight", "0");
			}
		
			// The signature covers every key in paramValues, which mirrors params exactly; a field
			// added to one map must be added to the other before this line.
			sign = StringUtil.sign(paramValues, Config.app_secret);
	
			params.put("sessionId", MyApplication.getInstance().getCurrentUser()
					.getSessionId());
			params.put("appKey", Config.app_key);
			params.put("method", "merchant.refund.agreeRefundGoods");
			params.put("version", "1.0");
			params.put("format", "json");
			params.put("locale", "zh_cn");
			params.put("refundGoodsId", refundGoodsId);
			params.put("receiver", receiver);
			params.put("recAddress", recAddress);
			params.put("recMobile", recMobile);
			params.put("recPostcode", recPostcode);
			params.put("recTele", recTele);
			if (isNeedRefundFreight) {
				params.put("needRefundFreight", "1");
			} else {
				params.put("needRefundFreight", "0");
			}
			
			params.put("sign", sign);

			client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String Msg = new String(responseBody);
					Log.i("MSG", Msg);
					Gson gson = new Gson();
					ResultCode resultCode = gson.fromJson(Msg,
							new TypeToken<ResultCode>() {
							}.getType());
					// A non-empty solution is shown as the toast text; only otherwise is the body
					// parsed again as a BackResult.
					if (resultCode.getSolution() != null
							&& resultCode.getSolution().length() > 0) {
						new ToastShow(SumbitGoodsInfo.this, resultCode
								.getSolution()).show();
					} else {
						BackResult backResult = gson.fromJson(Msg,
								new TypeToken<BackResult>() {
								}.getType());
						if (backResult.getIsSuccess()) {
							Intent intent = new Intent();
							intent.putExtra("index", index);
							// setResult is called before finish so the caller receives RESULT_OK
							// with the index.
							setResult(RESULT_OK, intent);
							finish();
							new ToastShow(SumbitGoodsInfo.this, "操作成功").show();
						} else {
							new ToastShow(SumbitGoodsInfo.this, backResult
									.getText()).show();
						}

					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
				}
			});
		}
	}

	/**
	 * Checks the fields in the order receiver, address, mobile, postcode, and shows a toast for
	 * the first one that fails. Each check runs on StringUtil.replaceBlank of the value, but the
	 * raw text is what gets sent. The mobile must be exactly 11 characters after that call, so 10
	 * or 12 is refused; recTele is never checked and may be empty.
	 */
	private Boolean check() {
		boolean result = false;
		receiver = sent_name.getText().toString();
		recAddress = express_adress.getText().toString();
		recMobile = sent_tel.getText().toString();
		recPostcode = sent_code.getText().toString();
		recTele = sent_tel2.getText().toString();
		if (StringUtil.replaceBlank(receiver).length() == 0) {
			Toast.makeText(getApplicationContext(), "收货人不能为空", 1000).show();
		} else if (StringUtil.replaceBlank(recAddress).length() == 0) {
			Toast.makeText(getApplicationContext(), "收货人地址不能为空", 1000).show();
		} else if (StringUtil.replaceBlank(recMobile).length() != 11) {
			Toast.makeText(getApplicationContext(), "手机号非法", 1000).show();
		} else if (StringUtil.replaceBlank(recPostcode).length() == 0) {
			Toast.makeText(getApplicationContext(), "邮编不能为空", 1000).show();
		} else {
			result = true;
		}
		return result;
	}

	private void initView() {
		sent_name = (EditText) findViewById(R.id.sent_name);
		express_adress = (EditText) findViewById(R.id.express_adress);
		sent_tel = (EditText) findViewById(R.id.sent_tel);
		sent_code = (EditText) findViewById(R.id.sent_code);
		sent_tel2 = (EditText) findViewById(R.id.sent_tel2);
		if (freightLayoutVisible) {
			findViewById(R.id.freight_layout).setVisibility(View.VISIBLE);
			RadioGroup rg = (RadioGroup) findViewById(R.id.send_refund_feight_rg);
			rg.setOnCheckedChangeListener(this);
		} else {
			findViewById(R.id.freight_layout).setVisibility(View.GONE);
		}
		new TitleMenuUtil(SumbitGoodsInfo.this, "填写收货信息").show();
		sure = (TextView) findViewById(R.id.next_sure);
		sure.setVisibility(View.VISIBLE);
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
			}
		});
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ids other than the two freight buttons leave the flag as it was.
		switch (checkedId) {
		case R.id.send_refund_feight:
			isNeedRefundFreight = true;
			break;
		case R.id.send_no_refund_feight:
			isNeedRefundFreight = false;
			break;
		}
	}
}
