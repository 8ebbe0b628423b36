/*
 * Fixed chat settings: the server name and id, port, shared password, upload path, resource suffix
 * and the two URL scheme prefixes.
 */
package cn.com.welnelio.merchant.chat;

public class Constant {

	public static final String SERVER_NAME = "chat.service.example";
	public static final String SERVER_ID = "chat.service.example";
	public static final int SERVER_PORT = 5222;
	public static final String PASSWORD = "CHAT_PASSWORD_PLACEHOLDER";

	public static final String API_UPLOAD_FILE = "upload";

	public static final String DEVICE_TYPE = "/Smack";
	public static final String HTTP_PATH = "http://";
	public static final String FILE_SYSTEM = "file://";
}
