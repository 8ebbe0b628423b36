/*
 * Tests the review screens against a stub backend that each test can reseed or make answer every
 * call alike: the list by level (好评, 中评, 差评) with paging, pull-to-refresh and the empty notice, an
 * order's own reviews with their stars, and the search by goods name. Every check polls the UI
 * through waitUntil, so each load runs asynchronously and the tests only read rows once the
 * expected texts appear. The helpers at the end read review rows by their content view and build a
 * seed with two pages of good reviews and no poor ones.
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.UiTest;
import cn.com.welnelio.merchant.util.XListView;

/** 评论: the reviews by level, the reviews of one order, and the search by goods name. */
@Config(qualifiers = "w360dp-h2400dp")
public class ReviewListTest extends UiTest {

	/**
	 * First page of 好评 under the twoPagesOfGoodReviews seed: three seeded reviews followed by the
	 * first two added ones, so a page holds five rows.
	 */
	private static final List<String> GOOD_PAGE_1 = Arrays.asList("牛奶日期很新鲜。", "苹果很甜，包装也很好，下次还买。", "米很香，自提很方便。",
			"第1条好评", "第2条好评");

	@Test
	public void eachLevelTabPagesRefreshesAndSaysWhenEmpty() throws Exception {
		// The seed is edited by twoPagesOfGoodReviews before the server restarts, so this test
		// alone sees the extra reviews.
		restartServerWithSeed(ReviewListTest::twoPagesOfGoodReviews);
		NewCommentsActivity reviews = openReviews();
		XListView list = reviews.findViewById(R.id.order_listview);
		waitForContents(reviews, GOOD_PAGE_1);

		list.getmFooterView().performClick(); // 查看更多
		List<String> all = new ArrayList<>(GOOD_PAGE_1);
		all.addAll(Arrays.asList("第3条好评", "第4条好评"));
		waitForContents(reviews, all);
		// A second 查看更多 after the last page must leave the seven rows unchanged.
		list.getmFooterView().performClick(); // past the last page: nothing more is asked for
		assertEquals(all, contents(reviews));

		// Pulling down reloads from page 1, so the list drops back to the first five rows.
		pullDown(list);
		waitForContents(reviews, GOOD_PAGE_1);

		// The tab is clicked without waiting, so the pull lands while the 中评 load is still out and
		// is turned away with the loading toast.
		reviews.findViewById(R.id.button_2).performClick(); // 中评, and a pull before it is answered
		pullDown(list);
		waitForToast("正在加载，请稍候");
		waitForContents(reviews, Arrays.asList("一般吧，面条有点断。", "橙子还行，个头不太均匀。"));

		// The 好评 load is still pending when 差评 is chosen, so only the later 差评 answer may decide
		// what is shown; the seed has no poor reviews, hence the notice.
		reviews.findViewById(R.id.button_1).performClick(); // 好评, left for 差评 before it is answered
		tap(reviews, R.id.button_4); // 差评
		waitUntil("the no-review notice", () -> shown(reviews, R.id.eva_nodata));
		GoodsManagerTest.settle();
		assertEquals("您没有相关的评论", text(reviews, R.id.norecord_text_to));
		assertEquals(View.GONE, list.getVisibility());

		tap(reviews, R.id.button_1); // 好评
		waitUntil("the good reviews again", () -> list.getVisibility() == View.VISIBLE && contents(reviews).equals(GOOD_PAGE_1));
		assertEquals(View.GONE, reviews.findViewById(R.id.eva_nodata).getVisibility());
	}

	@Test
	public void aFailedOrListlessAnswerEndsTheLoadingAndTheNextTryLoads() throws Exception {
		restartServerWithSeed(ReviewListTest::twoPagesOfGoodReviews);
		NewCommentsActivity reviews = openReviews();
		XListView list = reviews.findViewById(R.id.order_listview);
		waitForContents(reviews, GOOD_PAGE_1);

		// A 503 answer brings the no-connection toast and a 200 with SERVER_FAULT the server-error
		// toast; neither adds rows.
		server.answerEveryCall(503, "down");
		list.getmFooterView().performClick(); // 查看更多
		waitForToast(NO_INTERNET);
		server.answerEveryCall(200, SERVER_FAULT);
		list.getmFooterView().performClick();
		waitForToast("服务器内部错误");
		// The two failed tries left the next page at 2; an answer whose list is null still counts,
		// so the following click asks for page 3.
		server.answerEveryCall(200, "{\"goodsReviewList\":null,\"toltalPage\":3}"); // page 2 again, its list null
		list.getmFooterView().performClick();
		waitForToast("没有更多数据了！");
		ShadowToast.reset();
		server.answerEveryCall(200, "{}"); // page 3, answered without a list
		list.getmFooterView().performClick();
		waitForToast("没有更多数据了！");
		// None of the four answers added a row.
		assertEquals(GOOD_PAGE_1, contents(reviews));

		server.answerEveryCall(200, SERVER_FAULT);
		reviews.findViewById(R.id.button_1).performClick(); // 好评 again
		layOut(list);
		waitForToast("服务器内部错误");
		server.answerEveryCall(503, "down");
		pullDown(list);
		waitForToast(NO_INTERNET);
		// Calls are answered from the seed again, as the reload below shows.
		server.answerEveryCall(0, null);
		pullDown(list);
		waitForContents(reviews, GOOD_PAGE_1);
	}

	@Test
	public void aFinishedOrdersDetailShowsItsReviewsWithTheirStarsAndAgainAfterAFailedPull() {
		login();
		Intent detail = new Intent(RuntimeEnvironment.getApplication(), TodayOederDetailsActivity.class);
		// This seeded order is finished and carries two reviews.
		detail.putExtra("merchantOrderId", 100013);
		TodayOederDetailsActivity order = open(TodayOederDetailsActivity.class, detail);
		waitUntil("the finished order", () -> order.findViewById(R.id.linearLayout104).getVisibility() == View.VISIBLE);
		tap(order, R.id.button104); // 查看评论

		CheckCommentsActivity reviews = next(CheckCommentsActivity.class);
		waitForContents(reviews, Arrays.asList("坚果有受潮的，很失望。", "橙子还行，个头不太均匀。"));
		List<View> rows = rows(reviews);
		assertEquals("100013", ((TextView) rows.get(0).findViewById(R.id.goodsOrderId)).getText().toString());
		assertEquals("每日坚果礼盒 750g", ((TextView) rows.get(0).findViewById(R.id.goodsName)).getText().toString());
		// The first row's review shows one star1 and four star2, the second three star1 and two
		// star2.
		assertEquals(Arrays.asList(R.drawable.star1, R.drawable.star2, R.drawable.star2, R.drawable.star2, R.drawable.star2),
				stars(rows.get(0)));
		assertEquals(Arrays.asList(R.drawable.star1, R.drawable.star1, R.drawable.star1, R.drawable.star2, R.drawable.star2),
				stars(rows.get(1)));
		assertEquals("抱歉，我们会加强挑选。", ((TextView) rows.get(1).findViewById(R.id.userReview)).getText().toString());
		// The first review has no reply, so its reply block stays hidden, while the second shows
		// its reply text.
		assertEquals(View.GONE, rows.get(0).findViewById(R.id.user_review).getVisibility());

		XListView list = reviews.findViewById(R.id.order_listview);
		server.answerEveryCall(503, "down");
		pullDown(list);
		waitForToast(NO_INTERNET);
		server.answerEveryCall(0, null);
		pullDown(list);
		waitForContents(reviews, Arrays.asList("坚果有受潮的，很失望。", "橙子还行，个头不太均匀。"));
	}

	@Test
	public void searchingByGoodsNameFindsItsReviewsAfterAFruitlessSearchAndAsksARefusedPageAgain() {
		NewCommentsActivity all = openReviews();
		// With the unedited seed, 好评 shows three reviews.
		waitUntil("the good reviews", () -> contents(all).size() == 3);
		tap(all, R.id.search);
		SearchCommentsActivity search = next(SearchCommentsActivity.class);

		// A name that matches no goods shows the no-review notice instead of the list.
		searchFor(search, R.id.myeditText, "咖啡");
		waitUntil("the no-review notice", () -> shown(search, R.id.eva_nodata));
		assertEquals("您没有相关的评论", text(search, R.id.norecord_text_to));

		searchFor(search, R.id.myeditText, "橙");
		waitForContents(search, Arrays.asList("物流太慢了。", "橙子还行，个头不太均匀。"));
		assertEquals(View.VISIBLE, search.findViewById(R.id.order_listview).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.eva_nodata).getVisibility());

		server.answerEveryCall(503, "down");
		EditText field = search.findViewById(R.id.myeditText);
		field.setText("苹果");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		layOut(search.findViewById(R.id.order_listview));
		waitForToast(NO_INTERNET);
		// A failed search must also close its loading dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // 加载中
		server.answerEveryCall(0, null);

		XListView list = search.findViewById(R.id.order_listview);
		list.getmFooterView().performClick(); // 查看更多
		// A new search after 查看更多 starts again at page 1, so only the one apple review is listed.
		searchFor(search, R.id.myeditText, "苹果"); // from page 1 again
		waitForContents(search, Arrays.asList("苹果很甜，包装也很好，下次还买。"));

		// An empty name matches all seven reviews: five on page 1, two on page 2.
		searchFor(search, R.id.myeditText, ""); // every review: two pages
		waitUntil("the first page", () -> contents(search).size() == 5);
		server.answerEveryCall(200, SERVER_FAULT);
		list.getmFooterView().performClick();
		waitForToast("服务器内部错误");
		server.answerEveryCall(0, null);
		// The failed page 2 is asked again, bringing the list to seven.
		list.getmFooterView().performClick(); // page 2 again
		waitUntil("both pages", () -> contents(search).size() == 7);
	}

	/** Logs in and opens 评论 from the hub. */
	private static NewCommentsActivity openReviews() {
		return loginAndOpen(R.id.main_rl_xpl, NewCommentsActivity.class);
	}

	/** The review rows on screen, top to bottom. */
	private static List<View> rows(Activity a) {
		// Rows are found by the view that holds the review text.
		return rowsHolding(a, R.id.order_listview, R.id.reviewContent);
	}

	private static List<String> contents(Activity a) {
		return textsIn(a, R.id.order_listview, R.id.reviewContent);
	}

	private static void waitForContents(Activity a, List<String> expected) {
		// The wait fails with the expected texts in its message.
		waitUntil("reviews " + expected, () -> expected.equals(contents(a)));
	}

	/** The star pictures of a row, left to right. */
	private static List<Integer> stars(View row) {
		LinearLayout score = row.findViewById(R.id.reviewScore);
		List<Integer> stars = new ArrayList<>();
		for (int i = 0; i < score.getChildCount(); i++) {
			// The shadow gives the resource a drawable was made from, so it can be compared with
			// R.drawable ids.
			stars.add(shadowOf(((ImageView) score.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
		return stars;
	}

	/** Four more good reviews (on four more finished orders), so 好评 has two pages; no poor ones. */
	private static void twoPagesOfGoodReviews(JsonObject seed) {
		// The eleventh seeded order serves as the template for the new finished orders.
		JsonObject finished = seed.getAsJsonArray("orders").get(10).getAsJsonObject();
		for (int i = 1; i <= 4; i++) {
			// Each copy is deep, so changing one order's fields leaves the template and the other
			// copies as they were.
			JsonObject order = finished.deepCopy();
			order.addProperty("merchantOrderId", 100020 + i);
			order.addProperty("daysAgo", 20 + i);
			// Each new order has a single line of goods 1003, the goods its review is about.
			order.add("lines", JsonParser.parseString("[{\"goodsId\":1003,\"goodsCount\":1,\"goodsSpecShow\":\"5kg\"}]"));
			seed.getAsJsonArray("orders").add(order);
			JsonObject review = new JsonObject();
			review.addProperty("id", 520 + i);
			review.addProperty("merchantOrderId", 100020 + i);
			review.addProperty("goodsId", 1003);
			// A score of 5 puts each added review under 好评.
			review.addProperty("reviewScore", 5);
			review.addProperty("reviewContent", "第" + i + "条好评");
			review.addProperty("phone", "13455556666");
			review.addProperty("tel", "");
			review.addProperty("daysAgo", 20 + i);
			review.addProperty("time", "10:00:00");
			seed.getAsJsonArray("reviews").add(review);
		}
		// Reviews scored 2 or less are removed, so 差评 is empty; removal goes through the iterator,
		// as the array is being walked.
		for (Iterator<?> it = seed.getAsJsonArray("reviews").iterator(); it.hasNext();) {
			if (((JsonObject) it.next()).get("reviewScore").getAsInt() <= 2) {
				it.remove();
			}
		}
	}
}
