package cn.com.welnelio.merchant.entity;

/**
 * One tracking step: an element of the expressDetailList array (merchant.order.logistics).
 */
public class ExpressDetailEntity {
	/** Time of the step, "yyyy-MM-dd HH:mm:ss". */
	private String ftime;
	/** Description of the step. */
	private String context;

	/**
	 * Text as sent; because the pattern is zero-padded with the largest unit first, string order
	 * equals time order.
	 */
	public String getFtime() {
		return ftime;
	}

	public String getContext() {
		return context;
	}
}
