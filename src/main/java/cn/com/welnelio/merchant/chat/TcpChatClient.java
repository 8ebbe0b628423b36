/*
 * XMPP chat client built on Smack, using the connection, logger and message listener it inherits
 * from TCPSocket. It logs in and registers with the current user's chat name and the shared
 * password, adds roster entries and opens chats with ids qualified by the server name. Login,
 * registration and roster calls do nothing when no connection exists, and registration and roster
 * calls then report false.
 */
package cn.com.welnelio.merchant.chat;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.entity.User;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Registration;

public class TcpChatClient extends TCPSocket {

	public TcpChatClient(MyApplication application) {
		super(application);
	}

	@Override
	public void login() throws XMPPException, IOException, SmackException {
		if (MyApplication.getInstance().getCurrentUser() != null
				&& mXmppConnection != null) {
			mXmppConnection.login(MyApplication.getInstance()
					.getCurrentUser().getChatUser(), Constant.PASSWORD);
		}
	}

	@Override
	public boolean registered(User userInfoCache)
			throws SmackException.NotConnectedException {
		boolean success = false;
		if (mXmppConnection != null) {
			Registration reg = new Registration();
			reg.setType(IQ.Type.SET);
			reg.setTo(Constant.SERVER_NAME);
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", userInfoCache.getMerchantName());
			map.put("first", userInfoCache.getMerchantName());
			map.put("password", Constant.PASSWORD);
			map.put("username", userInfoCache.getChatUser());
			reg.setAttributes(map);

			// The collector is created before sending so a fast reply cannot be missed.
			PacketFilter filter = new AndFilter(new PacketIDFilter(
					reg.getPacketID()), new PacketTypeFilter(IQ.class));
			PacketCollector collector = mXmppConnection
					.createPacketCollector(filter);
			mXmppConnection.sendPacket(reg);

			// nextResult returns null if no reply arrives within Smack's default reply timeout;
			// cancel then releases the collector.
			IQ result = (IQ) collector.nextResult(SmackConfiguration
					.getDefaultPacketReplyTimeout());
			collector.cancel();
			if (result == null) {
				log.e("No response from server.");
			} else if (result.getType() == IQ.Type.RESULT) {
				log.d("regist success.");
				success = true;
			} else if (result.getError().toString()
					.equalsIgnoreCase("conflict(409)")) {
				log.e("IQ.Type.ERROR: " + result.getError().toString());
			} else {
				log.e("IQ.Type.ERROR: " + result.getError().toString());
			}
		}
		return success;
	}

	/**
	 * Any exception from creating the roster entry is caught and reported as false.
	 */
	public boolean addUser(String userName, String name) {
		boolean success = false;
		if (mXmppConnection != null) {
			try {
				mXmppConnection.getRoster().createEntry(userName, name, null);
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * jId here is the bare user part; the server name is appended, and incoming messages go to the
	 * inherited listener.
	 */
	public Chat enterOrCreateChat(String jId) {
		return ChatManager.getInstanceFor(mXmppConnection).createChat(
				jId + "@" + Constant.SERVER_NAME, mMessageListener);
	}

}
