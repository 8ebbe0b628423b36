package cn.com.welnelio.merchant.chat;

import java.io.Serializable;

/**
 * One chat message, as stored in a room's message table and passed to the observers.
 */
public class MsgBean implements Serializable {
	/**
	 * Keep this value when adding fields: a fixed serialVersionUID lets beans serialized before
	 * the change still deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Conversation partner id (without @server): the sender of an incoming message, the current
	 * user's chatUser for own messages.
	 */
	private String jId;
	/** Body: text, image path (type 1) or goods link (type 3). */
	private String msg;
	/** 0 text, 1 image, 2 voice, 3 goods link, 4 time divider row. */
	private int msgType;
	/** 0 sending, 1 sent, 2 failed. */
	private int sendState;
	/** XMPP packet id. */
	private String serverId;
	/** Milliseconds. */
	private long timeStamp;
	/** Recipient user name. */
	private String to;
	private String remark;
	private String voice;
	private String img;
	private String link;
	private boolean read;
	private boolean readVoice;
	/** Row id in the message table. */
	private long localId;

	/**
	 * Every field starts null, 0 or false, so a new bean is text (msgType 0) in the sending state
	 * (sendState 0).
	 */
	public MsgBean() {
	}

	/** Time divider row of the message list. */
	public MsgBean(int msgType, long timeStamp) {
		// Only msgType and timeStamp are set; code reading a divider row must not expect jId, msg
		// or serverId.
		this.msgType = msgType;
		this.timeStamp = timeStamp;
	}

	public String getjId() {
		return jId;
	}

	public void setjId(String jId) {
		this.jId = jId;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isReadVoice() {
		return readVoice;
	}

	public void setReadVoice(boolean readVoice) {
		this.readVoice = readVoice;
	}

	public void setLocalId(long localId) {
		this.localId = localId;
	}
}
