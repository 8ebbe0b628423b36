package cn.com.welnelio.merchant.config;

/**
 * Common part of every reply, read with Gson before anything else. A non-empty solution marks a
 * server-side error, described by code and message (code "21": the session has expired).
 */
public class ResultCode {
	/**
	 * Gson fills fields by name, so renaming any field breaks the match with its JSON key.
	 */
	private String code;
	private String message;
	private String solution;
	// Named after the JSON key "isSuccess".
	private boolean isSuccess;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getSolution() {
		return solution;
	}

	public boolean isSuccess() {
		return isSuccess;
	}
}
