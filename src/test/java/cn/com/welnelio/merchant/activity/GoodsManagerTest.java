/*
 * Checks the goods management screen against the test server. The on-sale tab shows five goods a
 * page, loads the sixth through the footer and returns to page one on pull-down. The waiting tab
 * lists its own goods with a 上架 button. Other tests take goods off and put them on, and refuse a
 * take-off already done from a second screen. They recover from failed, offline, faulty and empty
 * replies without moving the page, drop a late reply for a tab already left, and handle two
 * take-offs in a row. Names are read from laid-out rows. spinning, pullAgain and settle are
 * package-visible for the search tests.
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.UiTest;
import cn.com.welnelio.merchant.util.XListView;

/** 商品管理: the on-sale and waiting tabs, and taking goods off the shelf and putting them on. */
@Config(qualifiers = "w360dp-h1400dp")
public class GoodsManagerTest extends UiTest {

	/**
	 * The first on-sale page in server order; the sixth on-sale goods, 手工挂面 1kg, comes on page
	 * two.
	 */
	private static final List<String> SALE_PAGE_1 = Arrays.asList("烟台红富士苹果 5斤装", "赣南脐橙 10斤装", "五常大米 5kg",
			"纯牛奶 250ml×24盒", "每日坚果礼盒 750g");

	@Test
	public void onSaleTabPagesAndRefreshesAndTheWaitingTabShowsItsGoods() {
		MerchantManager goods = openGoods();
		XListView list = goods.findViewById(R.id.lv);
		waitForNames(goods, SALE_PAGE_1);

		list.getmFooterView().performClick(); // 查看更多
		List<String> all = new ArrayList<>(SALE_PAGE_1);
		all.add("手工挂面 1kg");
		waitForNames(goods, all);
		// A third page after the last goods only toasts and leaves the six as they are.
		list.getmFooterView().performClick();
		waitForToast("没有更多数据了！");
		assertEquals(all, names(goods));

		// Refreshing replaces the list with page one and drops the second page.
		pullDown(list);
		waitForNames(goods, SALE_PAGE_1);

		tap(goods, R.id.dsj_ll);
		waitForNames(goods, Arrays.asList("云南小粒咖啡豆 500g", "农家土鸡蛋 30枚", "野生土蜂蜜 500g"));
		// Waiting goods show 上架 where on-sale goods show 下架.
		assertEquals("上架", shelfText(goods, "云南小粒咖啡豆 500g"));
	}

	@Test
	public void aTabWithoutGoodsSaysSo() throws Exception {
		// Every seeded goods is set on sale, so the waiting tab has none.
		restartServerWithSeed(seed -> {
			for (JsonElement g : seed.getAsJsonArray("goods")) {
				g.getAsJsonObject().addProperty("type", "sale");
			}
		});
		MerchantManager goods = openGoods();
		waitUntil("the first page", () -> rows(goods).size() == 5);
		tap(goods, R.id.dsj_ll);
		waitUntil("the no-goods notice", () -> shown(goods, R.id.eva_nodata));
		assertEquals("您没有相关的商品", text(goods, R.id.norecord_text_to));
		// The empty tab hides the list and shows the notice in its place; switching back reverses
		// both.
		assertEquals(View.GONE, goods.findViewById(R.id.lv).getVisibility());
		tap(goods, R.id.csz_ll);
		waitUntil("the on-sale goods again", () -> shown(goods, R.id.lv) && rows(goods).size() == 5);
		assertEquals(View.GONE, goods.findViewById(R.id.eva_nodata).getVisibility());
	}

	@Test
	public void anItemTakenOffMovesToWaitingAndOnePutOnMovesToSale() {
		MerchantManager goods = openGoods();
		waitForNames(goods, SALE_PAGE_1);
		assertEquals("下架", shelfText(goods, "烟台红富士苹果 5斤装"));
		shelfButton(goods, "烟台红富士苹果 5斤装").performClick();
		waitForToast("操作成功");
		// Had the tab reloaded, 手工挂面 1kg would fill the fifth place. The four left show that the
		// row was removed in place.
		assertEquals(SALE_PAGE_1.subList(1, 5), names(goods));

		tap(goods, R.id.dsj_ll);
		// The apple heads the waiting tab, above the three seeded there.
		waitForNames(goods, Arrays.asList("烟台红富士苹果 5斤装", "云南小粒咖啡豆 500g", "农家土鸡蛋 30枚", "野生土蜂蜜 500g"));
		shelfButton(goods, "云南小粒咖啡豆 500g").performClick();
		waitForNames(goods, Arrays.asList("烟台红富士苹果 5斤装", "农家土鸡蛋 30枚", "野生土蜂蜜 500g"));
		assertEquals("操作成功", latestToast());

		tap(goods, R.id.csz_ll);
		// The tab reloads with five on-sale goods, now including 手工挂面; the coffee put on sale is
		// on the next page.
		waitForNames(goods, Arrays.asList("赣南脐橙 10斤装", "五常大米 5kg", "纯牛奶 250ml×24盒", "每日坚果礼盒 750g", "手工挂面 1kg"));
		((XListView) goods.findViewById(R.id.lv)).getmFooterView().performClick();
		waitUntil("the coffee on sale", () -> names(goods).contains("云南小粒咖啡豆 500g"));
	}

	@Test
	public void anItemAlreadyTakenOffElsewhereIsRefusedAndStaysListed() {
		// Both screens load the same list. The second takes the apple off, so the first screen's
		// row is out of date and the server refuses it.
		MerchantManager first = openGoods();
		MerchantManager second = open(MerchantManager.class);
		waitForNames(first, SALE_PAGE_1);
		waitForNames(second, SALE_PAGE_1);
		shelfButton(second, "烟台红富士苹果 5斤装").performClick();
		waitForToast("操作成功");

		shelfButton(first, "烟台红富士苹果 5斤装").performClick();
		waitForToast("该商品不在出售中，不能下架");
		assertEquals(SALE_PAGE_1, names(first));
	}

	@Test
	public void aFailedOrRefusedLoadEndsAndTheNextLoadTakesTheSamePage() throws Exception {
		MerchantManager goods = openGoods();
		XListView list = goods.findViewById(R.id.lv);
		waitForNames(goods, SALE_PAGE_1);

		// As used here, (503, "down") makes each call fail and (0, null) brings back the server's
		// normal answers.
		server.answerEveryCall(503, "down");
		list.getmFooterView().performClick(); // 查看更多
		waitForToast(NO_INTERNET);
		// Clears the toasts seen so far, so the next waitForToast cannot match the one just shown.
		ShadowToast.reset();
		online(false);
		list.getmFooterView().performClick();
		waitForToast(NO_INTERNET);
		// The refused offline load must also stop the spinner.
		assertFalse(spinning(list));
		online(true);
		server.answerEveryCall(0, null);
		// This load still gets the sixth goods, so neither failed load moved the page forward.
		list.getmFooterView().performClick();
		List<String> all = new ArrayList<>(SALE_PAGE_1);
		all.add("手工挂面 1kg");
		waitForNames(goods, all);

		ShadowToast.reset();
		server.answerEveryCall(503, "down");
		pullDown(list);
		waitForToast(NO_INTERNET);
		assertFalse(spinning(list));
		// A 200 reply carrying the fault body gives the server-error toast instead of the network
		// one.
		server.answerEveryCall(200, SERVER_FAULT);
		// pullAgain is needed because the header has not sprung back after the last pull.
		pullAgain(list);
		waitForToast("服务器处理出错，请稍后再试");
		server.answerEveryCall(0, null);
		pullAgain(list);
		waitForNames(goods, SALE_PAGE_1);

		// An empty object and a null goods list both count as no goods and show the notice.
		server.answerEveryCall(200, "{}");
		tap(goods, R.id.dsj_ll);
		waitUntil("the no-goods notice", () -> shown(goods, R.id.eva_nodata));
		server.answerEveryCall(200, "{\"goodsInfos\":null}");
		tap(goods, R.id.csz_ll);
		// settle lets the reply arrive; the notice must still be shown afterwards.
		settle();
		assertTrue(shown(goods, R.id.eva_nodata));
	}

	@Test
	public void aLateReplyForTheTabLeftIsDropped() throws Exception {
		MerchantManager goods = openGoods();
		waitForNames(goods, SALE_PAGE_1);
		// The two clicks are made back to back, before the waiting tab's reply is handled.
		goods.findViewById(R.id.dsj_ll).performClick();
		goods.findViewById(R.id.csz_ll).performClick(); // back before the waiting goods came
		waitForNames(goods, SALE_PAGE_1);
		// The waiting tab's reply has time to arrive here and must not replace the on-sale goods.
		settle();
		assertEquals(SALE_PAGE_1, names(goods));
	}

	@Test
	public void twoItemsTakenOffTogetherLeaveTheOthersListed() throws Exception {
		MerchantManager goods = openGoods();
		waitForNames(goods, SALE_PAGE_1);
		// Both buttons are taken from the five original rows before either click.
		View apple = shelfButton(goods, "烟台红富士苹果 5斤装");
		View rice = shelfButton(goods, "五常大米 5kg");
		apple.performClick();
		Thread.sleep(1000); // the apple's answer is in before the rice is asked for
		rice.performClick();
		List<String> left = Arrays.asList("赣南脐橙 10斤装", "纯牛奶 250ml×24盒", "每日坚果礼盒 750g");
		waitForNames(goods, left);

		// A take-off that fails must leave the row listed.
		server.answerEveryCall(503, "down");
		shelfButton(goods, "纯牛奶 250ml×24盒").performClick();
		waitForToast(NO_INTERNET);
		assertEquals(left, names(goods));
	}

	/** Whether the list's header or footer still shows its loading spinner. */
	static boolean spinning(XListView list) {
		// The header spinner is found through the list and the footer spinner through its footer
		// view.
		return list.findViewById(R.id.xlistview_header_progressbar).getVisibility() == View.VISIBLE
				|| list.getmFooterView().findViewById(R.id.xlistview_footer_progressbar).getVisibility() == View.VISIBLE;
	}

	/** Pulls again once the header is back in (Robolectric draws no frames, so its spring-back is run here). */
	static void pullAgain(XListView list) {
		headerBack(list);
		pullDown(list);
	}

	/** Lets a reply still on its way come in. */
	static void settle() throws InterruptedException {
		// Sleeps one second so the reply can come in, then runs what was posted to the main
		// looper.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
	}

	/** Logs in and opens 商品管理 from the hub. */
	private static MerchantManager openGoods() {
		return loginAndOpen(R.id.spgl_rl, MerchantManager.class);
	}

	/** The goods rows on screen, top to bottom. */
	private static List<View> rows(Activity a) {
		return rowsHolding(a, R.id.lv, R.id.mg_name);
	}

	private static List<String> names(Activity a) {
		return textsIn(a, R.id.lv, R.id.mg_name);
	}

	private static void waitForNames(Activity a, List<String> expected) {
		waitUntil("goods " + expected, () -> expected.equals(names(a)));
	}

	/** The 下架 / 上架 button of the row showing that goods name. */
	private static View shelfButton(Activity a, String name) {
		// mg_ll is the clickable area of the row; its label is mg_btn_tv.
		return rowShowing(a, R.id.lv, R.id.mg_name, name).findViewById(R.id.mg_ll);
	}

	private static String shelfText(Activity a, String name) {
		return text(shelfButton(a, name), R.id.mg_btn_tv);
	}
}
