/*
 * Checks what Welcome does at start-up against the stub backend, for each case of cached
 * dictionary. With nothing cached, or with a stale dataVersion, it fetches and stores the
 * dictionary and then opens login. With a current version it stays and leaves the cache as it is.
 * Each test fills the preferences before it opens Welcome.
 */
package cn.com.welnelio.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import cn.com.welnelio.merchant.activity.LoginActivity;

/** Start: Welcome fetches the express dictionary when none is cached, else only checks its version. */
public class AccountStartTest extends UiTest {

	@Test
	public void withoutACachedDictionaryWelcomeFetchesAndStoresItThenOpensLogin() {
		Welcome welcome = open(Welcome.class);
		next(LoginActivity.class);
		assertTrue(welcome.isFinishing());
		// The dictionary is stored as the JSON text of the server's list, so the check is a
		// substring match on one entry.
		assertTrue(preferences().getString("ExpressDictList", "").contains("\"expressName\":\"顺丰速运\""));
		assertEquals("3", preferences().getString("dataVersion", ""));
	}

	@Test
	public void withACurrentCachedDictionaryWelcomeChecksTheVersionAndStays() {
		// Version "3" is the one the fetch stores, so it counts as current. The list differs from
		// the server's, so any overwrite would show.
		preferences().edit().putString("ExpressDictList", "[{\"expressName\":\"EMS\",\"expressCode\":\"ems\"}]")
				.putString("dataVersion", "3").commit();
		Welcome welcome = open(Welcome.class);
		// Welcome logs the check's reply under "dzq" when it has handled it.
		waitUntil("the version check's reply", () -> ShadowLog.getLogsForTag("dzq").stream()
				.anyMatch(l -> l.msg.contains("EO2016")));
		// Runs anything the reply's handler posted, so a start it queued would appear before the
		// checks below.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(welcome.isFinishing());
		assertEquals("[{\"expressName\":\"EMS\",\"expressCode\":\"ems\"}]", preferences().getString("ExpressDictList", ""));
	}

	@Test
	public void aStaleCachedDictionaryIsFetchedAgainAndLoginOpens() {
		// Version "2" differs from the server's "3", which makes Welcome fetch again and replace
		// the empty cached list.
		preferences().edit().putString("ExpressDictList", "[]").putString("dataVersion", "2").commit();
		open(Welcome.class);
		next(LoginActivity.class);
		assertEquals("3", preferences().getString("dataVersion", ""));
		assertTrue(preferences().getString("ExpressDictList", "").contains("顺丰速运"));
	}
}
