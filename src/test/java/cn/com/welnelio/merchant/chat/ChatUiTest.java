package cn.com.welnelio.merchant.chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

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
 * Conscrypt is off: the JDK's TLS, which trusts the chat server's certificate through
 * -Djavax.net.ssl.trustStore (pom.xml).
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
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

	/** Runs the main looper until the condition holds; chat steps can take several seconds. */
	protected static void waitLong(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Logs in as the seed merchant and waits until the chat client is logged in too. */
	protected MainActivity login() {
		return login(open(LoginActivity.class));
	}

	/** Logs in on that login screen as the seed merchant; waits for the chat client's login. */
	protected MainActivity login(LoginActivity login) {
		type(login, R.id.login_edit_name, "merchant");
		type(login, R.id.login_edit_pass, "123456");
		tap(login, R.id.login_linear_login);
		MainActivity main = next(MainActivity.class);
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
		Intent[] started = new Intent[1];
		waitLong("a started " + cls.getSimpleName(), () -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			while (i != null && !cls.getName().equals(i.getComponent().getClassName())) {
				i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			started[0] = i;
			return i != null;
		});
		return Robolectric.buildActivity(cls, started[0]).setup();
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

	/** Text of the view id in a row, or null when the row has no such view. */
	protected static String text(View row, int id) {
		TextView v = row.findViewById(id);
		return v == null ? null : v.getText().toString();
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

	/** A buyer: a new account on the chat server, logged in; what it receives goes to inbox. */
	protected Buyer buyer(String user) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(Constant.SERVER_NAME,
				Constant.SERVER_PORT, Constant.SERVER_NAME);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		buyers.add(connection);
		connection.connect();
		AccountManager.getInstance(connection).createAccount(user, "buyer-password");
		connection.login(user, "buyer-password", "phone");
		return new Buyer(connection);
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
