package cn.com.welnelio.merchant.entity;

/**
 * One courier of the express dictionary: an element of the expressDictList array
 * (mall.dict.expressDict), cached as JSON text in the preferences.
 */
public class ExpressDict {
	/** Courier display name. */
	private String expressName;
	/** Courier code, e.g. yuantong. */
	private String expressCode;

	public String getExpressName() {
		return expressName;
	}

	/**
	 * Field names must match the JSON keys, since the cached preferences text is parsed back with
	 * this class.
	 */
	public String getExpressCode() {
		return expressCode;
	}
}
