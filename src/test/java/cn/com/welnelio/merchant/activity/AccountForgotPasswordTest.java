/*
 * Drives the forgot-password flow in one test, from the login screen through the account name and
 * the code check, which shows the masked phone. With no code sent, the check refuses at once and
 * starts no screen. The code 1234567 gets past the check screen, but the password change then
 * fails with the invalid-code toast. The test goes back to the same CheckCode screen, types the
 * code the test server issued for the phone, sets matching passwords and logs in with the new one.
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.UiTest;

/** Forgot password: account name, SMS code (checked by the server), new password twice, then log in with it. */
public class AccountForgotPasswordTest extends UiTest {

	@Test
	public void aNewPasswordSetThroughTheSmsCodeLogsIn() {
		LoginActivity login = open(LoginActivity.class);
		tap(login, R.id.login_text_forget);
		FrogetPass forgot = next(FrogetPass.class);
		type(forgot, R.id.changepass_edit_name, "merchant");
		tap(forgot, R.id.next_sure);

		CheckCode check = next(CheckCode.class);
		assertEquals("merchant", text(check, R.id.name2));
		assertEquals("138****0000", text(check, R.id.tel2));
		tap(check, R.id.next_sure);
		// With no code entered, the refusal happens at once, so the latest toast is read without
		// waiting.
		assertEquals("验证码错误", latestToast());
		// getNextStartedActivity also takes the intent off the queue, so a later check sees only
		// later starts.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		tap(check, R.id.gb_text_CODE1);
		waitForToast("验证码已发送");
		type(check, R.id.code, "1234567");
		tap(check, R.id.next_sure);
		ChangePass wrong = next(ChangePass.class);
		type(wrong, R.id.sent_name, "abc999");
		type(wrong, R.id.express_adress, "abc999");
		tap(wrong, R.id.next_sure);
		waitForToast("验证码错误或已失效，请重新获取验证码");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// The earlier CheckCode instance is reused; the server hands out the real code for that
		// phone number.
		type(check, R.id.code, server.smsCode("13800000000"));
		tap(check, R.id.next_sure);
		ChangePass change = next(ChangePass.class);
		type(change, R.id.sent_name, "abc999");
		type(change, R.id.express_adress, "abc998");
		tap(change, R.id.next_sure);
		// The mismatch is caught on screen at once, before any request.
		assertEquals("密码不一致", latestToast());
		type(change, R.id.express_adress, "abc999");
		tap(change, R.id.next_sure);

		submitLogin(next(LoginActivity.class), "merchant", "abc999");
		next(MainActivity.class);
	}
}
