package cn.com.welnelio.merchant.entity;

/**
 * One goods item: a row of the goodsInfos array (merchant.goods.page) and the goodsInfo
 * object of merchant.goods.info.
 */
public class GoodsEntity {
	/** Goods id (goodsInfoId). */
	private long id;
	/** Goods name. */
	private String name;
	/** Stock. */
	private int stock;
	/** Price as text. */
	private String price;
	/** Image path without host and extension. */
	private String goodsImagePath;

	/**
	 * This is the goodsInfoId used by merchant.goods.info.
	 */
	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getStock() {
		return stock;
	}

	public String getPrice() {
		return price;
	}

	/**
	 * Unlike other image paths this also lacks the extension, so a suffix such as IMAGE_SIZE
	 * (which includes .jpg) must be appended.
	 */
	public String getGoodsImagePath() {
		return goodsImagePath;
	}
}
