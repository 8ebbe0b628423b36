package cn.com.welnelio.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import cn.com.welnelio.merchant.activity.LoginActivity;
import cn.com.welnelio.merchant.activity.Setting;

/** The intro guide: three pages; the last one leads to login, or back to Setting when opened as help. */
public class AccountGuideTest extends UiTest {

	/** Swipes the guide to its last page and answers that page. */
	private static View lastPage(FirstShow guide) {
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_yindao);
		// The guide must have exactly three pages, with index 2 the last.
		assertEquals(3, pager.getAdapter().getCount());
		// Moved one page at a time, as two swipes would move it.
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		// Runs the pager's posted work before the current page is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(2, pager.getCurrentItem());
		// The page area around goto_login is what Setting's help flow taps.
		return (View) guide.findViewById(R.id.goto_login).getParent();
	}

	@Test
	public void theGuideFromWelcomeEndsInLogin() {
		// A current cached dictionary keeps Welcome itself from opening login.
		preferences().edit().putString("ExpressDictList", "[]").putString("dataVersion", "3").commit();
		Welcome welcome = open(Welcome.class);
		tap(welcome, R.id.first);
		FirstShow guide = next(FirstShow.class);
		lastPage(guide);
		tap(guide, R.id.goto_login);
		// Fails unless LoginActivity is the next activity started.
		next(LoginActivity.class);
		assertTrue(guide.isFinishing());
	}

	@Test
	public void helpFromSettingShowsTheGuideAndItsLastPageReturnsToSetting() {
		Setting setting = open(Setting.class);
		tap(setting, R.id.setting_rl_help);
		FirstShow guide = next(FirstShow.class);
		// Opened as help, tapping the page itself returns to Setting.
		lastPage(guide).performClick();
		next(Setting.class);
		assertTrue(guide.isFinishing());
	}
}
