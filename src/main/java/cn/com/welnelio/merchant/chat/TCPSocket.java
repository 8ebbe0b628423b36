/*
 * Keeps one XMPP client connection over TCP using the Smack library, and stores incoming chat
 * messages. start launches a thread that runs run(), which connects with the configuration built
 * in the constructor, auto-accepts roster subscriptions, attaches a connection listener and a
 * per-chat message listener, and then calls the subclass's login. When authentication succeeds,
 * the listener reads the server's offline messages, stores each unseen one through ChatDBHelper
 * and only then announces availability. Live messages go through the same storage and notification
 * path in mMessageListener. run, start and the listener callbacks all write the shared
 * mConnectState.
 */
package cn.com.welnelio.merchant.chat;

import android.text.TextUtils;
import android.util.Log;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.entity.User;
import cn.com.welnelio.merchant.observer.MessageObserver;
import cn.com.welnelio.merchant.observer.ObserverFilter;
import cn.com.welnelio.merchant.util.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.logging.Level;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;

/**
 * Subclasses supply login, which run calls once the connection is up, and registered, which run
 * calls when PLAIN authentication is refused as not-authorized.
 */
public abstract class TCPSocket implements Runnable {

	protected Logger log = Logger.getLogger();
	public static final String TAG = "Smack_Activity_Log";

	protected XMPPConnection mXmppConnection;
	private ConnectionConfiguration mConnectionConfig;
	/**
	 * Starts at INIT, and every failure path in run returns it to INIT. The listener callbacks
	 * then move it among CONNECTING, CONNECTED, NOCONNECT and CLOSE.
	 */
	private ConnectState mConnectState = ConnectState.INIT;

	public ConnectState getmConnectState() {
		return mConnectState;
	}

	/**
	 * CLOSE covers both an orderly close and a stream conflict, in which the account has logged in
	 * elsewhere.
	 */
	public static enum ConnectState implements Serializable {
		INIT, NOCONNECT, CONNECTING, CONNECTED, CLOSE
	}

	public void setListener(ConnectListener listener) {
		this.listener = listener;
	}

	public ConnectListener getListener() {
		return listener;
	}

	public interface ConnectListener {
		public abstract void connect(ConnectState connectState);
	}

	private ConnectListener listener;
	protected MyApplication application;
	private XmppConnectionListener mXmppConnectionListener;

	/**
	 * The configuration is built once here and reused for each XMPPTCPConnection that run creates,
	 * so a restart through start keeps the same settings.
	 */
	public TCPSocket(MyApplication applicationContext) {
		this.application = applicationContext;
		// 创建连接
		mConnectionConfig = new ConnectionConfiguration(
				Constant.SERVER_NAME, Constant.SERVER_PORT,
				Constant.SERVER_ID);
		mConnectionConfig.setReconnectionAllowed(true);
		// Initial presence is held back at login and sent by doOfflineMessage after the offline
		// store has been read.
		mConnectionConfig.setSendPresence(false);
		mConnectionConfig.setDebuggerEnabled(true);

		// Puts PLAIN at index 0 of Smack's preferred SASL mechanisms. The not-authorized check in
		// run matches the error text for this mechanism.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);

		// With TLS required, a server that does not offer it makes connect fail, and run's catch
		// blocks reset the state to INIT.
		mConnectionConfig
				.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		mConnectionConfig.setRosterLoadedAtLogin(true);

		// provider for the custom message attributes extension
		ProviderManager.addExtensionProvider("bodyAttr",
				"urn:xmpp:bodyAttr", new BodyPacketExtensionProvider());

		// 加入vCard支持文件。
		ProviderManager.addIQProvider("vCard", "vcard-temp",
				new VCardProvider());

		// Limits Smack's TCP connection logger to INFO and above.
		java.util.logging.Logger logger = java.util.logging.Logger
				.getLogger(XMPPTCPConnection.class.getSimpleName());
		logger.setLevel(Level.INFO);
	}

	public void setReconnectionAllowed(boolean reconnectionAllowed) {
		mConnectionConfig.setReconnectionAllowed(true);
	}

	public abstract void login() throws XMPPException, IOException,
			SmackException;

	public abstract boolean registered(User userInfoCache)
			throws SmackException.NotConnectedException;

	@Override
	public void run() {
		try {
			// Each run builds a new connection object, so the listeners below are attached again
			// every time.
			mXmppConnection = new XMPPTCPConnection(mConnectionConfig);
			mXmppConnection.connect();
			// accept_all approves incoming subscription requests automatically.
			mXmppConnection.getRoster().setSubscriptionMode(
					Roster.SubscriptionMode.accept_all);

			log.d("the connection id is: "
					+ mXmppConnection.getConnectionID());
			log.d("the connection Counter is: "
					+ mXmppConnection.getConnectionCounter());
			// The field keeps this exact listener instance so that disConnection can remove it.
			mXmppConnectionListener = new XmppConnectionListener();
			mXmppConnection.addConnectionListener(mXmppConnectionListener);
			// Every chat, whether created locally or by a peer, gets the shared mMessageListener,
			// so messages from any contact reach processMessage.
			ChatManager.getInstanceFor(mXmppConnection).addChatListener(
					new ChatManagerListener() {
						@Override
						public void chatCreated(Chat chat,
								boolean createdLocally) {
							chat.addMessageListener(mMessageListener);
						}
					});
			// login comes last, so the connection listener is already attached when authenticated
			// fires and starts the offline fetch.
			login();
		} catch (XMPPException e) {
			e.printStackTrace();

			// unknown account: register it, then connect again; a refused registration ends here
			if (e.getMessage().equals("SASLError using PLAIN: not-authorized")) {
				// Stays false if registration throws NotConnectedException, which sends the flow
				// to the INIT branch below.
				boolean isRegistered = false;
				try {
					isRegistered = registered(MyApplication.getInstance().getCurrentUser());
				} catch (SmackException.NotConnectedException e1) {
					e1.printStackTrace();
				}
				// The failed connection is torn down before any retry, because start builds a new
				// connection on a new thread.
				disConnection();
				if (isRegistered) {
					necessaryReconnect();
				} else {
					mConnectState = ConnectState.INIT;
				}
			} else {
				mConnectState = ConnectState.INIT;
				disConnection();
			}
		} catch (IOException e) {
			e.printStackTrace();
			mConnectState = ConnectState.INIT;
			disConnection();
		} catch (SmackException e) {
			e.printStackTrace();
			mConnectState = ConnectState.INIT;
			disConnection();
		}
	}

	/**
	 * Runs from the authenticated callback. It stores each offline message whose server ID is not
	 * already saved, then deletes the offline store and sends available presence.
	 */
	private void doOfflineMessage(XMPPConnection xmppConnection)
			throws XMPPException, SmackException.NotConnectedException,
			SmackException.NoResponseException {
		OfflineMessageManager offlineManager = new OfflineMessageManager(
				xmppConnection);
		// The presence goes out even when fetching the offline messages fails, so live
		// messages still arrive.
		try {
			List<Message> msgs = offlineManager.getMessages();
			for (Message message : msgs) {
				// A message with an empty body is skipped, but it is still removed by
				// deleteMessages below.
				if (TextUtils.isEmpty(message.getBody())) {
					continue;
				}

				Log.e(TAG,
						"\u93c0\u8dfa\u57cc\u7ec2\u8364\u568e\u5a11\u581f\u4f05, Received from \u9286\ufffd"
								+ message.getFrom()
								+ "\u9286\ufffd message: "
								+ message.getBody());

				MsgBean msgBean = new MsgBean();
				copyMessageToMsgBean(message, msgBean);
				BodyExtensionElement packetExtension = (BodyExtensionElement) message
						.getExtension("bodyAttr",
								"urn:xmpp:bodyAttr");
				if (packetExtension != null) {
					msgBean.setMsgType(packetExtension.getType());
					msgBean.setRemark(packetExtension.getRemark());
				}
				// A delay stamp replaces the current time set by copyMessageToMsgBean, so a stored
				// offline message keeps its original send time.
				DelayInformation delayInformation = (DelayInformation) message
						.getExtension("x", "jabber:x:delay");
				if (delayInformation != null) {
					msgBean.setTimeStamp(delayInformation.getStamp().getTime());
				}
				// Fetches or creates the record for the sender's jId. Its getMsgTable names the
				// table that holds this conversation's messages.
				BigTableInformation bigTableInformation = ChatDBHelper
						.getInstance().getOrCreateBigTableInformation(true,
								msgBean.getjId());

				// -1 means this server packet ID is absent from the table. A message already
				// stored, for example one that arrived live, is ignored and not counted again.
				if (ChatDBHelper.getInstance().existMsgByMsgId(
						msgBean.getServerId(), bigTableInformation.getMsgTable()) == -1) {
					// Peer profile fields are updated only when the custom body extension is
					// present.
					if (packetExtension != null) {
						bigTableInformation.setUserName(packetExtension
								.getUserName());
						bigTableInformation.setShopLogo(packetExtension
								.getPhotoUrl());
						bigTableInformation.setShopName(packetExtension
								.getShopName());
						ChatDBHelper.getInstance().insertOrUpdateBigTableInformation(
								bigTableInformation);
					}
					long result = ChatDBHelper.getInstance().insertChatMsg(
							msgBean, bigTableInformation.getMsgTable());

					// Each newly stored message adds one to the unread count.
					bigTableInformation.setUnReadCount(
							bigTableInformation.getUnReadCount() + 1);

					bigTableInformation.setLatestMsgBean(msgBean);
					log.d("insert database result: " + result);

					// Every stored message is posted as action_chat_message. action_notify_message
					// is posted only when the sender differs from the conversation jId held by the
					// application.
					MessageObserver.getInstance().notifyDataChanged(msgBean,
							new ObserverFilter("action_chat_message"));

					if (!msgBean.getjId().equals(
							application.getmCurrentJId())) {
						MessageObserver.getInstance().notifyDataChanged(
								msgBean,
								new ObserverFilter(
										"action_notify_message"));
					}

				}
			}
			// Reached only after the loop finishes. If the loop throws, the messages stay on the
			// server and the finally block still sends presence.
			offlineManager.deleteMessages();
		} finally {
			Presence presence = new Presence(Presence.Type.available);
			mXmppConnection.sendPacket(presence);
		}

	}

	/**
	 * Each call starts a new thread running run. The state is CONNECTING when the call returns.
	 */
	public synchronized void start() {
		mConnectState = ConnectState.NOCONNECT;
		mConnectState = ConnectState.CONNECTING;
		new Thread(this).start();
	}

	public synchronized void necessaryReconnect() {
		start();
	}

	/**
	 * Removes the listener before disconnecting, so the resulting connectionClosed callback does
	 * not overwrite the state the caller sets.
	 */
	public void disConnection() {

		if (null != mXmppConnection) {
			mXmppConnection.removeConnectionListener(mXmppConnectionListener);
			setReconnectionAllowed(false);
			try {
				mXmppConnection.disconnect();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps Smack connection events onto mConnectState. authenticated also starts the
	 * offline-message fetch.
	 */
	private class XmppConnectionListener implements ConnectionListener {

		@Override
		public void connectionClosedOnError(Exception e) {
			Log.e(TAG, "connectionClosedOnError");
			log.e(e.getMessage());
			log.d("the connnection is :"
					+ mXmppConnection.isConnected());
			// Smack does not reconnect after a conflict (the account logged in elsewhere).
			if ("stream:error (conflict)".equals(e.getMessage())) {
				mConnectState = ConnectState.CLOSE;
			} else {
				// Any other error becomes NOCONNECT. If Smack then schedules a reconnect,
				// reconnectingIn moves the state to CONNECTING.
				mConnectState = ConnectState.NOCONNECT;
			}
		}

		@Override
		public void connected(XMPPConnection connection) {
			log.e("connected");
		}

		@Override
		public void authenticated(XMPPConnection xc) {
			log.e("authenticated");
			mConnectState = ConnectState.CONNECTED;
			try {
				doOfflineMessage(xc);
			} catch (XMPPException e) {
				e.printStackTrace();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void connectionClosed() {
			log.e("connectionClosed... :");
			mConnectState = ConnectState.CLOSE;
		}

		@Override
		public void reconnectingIn(int seconds) {
			log.e("reconnectingIn... :");
			mConnectState = ConnectState.CONNECTING;
		}

		@Override
		public void reconnectionSuccessful() {
			log.e("reconnectionSuccessful... :");
			mConnectState = ConnectState.CONNECTED;
		}

		@Override
		public void reconnectionFailed(Exception e) {
			log.e("reconnectionFailed... :");
			mConnectState = ConnectState.NOCONNECT;
		}
	}

	/**
	 * Fills defaults: type 0, send state 1 and the current time. Callers overwrite type and time
	 * when the extensions are present. Both JIDs pass through ChatTools.getUserNameIndexOf before
	 * they are stored.
	 */
	private void copyMessageToMsgBean(Message message, MsgBean msgBean) {
		msgBean.setMsgType(0);
		String jId = message.getFrom();
		msgBean.setMsg(message.getBody());
		msgBean.setSendState(1);
		msgBean.setjId(ChatTools.getUserNameIndexOf(jId));
		msgBean.setTo(ChatTools.getUserNameIndexOf(message.getTo()));
		msgBean.setServerId(message.getPacketID());
		msgBean.setTimeStamp(System.currentTimeMillis());
	}

	MessageListener mMessageListener = new MessageListener() {

		@Override
		public void processMessage(Chat chat, Message message) {
			// Drops any message whose recipient, after getUserNameIndexOf, does not equal the
			// current user's chat user.
			if (!application.getCurrentUser().getChatUser()
					.equals(ChatTools.getUserNameIndexOf(message.getTo()))) {
				return;
			} else {

				// chat and normal messages follow the same storage path as offline ones, without
				// the delay stamp.
				if (message.getType().equals(Message.Type.chat)
						|| message.getType().equals(Message.Type.normal)) {
					if (!TextUtils.isEmpty(message.getBody())) {
						MsgBean msgBean = new MsgBean();
						copyMessageToMsgBean(message, msgBean);
						BodyExtensionElement packetExtension = (BodyExtensionElement) message
								.getExtension("bodyAttr",
										"urn:xmpp:bodyAttr");
						if (packetExtension != null) {
							msgBean.setMsgType(packetExtension.getType());
							msgBean.setRemark(packetExtension.getRemark());
						}

						BigTableInformation bigTableInformation = ChatDBHelper
								.getInstance().getOrCreateBigTableInformation(
										true, msgBean.getjId());
						if (ChatDBHelper.getInstance().existMsgByMsgId(
								msgBean.getServerId(),
								bigTableInformation.getMsgTable()) == -1) {
							if (packetExtension != null) {
								bigTableInformation.setUserName(packetExtension
										.getUserName());
								bigTableInformation.setShopLogo(packetExtension
										.getPhotoUrl());
								bigTableInformation
										.setShopName(packetExtension
												.getShopName());
								ChatDBHelper.getInstance()
										.insertOrUpdateBigTableInformation(
												bigTableInformation);
							}
							long result = ChatDBHelper
									.getInstance()
									.insertChatMsg(
											msgBean,
											bigTableInformation
													.getMsgTable());
							bigTableInformation
									.setUnReadCount(bigTableInformation
											.getUnReadCount() + 1);

							bigTableInformation.setLatestMsgBean(msgBean);
							log.d("insert database result: " + result);
							MessageObserver.getInstance().notifyDataChanged(
									msgBean,
									new ObserverFilter("action_chat_message"));

							if (!msgBean.getjId().equals(
									application.getmCurrentJId())) {
								MessageObserver.getInstance().notifyDataChanged(
										msgBean,
										new ObserverFilter(
												"action_notify_message"));
							}
						}

					}
				} else if (message.getType().equals(Message.Type.error)) {
					// 发送失败修改消息状态
					BigTableInformation bigTableInformation = ChatDBHelper
							.getInstance().getOrCreateBigTableInformation(true,
									ChatTools.getUserNameIndexOf(message.getFrom()));
					// Marks the message whose packet ID matches the error with state 2 in the
					// sender's table. Received messages are given state 1.
					if (bigTableInformation != null) {
						// update msgState
						ChatDBHelper.getInstance().updateMsgStateByOwn(
								bigTableInformation.getMsgTable(),
								message.getPacketID(),
								2);
					}
				}

			}
		}
	};

}
