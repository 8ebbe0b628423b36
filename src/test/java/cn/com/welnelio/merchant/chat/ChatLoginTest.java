package cn.com.welnelio.merchant.chat;

import org.junit.Test;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.UiTest;
import cn.com.welnelio.merchant.activity.LoginActivity;

public class ChatLoginTest extends ChatUiTest {

	/** The chat server starts with no accounts: the app must register merchant1 in-band, then log in. */
	@Test
	public void loginRegistersTheNewChatAccountAndLogsIn() {
		login();
	}

	/** merchant1 is there with another password: its login and its registration are refused, and the client stops. */
	@Test
	public void aRefusedLoginWhoseRegistrationFailsIsNotTriedAgain() throws Exception {
		register("merchant1", "another-password");
		UiTest.login(open(LoginActivity.class));
		waitLong("the chat client back at its start", () -> {
			TcpChatClient client = MyApplication.getInstance().getTcpChatClient();
			return client.mXmppConnection != null && client.getmConnectState() == TCPSocket.ConnectState.INIT;
		});
	}
}
