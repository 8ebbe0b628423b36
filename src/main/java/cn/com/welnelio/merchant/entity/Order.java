package cn.com.welnelio.merchant.entity;

import java.util.List;

/**
 * One order row of the listMerchantOrder array returned by merchant.order.list and
 * merchant.order.list.search.
 */
public class Order {
	/** Order number; int because the detail screen reads the extra with getIntExtra. */
	private int merchantOrderId;
	/** Creation time, "yyyy-MM-dd HH:mm:ss". */
	private String createdTime;
	/** Receiver name. */
	private String receiver;
	/** Number of items in the order. */
	private int count;
	/** Paid amount as text (shown as is). */
	private String payPrice;
	/** Image paths of the goods, without host and size suffix. */
	private List<String> imgAddress;

	/**
	 * Changing this to long would break the detail screen: getIntExtra on a long extra returns its
	 * default instead.
	 */
	public int getMerchantOrderId() {
		return merchantOrderId;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public String getReceiver() {
		return receiver;
	}

	public int getCount() {
		return count;
	}

	public String getPayPrice() {
		return payPrice;
	}

	/**
	 * Null when the key is absent, as Gson leaves unmapped fields null; each entry needs
	 * IMAGE_PATH before and IMAGE_SIZE after.
	 */
	public List<String> getImgAddress() {
		return imgAddress;
	}
}
