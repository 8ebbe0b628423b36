/*
 * Shows one goods item's name, price, stock and picture. onCreate reads the session from the
 * "Welnelio" preferences and the item id from the intent, then calls getGoodsInfo. getGoodsInfo
 * posts a signed request, and its callback either handles the error envelope or passes the parsed
 * "goodsInfo" object to showGoods. The session must be read before the request is built, because
 * it is one of the signed parameters.
 */
package cn.com.welnelio.merchant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.welnelio.merchant.activity.BaseActivity;
import cn.com.welnelio.merchant.activity.LoginActivity;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.GoodsEntity;
import cn.com.welnelio.merchant.util.ImageCacheUtil;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情: one goods item, by the String extra "goodsInfoId".
 */
public class MyGoodDetail extends BaseActivity {

	/**
	 * Set from the intent in onCreate before getGoodsInfo runs, and sent both in the signed map
	 * and in the posted parameters.
	 */
	private String goodsInfoId;
	private String sessionId;
	private String sign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_detail);
		new TitleMenuUtil(this, "商品详情").show();
		SharedPreferences preferences = getSharedPreferences("Welnelio", MODE_PRIVATE);
		// LoginActivity.loginSuccess writes this key into the same preferences file.
		sessionId = preferences.getString("sessionId", "sessionId");
		goodsInfoId = getIntent().getStringExtra("goodsInfoId");
		getGoodsInfo();
	}

	private void getGoodsInfo() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The map is only the input to the signature, and params is what is posted. Both must list
		// the same pairs, because the sign is computed over the map alone.
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_goods_info);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("goodsInfoId", goodsInfoId);
		paramValues.put("sessionId", sessionId);
		// Config.app_secret goes only into the signature and is never put into params.
		sign = StringUtil.sign(paramValues, Config.app_secret);
		params.put("appKey", Config.app_key);
		params.put("method", Config.merchant_goods_info);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("goodsInfoId", goodsInfoId);
		params.put("sessionId", sessionId);
		params.put("sign", sign);
		// The request is asynchronous, so the screen stays empty until onSuccess runs with the
		// reply.
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String msg = new String(responseBody);
				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(msg, new TypeToken<ResultCode>() {
				}.getType());
				// A non-empty solution marks an error reply. Only code "21" leaves the screen; any
				// other code just shows the message.
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					if (rc.getCode().equals("21")) {// 登录过期
						((MyApplication) getApplication()).exit();
						startActivity(new Intent(MyGoodDetail.this,
								LoginActivity.class));
						finish();
					} else {
						new ToastShow(MyGoodDetail.this, rc.getMessage()).show();
					}
				} else {
					try {
						// The body is parsed a second time, now as a JSONObject, and the raw
						// "goodsInfo" string is mapped by Gson to a GoodsEntity. If that key is
						// missing, getString throws, the trace is printed and no field is filled.
						JSONObject jsonObject = new JSONObject(msg);
						showGoods(gson.fromJson(jsonObject.getString("goodsInfo"),
								GoodsEntity.class));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}
		});
	}

	/**
	 * Price is shown after a yuan sign and stock after the label 库存:, with both values taken
	 * straight from the entity.
	 */
	private void showGoods(GoodsEntity goods) {
		((TextView) findViewById(R.id.my_tv_name)).setText(goods.getName());
		((TextView) findViewById(R.id.tv_price)).setText("￥" + goods.getPrice());
		((TextView) findViewById(R.id.kucun)).setText("库存:" + goods.getStock());
		// Same image URL as the goods list rows: IMAGE_PATH + path + ".jpg".
		ImageCacheUtil.IMAGE_CACHE.get(Config.IMAGE_PATH + goods.getGoodsImagePath() + ".jpg",
				(ImageView) findViewById(R.id.image));
	}
}
