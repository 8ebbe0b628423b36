package cn.com.welnelio.merchant.http;

/**
 * Reply of the "upload" method: {"text":"<host-relative path of the stored image>"}, or an
 * error with code and message.
 */
public class UploadFileResponse extends HttpBaseResponse {
	private String text;

	/**
	 * Null on error; check getCode first, then append this path to IMAGE_PATH.
	 */
	public String getText() {
		return text;
	}
}
