package cn.com.welnelio.merchant.entity;

/**
 * The logged-in merchant. Maps the whole reply of merchant.login, a flat JSON object
 * {sessionId, merchantId, userId, realName, chatUser, shopLogo, shopName, merchantName, username},
 * parsed with Gson and held by MyApplication as the current user.
 */
public class User {
	/** Session token sent as sessionId by the refund, goods and upload calls. */
	private String sessionId;
	/** Id of the merchant (shop) the user belongs to. */
	private long merchantId;
	/** Operator id, sent as userId in refund calls. */
	private long userId;
	/** Operator name, sent as userName in refund calls and shown in chat. */
	private String realName;
	/** XMPP user name of this merchant. */
	private String chatUser;
	/** Shop avatar: a full http:// URL or an image-host path. */
	private String shopLogo;
	/** Shop name for chat messages; may be null. */
	private String shopName;
	/** Merchant name, used when shopName is null and for XMPP registration. */
	private String merchantName;
	/** Login account name. */
	private String username;

	/**
	 * Sent with the refund, goods and upload calls; an expired session is reported as ResultCode
	 * code "21".
	 */
	public String getSessionId() {
		return sessionId;
	}

	public long getMerchantId() {
		return merchantId;
	}

	public long getUserId() {
		return userId;
	}

	public String getRealName() {
		return realName;
	}

	public String getChatUser() {
		return chatUser;
	}

	public String getShopLogo() {
		return shopLogo;
	}

	/**
	 * May be null; merchantName is the fallback for the chat name.
	 */
	public String getShopName() {
		return shopName;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public String getUsername() {
		return username;
	}
}
