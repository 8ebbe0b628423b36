package cn.com.welnelio.merchant.entity;

/**
 * One refund / return request. Maps a row of the refunds array (merchant.refund.refundPage)
 * and of the refundsGoods array (merchant.refund.refundGoodsPage), and the whole reply of
 * merchant.refund.refundInfo and merchant.refund.refundGoodsInfo.
 */
public class RefundsGoods {
	/** Refund id. */
	private long id;
	/** Refund status code as text: 100, 101, 102, 104, other = cancelled. */
	private String status;
	/** Order number. */
	private int merchantOrderId;
	/** Refund amount in yuan, as text. */
	private String moneyByYuan;
	/** Creation time, "yyyy-MM-dd HH:mm:ss". */
	private String createdTimeString;
	/** Creation time as formatted by the server. */
	private String createdTimeFormat;
	/** Goods image path, without host and size suffix. */
	private String goodsImg;
	/** Goods id. */
	private long goodsId;
	/** Goods name. */
	private String goodsName;
	/** Spec text. */
	private String goodsSpecShow;
	/** Quantity of the goods line. */
	private int goodsCount;
	/** Number of items to return. */
	private int count;
	/** Buyer nickname. */
	private String userNick;
	/** Reason code(s): 0 damaged, 1 quality, 2 not as described, 3 unwanted, 4 other. */
	private String reason;
	/** Buyer's explanation; may be null. */
	private String explain;
	/** First evidence image path; "" when none. */
	private String img;
	/** Second evidence image path; "" when none. */
	private String img2Url;
	/** Third evidence image path; "" when none. */
	private String img3Url;
	/** Fourth evidence image path; "" when none. */
	private String img4Url;
	/** Fifth evidence image path; "" when none. */
	private String img5Url;
	/** Freight that may be refunded; 0 when none. */
	private double freight;

	public long getId() {
		return id;
	}

	/**
	 * Text, so compare with equals; any value other than 100, 101, 102 and 104 is read as
	 * cancelled.
	 */
	public String getStatus() {
		return status;
	}

	public int getMerchantOrderId() {
		return merchantOrderId;
	}

	public String getMoneyByYuan() {
		return moneyByYuan;
	}

	/**
	 * createdTimeString has a fixed pattern; createdTimeFormat is whatever the server formatted,
	 * so parse the former.
	 */
	public String getCreatedTimeString() {
		return createdTimeString;
	}

	public String getCreatedTimeFormat() {
		return createdTimeFormat;
	}

	public String getGoodsImg() {
		return goodsImg;
	}

	public long getGoodsId() {
		return goodsId;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public String getGoodsSpecShow() {
		return goodsSpecShow;
	}

	public int getGoodsCount() {
		return goodsCount;
	}

	/**
	 * count is the number of items to return, goodsCount the quantity of the whole line.
	 */
	public int getCount() {
		return count;
	}

	public String getUserNick() {
		return userNick;
	}

	/**
	 * May carry more than one code, so do not parse it as a single number.
	 */
	public String getReason() {
		return reason;
	}

	public String getExplain() {
		return explain;
	}

	/**
	 * Five fixed fields, each "" when absent; skip empty ones rather than building a URL from
	 * them.
	 */
	public String getImg() {
		return img;
	}

	public String getImg2Url() {
		return img2Url;
	}

	public String getImg3Url() {
		return img3Url;
	}

	public String getImg4Url() {
		return img4Url;
	}

	public String getImg5Url() {
		return img5Url;
	}

	/**
	 * A double, unlike the text amounts; 0 means no refundable freight.
	 */
	public double getFreight() {
		return freight;
	}
}
