/*
 * Checks incoming messages from buyers against the merchant's screens. A message while logged in
 * shows in the conversation list with an unread badge and raises a notification. A message sent
 * while logged out is delivered at the next login and counted on the hub. The merchant still comes
 * online when the server fails to fetch the offline messages. Delivery is asynchronous, so each
 * check polls with waitLong.
 */
package cn.com.welnelio.merchant.chat;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.jivesoftware.smack.Roster;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.activity.ChatRoomListActivity;
import cn.com.welnelio.merchant.activity.LoginActivity;
import cn.com.welnelio.merchant.activity.MainActivity;
import cn.com.welnelio.merchant.activity.Setting;
import stubserver.ChatServer;

public class ChatReceiveTest extends ChatUiTest {

	/** The conversation list's first row once it shows that text. */
	private static View waitForRoom(ActivityController<ChatRoomListActivity> list, String latest) {
		// Polls until the list has exactly one conversation and its latest-message text matches,
		// then returns that row; with more than one conversation the wait cannot succeed.
		ListView rooms = list.get().findViewById(R.id.chat_room_listView);
		waitLong("a conversation showing " + latest, () -> rooms.getAdapter() != null
				&& rooms.getAdapter().getCount() == 1
				&& latest.equals(text(row(rooms, 0), R.id.chat_room_newly_msg_textView)));
		return row(rooms, 0);
	}

	@Test
	public void aMessageWhileLoggedInIsListedWithItsUnreadCountAndNotified() throws Exception {
		MainActivity main = login();
		Buyer buyer = buyer("buyer1");
		ActivityController<ChatRoomListActivity> list = openChatList(main);
		buyer.send("你好，苹果还有货吗？", 0);

		View room = waitForRoom(list, "你好，苹果还有货吗？");
		assertEquals(BUYER_NAME, text(room, R.id.chat_room_title_textView));
		assertEquals("1", text(room, R.id.chat_list_news_count_textView));
		assertEquals(View.VISIBLE, room.findViewById(R.id.chat_list_news_count_textView).getVisibility());

		// That conversation is not open: a notification with the buyer's name and the text, and the
		// ring the app names by number (R.raw.ring_out, pinned to that id).
		waitLong("the notification", () -> notifications().size() == 1);
		Notification n = notifications().getAllNotifications().get(0);
		assertEquals("你好，苹果还有货吗？", n.tickerText.toString());
		assertEquals(BUYER_NAME, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The sound URI ends in a resource id. Parsing it and looking up its entry name ties the
		// sound to ring_out rather than to a number.
		Uri sound = n.sound;
		assertEquals("ring_out", RuntimeEnvironment.getApplication().getResources()
				.getResourceEntryName(Integer.parseInt(sound.getLastPathSegment())));
	}

	@Test
	public void aMessageWhileLoggedOutArrivesAtTheNextLogin() throws Exception {
		MainActivity main = login();
		Buyer buyer = buyer("buyer2");
		TcpChatClient first = MyApplication.getInstance().getTcpChatClient();

		// Log out from the settings screen: the chat connection closes.
		tap(main, R.id.more);
		Setting setting = next(Setting.class);
		tap(setting, R.id.setting_btn_clear);
		LoginActivity login = next(LoginActivity.class);
		// The first client must be disconnected before the buyer sends, so that the message can
		// only reach the merchant at the next login.
		waitLong("the chat logout", () -> !first.mXmppConnection.isConnected());

		buyer.send("明天能发货吗？", 0);
		// The pause gives the message time to reach the server before the merchant logs in again.
		Thread.sleep(500);

		MainActivity hub = login(login);
		// 消息(1) on the hub's header shows that the held message was counted at login.
		waitLong("the hub's count", () -> "消息(1)".equals(text(hub, R.id.top_head_right_textView)));
		ActivityController<ChatRoomListActivity> list = openChatList(hub);
		View room = waitForRoom(list, "明天能发货吗？");
		assertEquals("1", text(room, R.id.chat_list_news_count_textView));
	}

	@Test
	public void theMerchantGoesOnlineAlsoWhenFetchingTheOfflineMessagesFails() throws Exception {
		// The stub server is set to fail the offline fetch before login, so the presence check
		// below covers that failure path.
		ChatServer.offlineFetchFails = true;
		Roster buyersContacts = buyer("buyer10").connection.getRoster();
		login();
		// The buyer asks to see the merchant's presence; the merchant's app accepts every such request.
		buyersContacts.createEntry(MERCHANT, "店家", null);
		// Presence is read from the buyer's roster, so it turns available only after the merchant
		// accepts the subscription and is online.
		waitLong("the merchant online", () -> buyersContacts.getPresence(MERCHANT).isAvailable());
	}
}
