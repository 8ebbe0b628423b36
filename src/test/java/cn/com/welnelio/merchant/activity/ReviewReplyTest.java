/*
 * Drives the reviews screen, NewCommentsActivity, through the UiTest helpers. Each test opens it
 * with loginAndOpen, waits until the RICE review is listed, and then finds rows by their review
 * text. A reply goes through the row's own box: huifu opens reply_rl, and reply_edittext with
 * reply_button sends it. The outcome is read either as a toast or as the visibility and text of
 * the row's user_review area. The four review texts are constants so that rows can be matched on
 * screen.
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.UiTest;
import cn.com.welnelio.merchant.entity.Comments;

/** 评论: replying to a review once, and calling the buyer. */
@Config(qualifiers = "w360dp-h2400dp")
public class ReviewReplyTest extends UiTest {

	/**
	 * Review texts exactly as the rows show them in reviewContent; row() and showsReview() match
	 * on them as whole strings, so each must equal the listed text.
	 */
	private static final String APPLE = "苹果很甜，包装也很好，下次还买。";
	private static final String MILK = "牛奶日期很新鲜。";
	private static final String RICE = "米很香，自提很方便。";
	private static final String ORANGE = "橙子还行，个头不太均匀。";

	@Test
	public void aReviewTakesOneReplyOfAtLeastTwoCharacters() {
		NewCommentsActivity reviews = openReviews();
		// Waiting for RICE marks the list as loaded; the APPLE and MILK rows are looked up only
		// after this wait.
		waitUntil("the good reviews", () -> showsReview(reviews, RICE));

		// Tapping huifu on an answered review must raise the one-reply toast instead of opening
		// the reply box, so reply_rl stays GONE.
		row(reviews, MILK).findViewById(R.id.huifu).performClick(); // already answered
		waitForToast("每条评论只能回复一次");
		assertEquals(View.GONE, row(reviews, MILK).findViewById(R.id.reply_rl).getVisibility());

		// A one-character reply is under the 2-to-1000 limit that the toast names, so nothing is
		// shown as sent and user_review stays GONE.
		reply(reviews, APPLE, "好");
		waitForToast("回复内容需为2到1000个字");
		assertEquals(View.GONE, row(reviews, APPLE).findViewById(R.id.user_review).getVisibility());

		((TextView) row(reviews, APPLE).findViewById(R.id.reply_edittext)).setText("谢谢支持");
		// With every call answered 503, the send must end in the NO_INTERNET toast rather than in
		// a reply on the row.
		server.answerEveryCall(503, "down");
		row(reviews, APPLE).findViewById(R.id.reply_button).performClick();
		waitForToast(NO_INTERNET);
		// The server setting is changed again before the same button is tapped, and this second
		// send must succeed: the reply shows in userReview and the box closes.
		server.answerEveryCall(0, null);
		row(reviews, APPLE).findViewById(R.id.reply_button).performClick();
		waitUntil("the reply on the row", () -> row(reviews, APPLE).findViewById(R.id.user_review).getVisibility() == View.VISIBLE);
		assertEquals("谢谢支持", ((TextView) row(reviews, APPLE).findViewById(R.id.userReview)).getText().toString());
		assertEquals(View.GONE, row(reviews, APPLE).findViewById(R.id.reply_rl).getVisibility());

		// Once the reply is on the row, a second tap on huifu gets the same one-reply toast that
		// MILK got, and no box opens.
		row(reviews, APPLE).findViewById(R.id.huifu).performClick();
		waitForToast("每条评论只能回复一次");
		assertEquals(View.GONE, row(reviews, APPLE).findViewById(R.id.reply_rl).getVisibility());

		// The reply was stored: the screen opened again shows it.
		NewCommentsActivity again = open(NewCommentsActivity.class);
		// The second screen's APPLE row must show the reply, so the reply has to come from what
		// the send stored, not from the first screen's row.
		waitUntil("the good reviews", () -> showsReview(again, RICE));
		assertEquals(View.VISIBLE, row(again, APPLE).findViewById(R.id.user_review).getVisibility());
		assertEquals("谢谢支持", ((TextView) row(again, APPLE).findViewById(R.id.userReview)).getText().toString());
	}

	@Test
	public void aReviewAnsweredMeanwhileOnAnotherScreenRefusesASecondReply() {
		// Both screens load the same reviews. Replying on the second one leaves the first screen's
		// APPLE row unanswered on screen, so the first screen's reply is sent and must be refused
		// with the already-replied toast.
		NewCommentsActivity first = openReviews();
		NewCommentsActivity second = open(NewCommentsActivity.class);
		waitUntil("the good reviews", () -> showsReview(first, RICE) && showsReview(second, RICE));
		reply(second, APPLE, "谢谢支持");
		waitUntil("the reply on the row", () -> row(second, APPLE).findViewById(R.id.user_review).getVisibility() == View.VISIBLE);

		reply(first, APPLE, "欢迎再来");
		waitForToast("该评价已回复过");
		assertEquals(View.GONE, row(first, APPLE).findViewById(R.id.user_review).getVisibility());
	}

	@Test
	public void aReplyAnsweredAfterAnotherTabWasTakenMarksOnlyItsOwnReview() {
		NewCommentsActivity reviews = openReviews();
		waitUntil("the good reviews", () -> showsReview(reviews, RICE));
		ListView list = reviews.findViewById(R.id.order_listview);
		// The Comments item behind APPLE's row is captured before the tab switch, so the wait
		// below can watch that object after the list shows other reviews.
		Comments apple = (Comments) list.getItemAtPosition(list.getPositionForView(row(reviews, APPLE)));
		reply(reviews, APPLE, "谢谢支持");
		reviews.findViewById(R.id.button_2).performClick(); // 中评, before the reply is answered
		// The reply's answer comes after 中评 was tapped; it must set isReply to 101 on the captured
		// APPLE item, while ORANGE on the new tab keeps its own reply text.
		waitUntil("the reply answered", () -> apple.getIsReply() == 101);
		waitUntil("the middling reviews", () -> showsReview(reviews, ORANGE));
		assertEquals("抱歉，我们会加强挑选。", text(row(reviews, ORANGE), R.id.userReview));
	}

	@Test
	public void callingTheBuyerDialsTheirPhoneOrElseTheirTel() {
		NewCommentsActivity reviews = openReviews();
		waitUntil("the good reviews", () -> showsReview(reviews, RICE));

		// APPLE's buyer has a phone, so the call intent's data is that number; RICE's buyer has
		// only a tel, which is dialed instead.
		row(reviews, APPLE).findViewById(R.id.call).performClick();
		assertEquals("tel:13455556666", nextCall());
		row(reviews, RICE).findViewById(R.id.call).performClick(); // no phone, only a tel
		assertEquals("tel:0571-86001234", nextCall());
	}

	/** Opens the reply box of the row showing that review, types the reply and sends it. */
	private static void reply(Activity a, String content, String reply) {
		row(a, content).findViewById(R.id.huifu).performClick();
		// The box must be visible before the text is set, so the wait sits between the tap on
		// huifu and the typing.
		waitUntil("the reply box", () -> row(a, content).findViewById(R.id.reply_rl).getVisibility() == View.VISIBLE);
		((TextView) row(a, content).findViewById(R.id.reply_edittext)).setText(reply);
		row(a, content).findViewById(R.id.reply_button).performClick();
	}

	/** Logs in and opens 评论 from the hub. */
	private static NewCommentsActivity openReviews() {
		return loginAndOpen(R.id.main_rl_xpl, NewCommentsActivity.class);
	}

	/** The number of the next call the app asked Android to place. */
	private static String nextCall() {
		// Returns the data URI, such as tel:13455556666, of the next started intent whose action
		// is ACTION_CALL, waiting up to WAIT_MILLIS for it.
		return nextStarted("a call", WAIT_MILLIS, i -> Intent.ACTION_CALL.equals(i.getAction())).getDataString();
	}

	/** Whether a row on screen shows that review text. */
	private static boolean showsReview(Activity a, String content) {
		// Reads every reviewContent text of the order_listview rows on screen, so a review that is
		// not on screen counts as absent.
		return textsIn(a, R.id.order_listview, R.id.reviewContent).contains(content);
	}

	/** The row on screen showing that review text. */
	private static View row(Activity a, String content) {
		return rowShowing(a, R.id.order_listview, R.id.reviewContent, content);
	}
}
