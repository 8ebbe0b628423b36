/*
 * Checks the hub shown after login and the settings reached from it. One test taps every area and
 * checks that the started intent names the expected activity and resolves through the package
 * manager. Other tests check the about screen's version, the store info screen opening from the
 * shop name and closing on back, and logging out. The logout test reads the session id from
 * preferences. It then calls the order list method over HTTP outside the app with that session,
 * until the server's answer code becomes "21".
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.UiTest;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.util.StringUtil;

/** The hub and the settings reached from it: each area's screen, about, store info, log out. */
public class AccountHubTest extends UiTest {

	@Test
	public void theHubOpensEachAreasScreen() {
		MainActivity hub = login();
		// LinkedHashMap keeps the taps in insertion order, so each getNextStartedActivity pops the
		// intent of the tap just made.
		Map<Integer, Class<? extends Activity>> areas = new LinkedHashMap<>();
		areas.put(R.id.shop_name, StoreInfo.class);
		areas.put(R.id.more, Setting.class);
		areas.put(R.id.top_head_right_textView, ChatRoomListActivity.class);
		areas.put(R.id.main_rl_jrdd, TodayOederActivity.class);
		areas.put(R.id.main_rl_dfh, WaitForSendGoodsActivity.class);
		areas.put(R.id.main_rl_qbdd, AllOederActivity.class);
		areas.put(R.id.tk_rl, BackPay.class);
		areas.put(R.id.tkth_rl, RefundList.class);
		areas.put(R.id.main_rl_xpl, NewCommentsActivity.class);
		areas.put(R.id.spgl_rl, MerchantManager.class);
		areas.put(R.id.cwl_rl, SearchLogistics.class);
		// Each area's screen is opened and tested with its area; here: the hub starts it, and
		// Android finds it in the manifest.
		for (Map.Entry<Integer, Class<? extends Activity>> area : areas.entrySet()) {
			tap(hub, area.getKey());
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// If a tap starts nothing, started is null and this line throws.
			assertEquals(area.getValue().getName(), started.getComponent().getClassName());
			assertNotNull(hub.getPackageManager().resolveActivity(started, 0));
		}
	}

	@Test
	public void aboutShowsTheVersion() {
		Setting setting = open(Setting.class);
		tap(setting, R.id.setting_rl_about);
		assertEquals("版本号：V1.0", text(next(About.class), R.id.tv_version));
	}

	@Test
	public void storeInfoOpensFromTheShopNameAndCloses() {
		MainActivity hub = login();
		assertEquals("维尼优品小店", text(hub, R.id.shop_name));
		tap(hub, R.id.shop_name);
		StoreInfo info = next(StoreInfo.class);
		tap(info, R.id.titleback_linear_back);
		assertTrue(info.isFinishing());
	}

	@Test
	public void logOutReturnsToLoginAndEndsTheSession() {
		MainActivity hub = login();
		String session = preferences().getString("sessionId", "");
		// The session must still be live before logout; otherwise the final wait would pass at
		// once.
		assertNotEquals("21", orderListCode(session));
		tap(hub, R.id.more);
		tap(next(Setting.class), R.id.setting_btn_clear);
		// a new task without the hub and the screens under it
		int clearing = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Masking to the two bits ignores any other flags on the intent and requires both of them
		// to be set.
		assertEquals(clearing, nextStarted(LoginActivity.class, WAIT_MILLIS).getFlags() & clearing);
		// The client forgets the user at once, while the server side is polled below.
		assertNull(MyApplication.getInstance().getCurrentUser());
		waitUntil("the server to end the session", () -> "21".equals(orderListCode(session)));
	}

	/** A signed merchant.order.list call with this session, made directly: the answer's code. */
	private static String orderListCode(String sessionId) {
		// TreeMap keeps the parameters sorted by key, so both the signature input and the form
		// body follow key order.
		Map<String, String> p = new TreeMap<>();
		p.put("appKey", Config.app_key);
		p.put("method", Config.merchant_order_list);
		p.put("version", "1.0");
		p.put("format", "json");
		p.put("locale", "zh_cn");
		p.put("sessionId", sessionId);
		// The signature is computed over the six pairs before it is added, so it never covers
		// itself.
		p.put("sign", StringUtil.sign(p, Config.app_secret));
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet()) {
			// Writes key=value pairs joined by &, with none before the first, and URL-encodes only
			// the values, as UTF-8.
			body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=')
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		try {
			// setDoOutput makes HttpURLConnection send a POST once the output stream is taken.
			HttpURLConnection c = (HttpURLConnection) new URL(Config.PATH).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// An HTTP error status makes getInputStream throw an IOException. It is rethrown
			// unchecked below, so this method can be called from the waitUntil lambda.
			try (InputStream in = c.getInputStream()) {
				String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				// Only the code field of the JSON reply is read, through ResultCode.
				return new Gson().fromJson(reply, ResultCode.class).getCode();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
