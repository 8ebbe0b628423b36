/*
 * Collects a merchant's written reason for refusing a refund-goods request and posts it to the
 * server method merchant.refund.refuseRefundGoods. onCreate reads the refund id and an index from
 * the launching intent, and initView wires the submit button to getData. getData runs check first,
 * which reads the text box into refuseReason, and only then builds and signs the request. On a
 * successful reply the activity returns RESULT_OK carrying the same index back to its caller and
 * finishes.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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

public class RefuseReason extends BaseActivity {
	private EditText refuse_name;
	private TextView sure;
	/**
	 * refundGoodsId is read from the "refundId" extra; refuseReason is written only by check(), so
	 * getData must call check() before reading it.
	 */
	private String refundGoodsId,sign,refuseReason;
	/**
	 * Passed back unchanged in the result intent, as a String extra.
	 */
	private String index;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refuse_reson);	
		refundGoodsId=getIntent().getStringExtra("refundId");
		index = getIntent().getStringExtra("index");
		Log.e("refundId", refundGoodsId);
		initView();
	}
	private void getData() {
		if(check()){
	    	AsyncHttpClient client = new AsyncHttpClient();
	    	RequestParams params = new RequestParams();
	    	// paramValues mirrors every posted field except sign, and sign is computed over this
	    	// map, so any field added to params must be added here too to keep the two in step.
	    	Map<String, String> paramValues = new HashMap<String, String>();
			paramValues.put("refundGoodsId", refundGoodsId);
			paramValues.put("sessionId", MyApplication.getInstance().getCurrentUser().getSessionId());
			paramValues.put("appKey", Config.app_key);
			paramValues.put("method", "merchant.refund.refuseRefundGoods");
			paramValues.put("version", "1.0");
			paramValues.put("format", "json");
			paramValues.put("locale", "zh_cn");
			paramValues.put("refuseReason", refuseReason);
			sign = StringUtil.sign(paramValues, Config.app_secret);
			params.put("sessionId", MyApplication.getInstance().getCurrentUser().getSessionId());
			params.put("appKey", Config.app_key);
			params.put("method", "merchant.refund.refuseRefundGoods");
			params.put("version", "1.0");
			params.put("format", "json");
			params.put("locale", "zh_cn");
			params.put("refundGoodsId", refundGoodsId);
			params.put("refuseReason", refuseReason);
			params.put("sign", sign);
	    	client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
	    	    @Override
	    	    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	    	    	String response = new String(responseBody);
	    			Log.i("MSG", response);
	    			Gson gson = new Gson();
	    			// The reply is parsed twice: first as ResultCode, where a non-empty solution
	    			// is shown as the message; otherwise as BackResult, whose isSuccess flag picks
	    			// success or the server's text.
	    			ResultCode rc = gson.fromJson(response,
	    					new TypeToken<ResultCode>() {
	    					}.getType());
	    			if (rc.getSolution() != null && rc.getSolution().length() > 0) {
	    				new ToastShow(RefuseReason.this, rc.getSolution()).show();
	    			} else {
	    				BackResult bs=gson.fromJson(response,new TypeToken<BackResult>(){}.getType());
	    				if(bs.getIsSuccess()){
	    					// Only this path sets a result; on any other reply the screen stays
	    					// open so the reason can be edited and resent.
	    					Intent i1=new Intent();
	    					i1.putExtra("index", index);
	    					setResult(RESULT_OK, i1);
	    					finish();
	    					new ToastShow(RefuseReason.this, "操作成功").show();
	    				}else{
	    					new ToastShow(RefuseReason.this, bs.getText()).show();
	    				}
	    			}
	    	    }

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						Throwable error) {


				}
	    	});
		}
	 
}	private Boolean check(){
		// Returns true only when the reason has characters left after StringUtil.replaceBlank; for
		// example, input made only of spaces gives length 0, a toast, and false.
		Boolean b=null;
		refuseReason = refuse_name.getText().toString();
		if(StringUtil.replaceBlank(refuseReason).length() == 0){
			Toast.makeText(getApplicationContext(), "请写拒绝理由", 1000).show();
			b=false;
		}else{
			b=true;
		}
		return b;
	}
	private void initView() {
		refuse_name=(EditText) findViewById(R.id.refuse_name);
		new TitleMenuUtil(this, "拒绝退货").show();
		/* 提交 */
		sure = (TextView) findViewById(R.id.next_sure);
		sure.setVisibility(View.VISIBLE);
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
			}
		});
	}

}
