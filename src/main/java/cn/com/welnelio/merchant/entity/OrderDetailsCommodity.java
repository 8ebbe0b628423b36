package cn.com.welnelio.merchant.entity;

import java.util.List;

/**
 * One goods line of an order: an element of goodsOrderResponse in the merchant.order reply.
 */
public class OrderDetailsCommodity {
	/** Goods id (the goodsInfoId of the goods detail screen). */
	private long goodsId;
	/** Goods name. */
	private String goodsName;
	/** Unit price as text. */
	private String unitPrice;
	/** Spec text. */
	private String goodsSpecShow;
	/** Quantity. */
	private int goodsCount;
	/** Image path, without host and size suffix. */
	private String imgPath;
	/** "100" = no refund on this line; other values mark a refunded line. */
	private String isRefund;
	/** "100" = a refund of this line is pending. */
	private String refundStatus;
	/** Coupons applied to this line; [] when none. */
	private List<CouponResponse> couponList;

	public long getGoodsId() {
		return goodsId;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public String getUnitPrice() {
		return unitPrice;
	}

	public String getGoodsSpecShow() {
		return goodsSpecShow;
	}

	public int getGoodsCount() {
		return goodsCount;
	}

	/**
	 * Display URL is IMAGE_PATH + imgPath + IMAGE_SIZE.
	 */
	public String getImgPath() {
		return imgPath;
	}

	/**
	 * isRefund and refundStatus are strings; compare with "100".equals(...), not ==.
	 */
	public String getIsRefund() {
		return isRefund;
	}

	public String getRefundStatus() {
		return refundStatus;
	}

	/**
	 * The server sends [] when there are none, but Gson leaves this null if the key is missing.
	 */
	public List<CouponResponse> getCouponList() {
		return couponList;
	}

	/**
	 * One coupon applied to a goods line: an element of couponList.
	 */
	public static class CouponResponse {
		/** Name of the issuer. */
		private String providePlatformName;
		/** Coupon type name. */
		private String couponTypeName;
		/** Coupon amount as text. */
		private String couponMoneyStr;

		public String getProvidePlatformName() {
			return providePlatformName;
		}

		public String getCouponTypeName() {
			return couponTypeName;
		}

		public String getCouponMoneyStr() {
			return couponMoneyStr;
		}
	}
}
