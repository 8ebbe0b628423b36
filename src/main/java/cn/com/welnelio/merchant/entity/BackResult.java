package cn.com.welnelio.merchant.entity;

/**
 * Result of an action call ({isSuccess, text, message}), read from the same reply after the
 * ResultCode error check.
 */
public class BackResult {
	/** Whether the action succeeded. */
	private boolean isSuccess;
	/** Text shown when the action failed. */
	private String text;
	/** Message shown when the pickup-code check failed. */
	private String message;

	/**
	 * Unlike ResultCode.isSuccess(), this getter keeps the get prefix.
	 */
	public boolean getIsSuccess() {
		return isSuccess;
	}

	public String getText() {
		return text;
	}

	public String getMessage() {
		return message;
	}
}
