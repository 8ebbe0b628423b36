package cn.com.welnelio.merchant.chat;

import org.junit.Test;

public class ChatLoginTest extends ChatUiTest {

	/** The chat server starts with no accounts: the app must register merchant1 in-band, then log in. */
	@Test
	public void loginRegistersTheNewChatAccountAndLogsIn() {
		// There is no assertion here; the test rests on login() returning.
		login();
	}
}
