package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.UiTest;

public class LoginTest extends UiTest {

	@Test
	public void rightNameAndPasswordReachTheHubWithTheSessionStored() {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_edit_name, "merchant");
		type(login, R.id.login_edit_pass, "123456");
		tap(login, R.id.login_linear_login);
		next(MainActivity.class);
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Welnelio", Context.MODE_PRIVATE);
		assertNotEquals("sessionId", prefs.getString("sessionId", "sessionId"));
		assertEquals(1L, prefs.getLong("merchantId", 10000));
		assertEquals("merchant", prefs.getString("username", ""));
		assertEquals("merchant1", MyApplication.getInstance().getCurrentUser().getChatUser());
	}
}
