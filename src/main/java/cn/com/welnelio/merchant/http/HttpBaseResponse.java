package cn.com.welnelio.merchant.http;

/**
 * Common part of the replies parsed by JSONHttpResponseHandler: an empty or missing code means
 * success, otherwise message describes the error.
 */
public class HttpBaseResponse {
	private String code;
	private String message;

	/**
	 * Test for empty, not just null: both "" and a missing code mean success.
	 */
	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
