/*
 * Drives 订单搜索 opened from 待发货: searching by buyer mobile or by order number, switching the mode
 * through its popup, and the two separate search histories, newest first, each with a clear row.
 * It also checks paging, failures and replies without a list. searchFor submits through the
 * keyboard's done action, and history reads the history list, which must be visible.
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.com.welnelio.merchant.R;

/** 订单搜索: by the buyer's mobile or by the order number, each with its own search history. */
public class OrderSearchTest extends OrderUiTest {

	@Test
	public void searchByMobileAndByOrderNumberKeepsAHistoryForEach() {
		tap(hub(), R.id.main_rl_dfh);
		WaitForSendGoodsActivity waiting = next(WaitForSendGoodsActivity.class);
		tap(waiting, R.id.search);
		SearchOrderActivity search = next(SearchOrderActivity.class);
		assertEquals("手机号", text(search, R.id.search_type));
		// With no history the list holds a single placeholder row.
		assertEquals(Collections.singletonList("没有搜索记录"), history(search));

		searchFor(search, "13911112222");
		waitForOrders(search, R.id.order_listview, Arrays.asList("100001", "100005", "100010"));
		// The three matches are followed by the no-more toast.
		waitForToast("没有更多数据了！");
		searchFor(search, "13000000000");
		waitUntil("the no-orders notice", () -> shown(search, R.id.eva_nodata));

		tap(search, R.id.search_type);
		popup().getContentView().findViewById(R.id.todayorder_ordernumber).performClick();
		assertEquals("订单号", text(search, R.id.search_type));
		assertEquals("请输入订单号", ((EditText) search.findViewById(R.id.todayorder_search_edittext)).getHint().toString());
		// Order-number mode keeps its own history, still empty although mobile searches were made.
		assertEquals(Collections.singletonList("没有搜索记录"), history(search));
		searchFor(search, "100012");
		waitForOrders(search, R.id.order_listview, Collections.singletonList("100012"));
		tap(search, R.id.todayorder_search_cancel);
		// Cancel must finish the screen, and the history must survive into the next one.
		assertTrue(search.isFinishing());

		tap(waiting, R.id.search);
		SearchOrderActivity again = next(SearchOrderActivity.class);
		// Newest first: 13000000000 was searched after 13911112222, and the clear row comes last.
		assertEquals(Arrays.asList("13000000000", "13911112222", "清除搜索记录"), history(again));
		// Tapping a history entry runs that search again.
		tapItem(again.findViewById(R.id.todayorder_search_list_view), "13911112222");
		waitForOrders(again, R.id.order_listview, Arrays.asList("100001", "100005", "100010"));

		// search_options opens the same mode popup; after switching, only the order-number history
		// must show.
		tap(again, R.id.search_options);
		popup().getContentView().findViewById(R.id.todayorder_ordernumber).performClick();
		assertEquals(Arrays.asList("100012", "清除搜索记录"), history(again));
		tapItem(again.findViewById(R.id.todayorder_search_list_view), "清除搜索记录");
		assertEquals(Collections.singletonList("没有搜索记录"), history(again));
	}

	@Test
	public void aFailedOrRefusedSearchEndsTheLoadingAndTheNextLoadsTheNextPage() {
		SearchOrderActivity search = searchScreen();
		searchFor(search, "13"); // every buyer
		waitForOrders(search, R.id.order_listview, ALL_FIRST_PAGE);
		loadMoreOffline(search, R.id.order_listview);
		loadMoreAfterAFailureAndARefusal(search, R.id.order_listview);
		// Ten rows means two full pages of five.
		waitUntil("the second page", () -> orders(search, R.id.order_listview).size() == 10
				&& orders(search, R.id.order_listview).contains("100004"));

		// A fault body with status 200 must show the server's message; a pull with normal replies
		// then restores the first page.
		server.answerEveryCall(200, SERVER_FAULT);
		pull(search, R.id.order_listview);
		waitForToast("服务器内部错误");
		server.answerEveryCall(0, null);
		pull(search, R.id.order_listview);
		waitForOrders(search, R.id.order_listview, ALL_FIRST_PAGE);
	}

	@Test
	public void aReplyWithoutAListShowsNoOrders() {
		SearchOrderActivity search = searchScreen();
		server.answerEveryCall(200, "{}");
		searchFor(search, "13911112222");
		waitForToast("没有更多数据了！");
		assertTrue(shown(search, R.id.eva_nodata));
		// Clears earlier toasts so the second empty reply must raise its own.
		ShadowToast.reset();
		server.answerEveryCall(200, "{\"listMerchantOrder\":null}");
		searchFor(search, "13911112222");
		waitForToast("没有更多数据了！");
	}

	/** Opens 订单搜索 from 待发货. */
	private static SearchOrderActivity searchScreen() {
		tap(hub(), R.id.main_rl_dfh);
		tap(next(WaitForSendGoodsActivity.class), R.id.search);
		return next(SearchOrderActivity.class);
	}

	/** Types the text and presses the keyboard's done key. */
	private static void searchFor(SearchOrderActivity search, String text) {
		EditText field = search.findViewById(R.id.todayorder_search_edittext);
		field.setText(text);
		// Sends the done action straight to the field, as the keyboard would.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Runs the search's posted work before the caller checks the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> history(SearchOrderActivity search) {
		ListView list = search.findViewById(R.id.todayorder_search_list_view);
		// The history must be on screen, not hidden behind results, before its rows are read.
		assertEquals(View.VISIBLE, list.getVisibility());
		return items(list);
	}
}
