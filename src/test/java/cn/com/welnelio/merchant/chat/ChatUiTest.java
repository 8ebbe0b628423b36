package cn.com.welnelio.merchant.chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.UiTest;
import cn.com.welnelio.merchant.activity.ChatActivity;
import cn.com.welnelio.merchant.activity.ChatRoomListActivity;
import cn.com.welnelio.merchant.activity.LoginActivity;
import cn.com.welnelio.merchant.activity.MainActivity;
import stubserver.BackendServer;
import stubserver.ChatServer;

/**
 * Chat tests: the chat server's stand-in runs beside the backend's, the merchant logs in through
 * LoginActivity, and a buyer is a second XMPP client (Smack) on this machine.
 */
public abstract class ChatUiTest extends UiTest {

	/** The seed merchant's chat account (stubs/data/seed.json). */
	protected static final String MERCHANT = "merchant1@" + Constant.SERVER_NAME;
	protected static final String BUYER_NAME = "买家小王";

	protected BackendServer.Handle chatServer;
	private final List<XMPPConnection> buyers = new ArrayList<XMPPConnection>();

	@Before
	public void startChatServer() throws Exception {
		chatServer = ChatServer.start();
	}

	@After
	public void stopChatServer() throws Exception {
		if (MyApplication.getInstance() != null) {
			MyApplication.getInstance().disConnection();
		}
		for (XMPPConnection buyer : buyers) {
			if (buyer.isConnected()) {
				buyer.disconnect();
			}
		}
		chatServer.stop();
	}

	/** How long waitLong waits: chat steps can take several seconds. */
	protected static final long CHAT_WAIT_MILLIS = 30000;

	/** Runs the main looper until the condition holds; chat steps can take several seconds. */
	protected static void waitLong(String what, BooleanSupplier condition) {
		waitUntil(what, CHAT_WAIT_MILLIS, condition);
	}

	/** Logs in as the seed merchant (as UiTest.login does) and waits until the chat client is logged in too. */
	protected static MainActivity login() {
		return login(open(LoginActivity.class));
	}

	/** Logs in on that login screen as the seed merchant; waits for the chat client's login. */
	protected static MainActivity login(LoginActivity login) {
		MainActivity main = UiTest.login(login);
		waitLong("the chat login", () -> MyApplication.getInstance().getTcpChatClient()
				.getmConnectState() == TCPSocket.ConnectState.CONNECTED);
		return main;
	}

	/** Opens the conversation list from the hub's message entry. */
	protected static ActivityController<ChatRoomListActivity> openChatList(MainActivity main) {
		tap(main, R.id.top_head_right_textView);
		return nextController(ChatRoomListActivity.class);
	}

	/** Taps conversation i of the list; the list goes to the background as the conversation opens. */
	protected static ActivityController<ChatActivity> openConversation(ActivityController<ChatRoomListActivity> list,
			int i) {
		ListView rooms = list.get().findViewById(R.id.chat_room_listView);
		rooms.performItemClick(row(rooms, i), i, 0);
		list.pause().stop();
		return nextController(ChatActivity.class);
	}

	/** Leaves a conversation by its back control; the list comes back to the front. */
	protected static void back(ActivityController<ChatActivity> chat, ActivityController<ChatRoomListActivity> list) {
		tap(chat.get(), R.id.top_head_left_imageView);
		chat.pause().stop().destroy();
		list.restart().resume();
		ShadowLooper.idleMainLooper();
	}

	/** Like next(cls), but keeps the controller so that the test can move the screen's lifecycle. */
	protected static <T extends Activity> ActivityController<T> nextController(Class<T> cls) {
		return Robolectric.buildActivity(cls, nextStarted(cls, CHAT_WAIT_MILLIS)).setup();
	}

	/**
	 * The buyer writes first; the merchant logs in, opens that conversation from the list and waits
	 * until it shows its history.
	 */
	protected static ChatActivity conversationWith(Buyer buyer, String first, int type,
			Predicate<ChatActivity> historyShown) throws Exception {
		ActivityController<ChatRoomListActivity> list = openChatList(login());
		buyer.send(first, type);
		waitLong("the conversation", () -> rows(list.get(), R.id.chat_room_listView) == 1);
		ChatActivity chat = openConversation(list, 0).get();
		waitLong("the history", () -> historyShown.test(chat));
		return chat;
	}

	/** Row i of a list, as its adapter draws it. */
	protected static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/** Rows of the list with that id. */
	protected static int rows(Activity a, int listId) {
		ListView list = a.findViewById(listId);
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** The texts of a conversation's messages, top to bottom: "<" received, ">" sent. */
	protected static List<String> messages(ChatActivity chat) {
		ListView list = chat.findViewById(R.id.chat_message_listView);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			if (text(row, R.id.chat_msg_left_textView) != null) {
				texts.add("<" + text(row, R.id.chat_msg_left_textView));
			} else if (text(row, R.id.chat_msg_right_textView) != null) {
				texts.add(">" + text(row, R.id.chat_msg_right_textView));
			}
		}
		return texts;
	}

	/** The notifications the app posted. */
	protected static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** A buyer: a new account on the chat server, logged in; what it receives goes to inbox. */
	protected Buyer buyer(String user) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(Constant.SERVER_NAME,
				Constant.SERVER_PORT, Constant.SERVER_NAME);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		// A first connection in the test JVM may be slow to be answered.
		connection.setPacketReplyTimeout(20000);
		buyers.add(connection);
		connection.connect();
		AccountManager.getInstance(connection).createAccount(user, "buyer-password");
		connection.login(user, "buyer-password", "phone");
		return new Buyer(connection);
	}

	/** Registers an account on the chat server, as a buyer's or the merchant's app did before. */
	protected static void register(String user, String password) throws Exception {
		XMPPTCPConnection connection = new XMPPTCPConnection(new ConnectionConfiguration(Constant.SERVER_NAME,
				Constant.SERVER_PORT, Constant.SERVER_NAME));
		connection.connect();
		AccountManager.getInstance(connection).createAccount(user, password);
		connection.disconnect();
	}

	protected static final class Buyer {
		final XMPPConnection connection;
		final BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();

		Buyer(XMPPConnection connection) {
			this.connection = connection;
			connection.addPacketListener(packet -> inbox.add((Message) packet),
					new MessageTypeFilter(Message.Type.chat));
		}

		/** Sends a chat message to the merchant with the bodyAttr extension of a buyer's app. */
		void send(String body, int type) throws SmackException.NotConnectedException {
			Message message = new Message(MERCHANT, Message.Type.chat);
			message.setBody(body);
			message.addExtension(new BodyExtensionElement(type, "buyer/photo", BUYER_NAME, ""));
			connection.sendPacket(message);
		}

		/** The next message the buyer receives (fails after 15 s). */
		Message next() throws InterruptedException {
			long end = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper();
				Message m = inbox.poll(50, TimeUnit.MILLISECONDS);
				if (m != null) {
					return m;
				}
			}
			fail("the buyer received nothing");
			return null;
		}

		/** The bodyAttr extension's type of a received message. */
		static int type(Packet message) {
			PacketExtension ext = message.getExtension(BodyExtensionElement.ELEMENT, BodyExtensionElement.NAMESPACE);
			return ext instanceof BodyExtensionElement ? ((BodyExtensionElement) ext).getType() : -1;
		}
	}
}
