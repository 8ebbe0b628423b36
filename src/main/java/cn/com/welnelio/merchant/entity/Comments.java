package cn.com.welnelio.merchant.entity;

/**
 * One buyer review: a row of the goodsReviewList array (merchant.order.reviewList).
 */
public class Comments {
	/** Review id, sent as reviewId. */
	private String id;
	/** Order number of the reviewed purchase, as text. */
	private String goodsOrderId;
	/** Purchase time, "yyyy-MM-dd HH:mm:ss". */
	private String buyTimeStr;
	/** Goods name. */
	private String goodsName;
	/** Goods id. */
	private long goodsId;
	/** Unit price in yuan, as text. */
	private String unitPriceByYuan;
	/** Spec text. */
	private String goodsSpecShow;
	/** Quantity. */
	private int goodsCount;
	/** Image path, without host and size suffix. */
	private String imagePath;
	/** Stars, 1 to 5. */
	private int reviewScore;
	/** Review text. */
	private String reviewContent;
	/** 100 = not replied yet, 101 = replied. */
	private int isReply;
	/** Merchant reply text. */
	private String replyContent;
	/** Buyer phone; may be null. */
	private String phone;
	/** Fallback phone number. */
	private String tel;

	public String getId() {
		return id;
	}

	public String getGoodsOrderId() {
		return goodsOrderId;
	}

	public String getBuyTimeStr() {
		return buyTimeStr;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public long getGoodsId() {
		return goodsId;
	}

	public String getUnitPriceByYuan() {
		return unitPriceByYuan;
	}

	public String getGoodsSpecShow() {
		return goodsSpecShow;
	}

	public int getGoodsCount() {
		return goodsCount;
	}

	/**
	 * Display URL is IMAGE_PATH + imagePath + IMAGE_SIZE.
	 */
	public String getImagePath() {
		return imagePath;
	}

	public int getReviewScore() {
		return reviewScore;
	}

	public String getReviewContent() {
		return reviewContent;
	}

	public int getIsReply() {
		return isReply;
	}

	/**
	 * Set together with replyContent: a row with isReply 101 is read as replied.
	 */
	public void setIsReply(int isReply) {
		this.isReply = isReply;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	/**
	 * May be null; tel is the number to use then.
	 */
	public String getPhone() {
		return phone;
	}

	public String getTel() {
		return tel;
	}
}
