/*
 * Tests the conversation list and a single conversation against the chat database: unread badges
 * and their clearing, paging back through older messages, switching conversations by intent,
 * storing a picture and a remark, and deleting a conversation. Messages either come from a Buyer
 * through the chat server or are written straight into ChatDBHelper tables such as PR_buyer3. The
 * tests then poll the screens with waitLong until those messages show.
 */
package cn.com.welnelio.merchant.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.activity.ChatActivity;
import cn.com.welnelio.merchant.activity.ChatRoomListActivity;
import cn.com.welnelio.merchant.adapter.ChatMessageListAdapter;

/** The conversation list and a conversation: opening it, reading it, deleting it. */
public class ChatRoomTest extends ChatUiTest {

	/** Waits until the list's first row shows that unread count ("" = no badge). */
	private static void waitForUnread(ActivityController<ChatRoomListActivity> list, String count) {
		// The badge is checked only once the list holds exactly one conversation. An empty count
		// requires the badge to be GONE; any other count requires it to be VISIBLE and showing
		// that number.
		ListView rooms = list.get().findViewById(R.id.chat_room_listView);
		waitLong("the unread count " + count, () -> {
			if (rooms.getAdapter() == null || rooms.getAdapter().getCount() != 1) {
				return false;
			}
			View badge = row(rooms, 0).findViewById(R.id.chat_list_news_count_textView);
			return count.isEmpty() ? badge.getVisibility() == View.GONE
					: badge.getVisibility() == View.VISIBLE && count.equals(text(row(rooms, 0), R.id.chat_list_news_count_textView));
		});
	}

	@Test
	public void openingAConversationShowsItsHistoryAndClearsTheUnreadCount() throws Exception {
		Buyer buyer = buyer("buyer3");
		ActivityController<ChatRoomListActivity> list = openChatList(login());
		buyer.send("在吗？", 0);
		buyer.send("想问一下大米的生产日期", 0);
		// Two messages sent before the conversation is opened give a badge of 2.
		waitForUnread(list, "2");

		ActivityController<ChatActivity> chat = openConversation(list, 0);
		waitLong("the history", () -> messages(chat.get()).size() == 2);
		assertEquals(Arrays.asList("<在吗？", "<想问一下大米的生产日期"), messages(chat.get()));
		assertEquals(BUYER_NAME, text(chat.get(), R.id.top_head_middle_textView));

		// While the conversation is open, the buyer's next message shows in it, with no notification.
		int notified = notifications().size();
		buyer.send("是今年的新米吗？", 0);
		waitLong("the new message", () -> messages(chat.get()).size() == 3);
		assertEquals("<是今年的新米吗？", messages(chat.get()).get(2));
		assertEquals(notified, notifications().size());

		// Going back to the list must remove the badge, set the app's unread count to 0 and mark
		// buyer3's stored messages as read.
		back(chat, list);
		waitForUnread(list, "");
		assertEquals(0, MyApplication.getInstance().getUnReadMsgCount());
		waitLong("the messages stored as read", () -> ChatDBHelper.getInstance().selectUnReadCountByTable("PR_buyer3") == 0);
	}

	@Test
	public void scrollingToTheTopLoadsOlderMessagesUnderOneTimeRowEach() throws Exception {
		Buyer buyer = buyer("buyer9");
		ActivityController<ChatRoomListActivity> list = openChatList(login());
		buyer.send("有优惠吗？", 0);
		waitForUnread(list, "1");
		// A page (15) of messages two minutes later: the conversation opens on them.
		MsgBean first = ChatDBHelper.getInstance().selectNewlyOneMsgByTableName("PR_buyer9");
		for (int i = 1; i <= ChatActivity.COUNT_RECORD_NUM; i++) {
			MsgBean later = new MsgBean(0, first.getTimeStamp() + 120000 + i);
			later.setjId(first.getjId());
			later.setMsg("第" + i + "条");
			ChatDBHelper.getInstance().insertChatMsg(later, "PR_buyer9");
		}
		ChatActivity chat = openConversation(list, 0).get();
		// The conversation opens on the newest 15 messages, which leaves the buyer's first message
		// for the next page.
		waitLong("the newest page", () -> messages(chat).size() == 15);

		ListView messages = chat.findViewById(R.id.chat_message_listView);
		// setSelection(0) puts the first row at the top. An idle scroll state is then reported by
		// hand, since nothing really scrolls in the test, and that report is what asks for the
		// older page.
		messages.setSelection(0);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the next frame lays it out
		shadowOf(messages).getOnScrollListener().onScrollStateChanged(messages, OnScrollListener.SCROLL_STATE_IDLE);
		waitLong("the older message", () -> {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the page is shown after 500 ms
			return messages(chat).size() == 16;
		});
		assertEquals("<有优惠吗？", messages(chat).get(0));
		List<Integer> types = new ArrayList<>();
		// The adapter's list includes time rows of type 4. The two-minute gap puts one before the
		// old message and another before 第1条, giving 4, 0, 4, 0.
		for (MsgBean m : ((ChatMessageListAdapter) messages.getAdapter()).getMsgBeans().subList(0, 4)) {
			types.add(m.getMsgType());
		}
		assertEquals(Arrays.asList(4, 0, 4, 0), types); // time, the older message, time, 第1条
	}

	/** Stores n messages from that buyer, a second apart. */
	private static void store(String buyer, int n) {
		// getOrCreateBigTableInformation(true, buyer) gives the buyer's message table. Each
		// message is stamped i seconds after now, so the messages sort in the order they were
		// inserted.
		String table = ChatDBHelper.getInstance().getOrCreateBigTableInformation(true, buyer).getMsgTable();
		for (int i = 1; i <= n; i++) {
			MsgBean m = new MsgBean(0, System.currentTimeMillis() + i * 1000);
			m.setjId(buyer);
			m.setMsg(buyer + "的第" + i + "条");
			ChatDBHelper.getInstance().insertChatMsg(m, table);
		}
	}

	@Test
	public void aConversationOpenedOverAnotherShowsItsOwnHistory() throws Exception {
		login();
		// buyer11 gets one message more than a page, so its screen shows exactly COUNT_RECORD_NUM;
		// buyer12 gets just two.
		store("buyer11", ChatActivity.COUNT_RECORD_NUM + 1);
		store("buyer12", 2);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		// The same ChatActivity instance is later handed buyer12's intent through newIntent, so it
		// must replace buyer11's messages with buyer12's history.
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(open).putExtra(ChatActivity.EXTRA_JID, "buyer11")).setup();
		waitLong("the newest page", () -> messages(chat.get()).size() == ChatActivity.COUNT_RECORD_NUM);

		// A notification of the other buyer brings the screen back with that conversation.
		chat.newIntent(new Intent(open).putExtra(ChatActivity.EXTRA_JID, "buyer12"));
		waitLong("the other history", () -> messages(chat.get()).equals(Arrays.asList("<buyer12的第1条", "<buyer12的第2条")));
	}

	@Test
	public void aMessageIsStoredWithItsPictureAndItsRemark() {
		// The test does not log in, so it opens the database itself under the name db.
		ChatDBHelper.getInstance().init(RuntimeEnvironment.getApplication(), "db");
		String table = ChatDBHelper.getInstance().getOrCreateBigTableInformation(true, "buyer13").getMsgTable();
		MsgBean one = new MsgBean(1, 1000);
		MsgBean offline = new MsgBean(1, 2000);
		for (MsgBean m : Arrays.asList(one, offline)) {
			m.setImg("upload/" + m.getTimeStamp());
			m.setRemark("实物图");
		}
		// One message goes through the single-message insert and the other through the list
		// insert, so the img field is checked on both paths and the remark on the list path.
		ChatDBHelper.getInstance().insertChatMsg(one, table);
		ChatDBHelper.getInstance().insertChatMsg(new ArrayList<>(Arrays.asList(offline)), table);
		// Of the two messages read back, index 0 must be the one stamped 1000 and index 1 the one
		// stamped 2000.
		List<MsgBean> stored = ChatDBHelper.getInstance().selectChatMsgByTableName(table, 0, 2);
		assertEquals("upload/1000", stored.get(0).getImg());
		assertEquals("upload/2000", stored.get(1).getImg());
		assertEquals("实物图", stored.get(1).getRemark());
	}

	@Test
	public void aConversationDeletedFromTheListIsGoneWithItsMessages() throws Exception {
		Buyer buyer = buyer("buyer4");
		ActivityController<ChatRoomListActivity> list = openChatList(login());
		buyer.send("退货地址是哪里？", 0);
		waitForUnread(list, "1");

		// Long press, then confirm.
		ListView rooms = list.get().findViewById(R.id.chat_room_listView);
		// The long-click listener is called directly with row 0. It must open a confirm dialog
		// whose text is the chat_list_delete_tips string.
		rooms.getOnItemLongClickListener().onItemLongClick(rooms, row(rooms, 0), 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.chat_list_delete_tips),
				text(dialog.findViewById(R.id.dialog_content_main), R.id.text));
		// Confirming must remove the row at once, as the next line checks without waiting, and
		// delete the room and its PR_buyer4 messages from the database.
		dialog.findViewById(R.id.dialog_positive_button).performClick();

		assertEquals(0, rows(list.get(), R.id.chat_room_listView));
		// Nothing is left for the next login to read back.
		assertTrue(ChatDBHelper.getInstance().selectAllChatRooms().isEmpty());
		assertEquals(0, ChatDBHelper.getInstance().selectChatMsgCount("PR_buyer4"));
	}
}
