/*
 * Tests sending from the merchant's conversation screen to a buyer that is a second XMPP client: a
 * blank text is refused, a text arrives with the shop's bodyAttr extension, and a message that
 * failed while the chat server was down is sent again from its fail mark once the app has
 * reconnected. Each test first lets the buyer write, then opens that conversation through the
 * list.
 */
package cn.com.welnelio.merchant.chat;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.activity.ChatActivity;
import stubserver.ChatServer;

public class ChatSendTest extends ChatUiTest {

	/** The buyer writes first; the merchant opens that conversation from the list. */
	private static ChatActivity conversationWith(Buyer buyer, String first) throws Exception {
		// Message type 0, and the history counts as shown once it holds the buyer's one message.
		return conversationWith(buyer, first, 0, chat -> messages(chat).size() == 1);
	}

	/** The last row of the conversation. */
	private static View lastRow(ChatActivity chat) {
		ListView list = chat.findViewById(R.id.chat_message_listView);
		// The last row is drawn by the adapter at index count - 1.
		return row(list, list.getAdapter().getCount() - 1);
	}

	@Test
	public void textReachesTheBuyerAndAnEmptyTextIsRefused() throws Exception {
		Buyer buyer = buyer("buyer5");
		ChatActivity chat = conversationWith(buyer, "可以便宜点吗？");

		// Spaces alone count as empty: a toast appears and nothing is added.
		type(chat, R.id.input_message_edittext, "   ");
		tap(chat, R.id.send_message_button);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.send_message_null),
				ShadowToast.getTextOfLatestToast());
		assertEquals(1, messages(chat).size());

		type(chat, R.id.input_message_edittext, "已经是最低价了");
		tap(chat, R.id.send_message_button);
		Message received = buyer.next();
		assertEquals("已经是最低价了", received.getBody());
		// Dropping the resource leaves the bare address, so it can be compared with the merchant's
		// account.
		assertEquals(MERCHANT, StringUtils.parseBareAddress(received.getFrom()));
		BodyExtensionElement attr = (BodyExtensionElement) received.getExtension(BodyExtensionElement.ELEMENT,
				BodyExtensionElement.NAMESPACE);
		// Text sent by the merchant carries type 0 and the shop's name.
		assertEquals(0, attr.getType());
		assertEquals("维尼优品小店", attr.getShopName());

		// The sent text follows the received one; the input field is then emptied.
		assertEquals(Arrays.asList("<可以便宜点吗？", ">已经是最低价了"), messages(chat));
		assertEquals("", text(chat, R.id.input_message_edittext));
		assertEquals(View.GONE, lastRow(chat).findViewById(R.id.chat_send_fail_imageView).getVisibility());
	}

	@Test
	public void aMessageThatFailedToSendIsSentAgainFromItsMark() throws Exception {
		Buyer buyer = buyer("buyer6");
		ChatActivity chat = conversationWith(buyer, "在吗？");
		TcpChatClient client = MyApplication.getInstance().getTcpChatClient();

		// The chat server can't be reached: the message is marked as failed.
		chatServer.stop();
		// Sending only after the client has noticed the lost connection makes the send fail.
		waitLong("the connection lost", () -> !client.mXmppConnection.isConnected());
		type(chat, R.id.input_message_edittext, "在的，请问");
		tap(chat, R.id.send_message_button);
		View failMark = lastRow(chat).findViewById(R.id.chat_send_fail_imageView);
		assertEquals(View.VISIBLE, failMark.getVisibility());

		// The server is back, with the accounts it had; the app reconnects by itself.
		chatServer = ChatServer.start();
		// The new server starts without accounts, so the merchant's account is registered again
		// with the app's password, and the buyer is made anew on it.
		register("merchant1", Constant.PASSWORD);
		buyer = buyer("buyer6");
		waitLong("the reconnection", () -> client.mXmppConnection.isAuthenticated());

		// Tapping the mark opens a dialog whose confirm button sends the text again.
		failMark.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_positive_button).performClick();
		assertEquals("在的，请问", buyer.next().getBody());
		assertEquals(View.GONE, lastRow(chat).findViewById(R.id.chat_send_fail_imageView).getVisibility());
	}
}
