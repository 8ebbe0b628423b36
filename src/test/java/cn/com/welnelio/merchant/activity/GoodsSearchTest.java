/*
 * Checks the goods searches against the test server. SearchGood, opened from goods management,
 * searches only the tab it came from, by name or goods number. It keeps a keyword history apart
 * from the order search's and can clear it. SearchGoodsInfo searches all nine goods and offers its
 * past terms when opened again. Both go through failed, offline, faulty and empty replies, a
 * load-more overtaken by a new search, and pull-down refreshes, using spinning, pullAgain and
 * settle from GoodsManagerTest. Lists are read from laid-out rows, and the tall screen qualifier
 * keeps a page in view.
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.SearchGood;
import cn.com.welnelio.merchant.SearchGoodsInfo;
import cn.com.welnelio.merchant.UiTest;
import cn.com.welnelio.merchant.util.XListView;

/** 商品搜索: by name and by goods number, with the keyword history. */
@Config(qualifiers = "w360dp-h1400dp")
public class GoodsSearchTest extends UiTest {

	private static final String APPLE = "烟台红富士苹果 5斤装";

	@Test
	public void searchesByNameAndByGoodsNumberAndKeepsTheKeywords() {
		MainActivity hub = login();
		tap(hub, R.id.spgl_rl);
		tap(next(MerchantManager.class), R.id.search);
		SearchGood search = next(SearchGood.class);
		// Before any search, the history holds one placeholder row.
		assertEquals(Collections.singletonList("没有搜索记录"), history(search));

		searchFor(search, R.id.myeditText, "苹果");
		waitUntil("the apples", () -> names(search).equals(Collections.singletonList(APPLE)));
		askForMore(search, R.id.order_listview);
		// Clearing the field brings the history back, with the keyword above the clear row.
		type(search, R.id.myeditText, "");
		assertEquals(Arrays.asList("苹果", "清除搜索记录"), history(search));

		searchFor(search, R.id.myeditText, "1002"); // the goods number, from page 1 again
		waitUntil("goods 1002", () -> names(search).equals(Collections.singletonList("赣南脐橙 10斤装")));
		askForMore(search, R.id.order_listview);
		type(search, R.id.myeditText, "");
		// The newest keyword comes first, 1002 above 苹果, with the clear row last.
		assertEquals(Arrays.asList("1002", "苹果", "清除搜索记录"), history(search));

		// Tapping a keyword fills the field with it and searches again.
		tapHistory(search, "苹果");
		waitUntil("the apples again", () -> names(search).equals(Collections.singletonList(APPLE)));
		assertEquals("苹果", text(search, R.id.myeditText));

		// order search keeps a history of its own
		tap(hub, R.id.main_rl_dfh);
		tap(next(WaitForSendGoodsActivity.class), R.id.search);
		// An empty order history shows that goods keywords are not shared with it.
		assertEquals(Collections.singletonList("没有搜索记录"), history(next(SearchOrderActivity.class)));

		// The goods search screen is still there under the others, so its field and history are
		// used again.
		type(search, R.id.myeditText, "");
		tapHistory(search, "清除搜索记录");
		assertEquals(Collections.singletonList("没有搜索记录"), history(search));
	}

	@Test
	public void searchLooksOnlyInTheTabItCameFromAndSaysWhenNothingMatches() {
		SearchGood search = openSearch(true); // from 待上架
		searchFor(search, R.id.myeditText, "苹果"); // on sale, so not found here
		waitUntil("the no-goods notice", () -> shown(search, R.id.eva_nodata));
		assertEquals("您没有相关的商品", text(search, R.id.norecord_text_to));

		type(search, R.id.myeditText, "");
		searchFor(search, R.id.myeditText, "蜂蜜");
		waitUntil("the honey", () -> names(search).equals(Collections.singletonList("野生土蜂蜜 500g")));
		// A match hides the notice left by the previous search.
		assertEquals(View.GONE, search.findViewById(R.id.eva_nodata).getVisibility());
	}

	@Test
	public void aFailedOrRefusedSearchEndsAndTheNextLoadTakesTheSamePage() throws Exception {
		SearchGood search = openSearch(false);
		XListView found = search.findViewById(R.id.order_listview);
		server.answerEveryCall(503, "down");
		searchFor(search, R.id.myeditText, "100"); // all six on sale, five a page
		waitForToast(NO_INTERNET);
		// The failed search must also close its progress dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		server.answerEveryCall(0, null);
		searchFor(search, R.id.myeditText, "100");
		waitUntil("the first page", () -> names(search).size() == 5);

		// The second page is asked for again after a failure and an offline try.
		failThenLoadMoreAgain(found);
		waitUntil("the second page", () -> names(search).contains("手工挂面 1kg"));
		server.answerEveryCall(200, SERVER_FAULT);
		GoodsManagerTest.pullAgain(found);
		// This screen shows a different toast for the same fault body than goods management and
		// SearchGoodsInfo do.
		waitForToast("服务器内部错误");
		server.answerEveryCall(0, null);
		GoodsManagerTest.pullAgain(found);
		waitUntil("the first page again", () -> names(search).size() == 5);

		found.getmFooterView().performClick(); // overtaken by a new search
		searchFor(search, R.id.myeditText, "苹果");
		waitUntil("the apples", () -> names(search).equals(Collections.singletonList(APPLE)));
		GoodsManagerTest.settle();
		// After settling, the apple still stands alone, so the reply to the overtaken load-more
		// was not added.
		assertEquals(Collections.singletonList(APPLE), names(search));

		// An empty object shows the notice, and a null goods list must keep it shown after
		// settling.
		server.answerEveryCall(200, "{}");
		searchFor(search, R.id.myeditText, "苹果");
		waitUntil("the no-goods notice", () -> shown(search, R.id.eva_nodata));
		server.answerEveryCall(200, "{\"goodsInfos\":null}");
		searchFor(search, R.id.myeditText, "苹果");
		GoodsManagerTest.settle();
		assertTrue(shown(search, R.id.eva_nodata));
	}

	@Test
	public void theGoodsNameSearchSendsItsTermAndStartsFromPageOne() throws Exception {
		login();
		SearchGoodsInfo search = open(SearchGoodsInfo.class);
		XListView found = search.findViewById(R.id.refund_listview);
		searchFor(search, R.id.myeditText, "100"); // all nine, five a page
		// rows counts adapter items, which include goods not laid out on screen.
		waitUntil("the first page", () -> rows(found) == 5);
		found.getmFooterView().performClick(); // overtaken by a new search
		searchFor(search, R.id.myeditText, "蜂蜜");
		waitUntil("the honey", () -> found(search).equals(Collections.singletonList("野生土蜂蜜 500g")));
		GoodsManagerTest.settle();
		// One row after settling: the overtaken load-more for 100 did not add to the honey.
		assertEquals(1, rows(found));

		searchFor(search, R.id.myeditText, "100");
		waitUntil("the first page", () -> rows(found) == 5);
		failThenLoadMoreAgain(found);
		// Page two adds the last four goods: 5 + 4 = 9.
		waitUntil("the second page", () -> rows(found) == 9);
		server.answerEveryCall(200, SERVER_FAULT);
		GoodsManagerTest.pullAgain(found);
		waitForToast("服务器处理出错，请稍后再试");
		server.answerEveryCall(0, null);
		GoodsManagerTest.pullAgain(found);
		waitUntil("the first page again", () -> rows(found) == 5);

		server.answerEveryCall(200, "{}");
		searchFor(search, R.id.myeditText, "苹果");
		// Here an empty reply gives the no-more-data toast and lists nothing, instead of showing a
		// notice.
		waitForToast("没有更多数据了！");
		assertEquals(0, found(search).size());
		ShadowToast.reset();
		server.answerEveryCall(200, "{\"goodsInfos\":null}");
		searchFor(search, R.id.myeditText, "苹果");
		waitForToast("没有更多数据了！");
		server.answerEveryCall(0, null);

		SearchGoodsInfo again = open(SearchGoodsInfo.class); // with the terms searched above
		// Taps the 苹果 row in the new screen's past-terms list.
		tapRow(again.findViewById(R.id.mylocation_lv), rowShowing(again, R.id.mylocation_lv, R.id.search_item_tv, "苹果"));
		waitUntil("the apples", () -> found(again).equals(Collections.singletonList(APPLE)));
		askForMore(again, R.id.refund_listview);
		// A further page after the only apple adds nothing.
		assertEquals(Collections.singletonList(APPLE), found(again));
	}

	/** A load-more that fails, one without network, then one that loads: the page failed. */
	private void failThenLoadMoreAgain(XListView list) {
		ShadowToast.reset();
		server.answerEveryCall(503, "down");
		// The first try fails on a 503.
		list.getmFooterView().performClick();
		waitForToast(NO_INTERNET);
		ShadowToast.reset();
		online(false);
		list.getmFooterView().performClick();
		waitForToast(NO_INTERNET);
		// The spinner must be off after the offline refusal.
		assertFalse(GoodsManagerTest.spinning(list));
		online(true);
		server.answerEveryCall(0, null);
		// The caller waits for the result, since each screen checks its second page in its own
		// way.
		list.getmFooterView().performClick();
	}

	/** The goods that SearchGoodsInfo found, on screen. */
	private static List<String> found(Activity a) {
		return textsIn(a, R.id.refund_listview, R.id.mg_name);
	}

	/** How many goods the list holds, shown or not. */
	private static int rows(ListView list) {
		// The adapter count includes the list's header and footer views, so both are taken off;
		// for example, 5 goods with one header and one footer give a count of 7.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Logs in, opens 商品管理 from the hub (and its 待上架 tab if asked), then its search. */
	private static SearchGood openSearch(boolean waiting) {
		MerchantManager goods = loginAndOpen(R.id.spgl_rl, MerchantManager.class);
		// Opening the waiting tab first makes the search look only in it.
		if (waiting) {
			tap(goods, R.id.dsj_ll);
		}
		tap(goods, R.id.search);
		return next(SearchGood.class);
	}

	/** The keyword history rows shown. */
	private static List<String> history(Activity a) {
		return textsIn(a, R.id.todayorder_search_list_view, R.id.search_item_tv);
	}

	/** The goods found. */
	private static List<String> names(Activity a) {
		return textsIn(a, R.id.order_listview, R.id.mg_name);
	}

	private static void tapHistory(Activity a, String keyword) {
		ListView list = a.findViewById(R.id.todayorder_search_list_view);
		// The index among the shown texts is taken as the list position; a missing keyword gives
		// -1 and a null child. The position also serves as the row id passed to the click.
		int position = history(a).indexOf(keyword);
		list.performItemClick(list.getChildAt(position), position, position);
		// Runs the main looper so the click's search or clearing is done before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
