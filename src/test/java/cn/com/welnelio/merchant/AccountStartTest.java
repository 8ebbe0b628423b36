package cn.com.welnelio.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import cn.com.welnelio.merchant.activity.LoginActivity;

/** Start: Welcome fetches the express dictionary when none is cached, else only checks its version. */
public class AccountStartTest extends UiTest {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Welnelio", Context.MODE_PRIVATE);
	}

	@Test
	public void withoutACachedDictionaryWelcomeFetchesAndStoresItThenOpensLogin() {
		Welcome welcome = open(Welcome.class);
		next(LoginActivity.class);
		assertTrue(welcome.isFinishing());
		assertTrue(prefs().getString("ExpressDictList", "").contains("\"expressName\":\"顺丰速运\""));
		assertEquals("3", prefs().getString("dataVersion", ""));
	}

	@Test
	public void withACurrentCachedDictionaryWelcomeChecksTheVersionAndStays() {
		prefs().edit().putString("ExpressDictList", "[{\"expressName\":\"EMS\",\"expressCode\":\"ems\"}]")
				.putString("dataVersion", "3").commit();
		Welcome welcome = open(Welcome.class);
		// Welcome logs the check's reply under "dzq" when it has handled it.
		waitUntil("the version check's reply", () -> ShadowLog.getLogsForTag("dzq").stream()
				.anyMatch(l -> l.msg.contains("EO2016")));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(welcome.isFinishing());
		assertEquals("[{\"expressName\":\"EMS\",\"expressCode\":\"ems\"}]", prefs().getString("ExpressDictList", ""));
	}

	@Test
	public void aStaleCachedDictionaryIsFetchedAgainAndLoginOpens() {
		prefs().edit().putString("ExpressDictList", "[]").putString("dataVersion", "2").commit();
		open(Welcome.class);
		next(LoginActivity.class);
		assertEquals("3", prefs().getString("dataVersion", ""));
		assertTrue(prefs().getString("ExpressDictList", "").contains("顺丰速运"));
	}
}
