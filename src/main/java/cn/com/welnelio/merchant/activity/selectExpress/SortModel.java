package cn.com.welnelio.merchant.activity.selectExpress;

import java.io.Serializable;

/**
 * One courier picked in ExpressListActivity, returned to the shipping screen as the Serializable
 * extra "express".
 */
public class SortModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Courier display name. */
	private String name;
	/** Courier code sent as expressCode, e.g. "yuantong"; "qita" is other (no tracking number). */
	private String expressCode;

	public SortModel(String name, String expressCode) {
		this.name = name;
		this.expressCode = expressCode;
	}

	public String getName() {
		return name;
	}

	public String getExpressCode() {
		return expressCode;
	}
}
