package cn.com.welnelio.merchant.entity;

import java.util.List;

/**
 * The whole reply of merchant.order (one order with its goods lines in goodsOrderResponse).
 * The same JSON text is handed on as the "response" extra and parsed again by the shipping screens.
 */
public class OrderDetails {
	/** Order number. */
	private int merchantOrderId;
	/** Order status: 100 unpaid, 102 not shipped, 103 shipped, 104 completed. */
	private int status;
	/** Delivery type: 102 self pickup, 103 store goods (cannot be shipped), other = shipping. */
	private int addressType;
	/** Receiver name. */
	private String receiver;
	/** Receiver / pickup phone. */
	private String recMobile;
	/** Receiver address. */
	private String recAddress;
	/** Invoice type; "" when none. */
	private String invoiceType;
	/** Invoice title; "" when none. */
	private String invoiceTitle;
	/** Buyer remark; may be null. */
	private String remark;
	/** Creation time, "yyyy-MM-dd HH:mm:ss". */
	private String createdTime;
	/** Number of items. */
	private int count;
	/** Buyer nickname. */
	private String userNick;
	/** Total price as text. */
	private String totalPrice;
	/** Discount as text. */
	private String discountAmount;
	/** Freight as text. */
	private String freight;
	/** Paid amount as text. */
	private String payPrice;
	/** Courier name. */
	private String expressName;
	/** Tracking number. */
	private String expressNo;
	/** Goods lines of the order. */
	private List<OrderDetailsCommodity> goodsOrderResponse;

	/**
	 * The shipping screens parse the same JSON text into this class, so renaming a field breaks
	 * them too.
	 */
	public int getMerchantOrderId() {
		return merchantOrderId;
	}

	/**
	 * These codes are a separate scale from addressType: 102 means not shipped here but self
	 * pickup there.
	 */
	public int getStatus() {
		return status;
	}

	public int getAddressType() {
		return addressType;
	}

	public String getReceiver() {
		return receiver;
	}

	public String getRecMobile() {
		return recMobile;
	}

	public String getRecAddress() {
		return recAddress;
	}

	/**
	 * invoiceType and invoiceTitle use "" for none while remark uses null, so each needs its own
	 * empty test.
	 */
	public String getInvoiceType() {
		return invoiceType;
	}

	public String getInvoiceTitle() {
		return invoiceTitle;
	}

	public String getRemark() {
		return remark;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public int getCount() {
		return count;
	}

	public String getUserNick() {
		return userNick;
	}

	/**
	 * totalPrice, discountAmount, freight and payPrice are separate server strings; nothing here
	 * recomputes one from the others.
	 */
	public String getTotalPrice() {
		return totalPrice;
	}

	public String getDiscountAmount() {
		return discountAmount;
	}

	public String getFreight() {
		return freight;
	}

	public String getPayPrice() {
		return payPrice;
	}

	public String getExpressName() {
		return expressName;
	}

	public String getExpressNo() {
		return expressNo;
	}

	/**
	 * Null if the key is missing, since Gson leaves absent fields null.
	 */
	public List<OrderDetailsCommodity> getGoodsOrderResponse() {
		return goodsOrderResponse;
	}
}
