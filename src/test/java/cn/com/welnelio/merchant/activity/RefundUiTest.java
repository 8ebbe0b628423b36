package cn.com.welnelio.merchant.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.UiTest;
import cn.com.welnelio.merchant.util.XListView;

/**
 * What the refund tests share: the request rows of 退款 and 退货退款 (each row shows its order number
 * and its amount), a request's detail and the lists' search.
 */
@Config(qualifiers = "w360dp-h1400dp")
public abstract class RefundUiTest extends UiTest {

	/** Does the action and waits for its toast; an earlier toast with the same text does not count. */
	protected static void expectToast(String text, Runnable action) {
		// Resetting comes before the action, as the action may show its toast at once; resetting
		// after it would throw that toast away.
		ShadowToast.reset();
		action.run();
		waitForToast(text);
	}

	/**
	 * Pulls the request list down and waits for the toast that ends the pull; then its header slides
	 * back, if the pull was ended (scrolled here, as nothing is drawn).
	 */
	protected static void pullExpecting(Activity a, String toast) {
		expectToast(toast, () -> pullDownRequests(a));
		// The header is moved back only after the toast, since the toast is what shows the pull
		// has ended.
		headerBack(a.findViewById(R.id.refund_listview));
	}

	/** Taps 查看更多 under the request list. */
	protected static void loadMore(Activity a) {
		((XListView) a.findViewById(R.id.refund_listview)).getmFooterView().performClick();
	}

	/** What the request rows on screen show in the view with that id, top to bottom. */
	protected static List<String> requestTexts(Activity a, int id) {
		return textsIn(a, R.id.refund_listview, id);
	}

	/**
	 * Waits until the rows show exactly these texts in this order; an extra, missing or reordered
	 * row keeps it waiting.
	 */
	protected static void waitForRequestTexts(Activity a, int id, List<String> expected) {
		waitUntil("requests of " + expected, () -> expected.equals(requestTexts(a, id)));
	}

	/** The request row showing that text in the view with that id. */
	protected static View requestRow(Activity a, int id, String text) {
		return rowShowing(a, R.id.refund_listview, id, text);
	}

	/** Taps a request's row and returns the detail screen it opens. */
	protected static <T extends Activity> T openDetail(Activity list, View row, Class<T> detail) {
		tapRow(list.findViewById(R.id.refund_listview), row);
		return next(detail);
	}

	/** The goods row of a request's detail, once it is on screen. */
	protected static View goods(Activity detail) {
		// Runs what the main looper has queued so the adapter's rows exist before they are
		// counted; null when the detail has no goods row yet.
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = detail.findViewById(R.id.lv);
		return lv.getChildCount() == 0 ? null : lv.getChildAt(0);
	}

	/** Pulls the request list down: it asks for its first page again. */
	protected static void pullDownRequests(Activity list) {
		pullDown(list.findViewById(R.id.refund_listview));
	}

	/** Types the name into the search box and presses the keyboard's done key. */
	protected static void searchFor(Activity search, String name) {
		searchFor(search, R.id.myeditText, name);
	}

	/** The search-history rows on screen. */
	protected static List<String> history(Activity search) {
		return textsIn(search, R.id.mylocation_lv, R.id.search_item_tv);
	}

	protected static void clickHistory(Activity search, int position) {
		// Idling first lets the rows be laid out. Without it getChildAt returns null. The position
		// is a child index, so it matches the adapter position only while the list is unscrolled.
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = search.findViewById(R.id.mylocation_lv);
		lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
		// Idling again runs what the click posted, so the search has started when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps 查看更多 under the search's rows and waits for its answer that there is nothing more. */
	protected static void askForMore(Activity search) {
		askForMore(search, R.id.refund_listview);
	}

	/**
	 * Taps the history row at that position, asks the search it started for more until the end, and
	 * taps the row again, waiting for its reply (the searches log each reply under "MSG"): the
	 * search starts over with that keyword, on page 1 and with an empty list.
	 */
	protected static void searchFromHistoryTwice(Activity search, int position, Runnable waitForFound) {
		clickHistory(search, position);
		waitForFound.run();
		// Moving the search past page 1 first is what lets the second tap show that it starts
		// over.
		askForMore(search);
		// Only replies logged after this count; the first search's replies are already in the log.
		int before = ShadowLog.getLogsForTag("MSG").size();
		clickHistory(search, position);
		waitUntil("the search's reply", () -> ShadowLog.getLogsForTag("MSG").size() > before);
	}
}
