/*
 * Exercises the login screen end to end: correct credentials must leave the session id, merchant
 * id and user name in shared preferences and set the application's current chat user, while a
 * wrong password or an empty field must only raise a toast and start no other activity.
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.UiTest;

public class LoginTest extends UiTest {

	@Test
	public void rightNameAndPasswordReachTheHubWithTheSessionStored() {
		login();
		SharedPreferences prefs = preferences();
		// The default here equals the key, so this assertion fails when no session id was stored
		// at all.
		assertNotEquals("sessionId", prefs.getString("sessionId", "sessionId"));
		assertEquals(1L, prefs.getLong("merchantId", 10000));
		assertEquals("merchant", prefs.getString("username", ""));
		assertEquals("merchant1", MyApplication.getInstance().getCurrentUser().getChatUser());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessage() {
		submitLogin(open(LoginActivity.class), "merchant", "654321");
		waitForToast("用户名或密码错误");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void anEmptyNameOrPasswordIsRefused() {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_edit_pass, "123456");
		tap(login, R.id.login_linear_login);
		// Checked right after the tap with no wait, so this refusal must be shown synchronously.
		assertEquals("用户名不能为空", latestToast());
		type(login, R.id.login_edit_name, "merchant");
		type(login, R.id.login_edit_pass, "");
		tap(login, R.id.login_linear_login);
		assertEquals("密码不能为空", latestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
