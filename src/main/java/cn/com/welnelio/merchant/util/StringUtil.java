package cn.com.welnelio.merchant.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

import cn.com.welnelio.merchant.MyApplication;

public class StringUtil {

	/**
	 * Request signature: uppercase hex SHA-1 of secret + name1value1 + ... (names sorted) +
	 * secret. Same algorithm as MyApplication.sign.
	 */
	public static String sign(Map<String, String> paramValues, String secret) {
		return MyApplication.sign(paramValues, secret);
	}

	/**
	 * Removes spaces, tabs and line breaks. A null string gives "".
	 */
	public static String replaceBlank(String str) {
		if (str == null) {
			return "";
		}
		// \s is space, tab, \n, \r, \f and vertical tab, so " a b\n" gives "ab".
		return str.replaceAll("\\s", "");
	}

	/**
	 * Server time "yyyy-MM-dd HH:mm:ss" to the display form "yyyy-MM-dd HH:mm". Null gives "";
	 * text in any other form is shown unchanged.
	 */
	public static String timeUtil(String time) {
		if (time == null) {
			return "";
		}
		try {
			// New formatters on each call, because SimpleDateFormat is not thread-safe.
			SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
			// trim lets surrounding blanks still parse. parse reads from the start and ignores
			// text after the seconds. The seconds are dropped, not rounded.
			return out.format(in.parse(time.trim()));
		} catch (ParseException e) {
			return time;
		}
	}

	/**
	 * Masks the middle of a mobile number: 13812345678 -> 138****5678. Shorter text is returned
	 * unchanged.
	 */
	public static String mobileUtil(String mobile) {
		// Seven characters are the minimum: "1234567" gives "123****4567", where the mask is
		// inserted and no digit is hidden.
		if (mobile == null || mobile.length() < 7) {
			return mobile;
		}
		return mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
	}

	/**
	 * 3DES (DESede/ECB/PKCS5Padding) with the first 24 bytes of the key's UTF-8, result as
	 * Base64 without line breaks.
	 */
	public static String encryptThreeDESECB(String data, String key) throws Exception {
		// Only bytes 0 to 23 of the key's UTF-8 are used. A key shorter than 24 bytes makes
		// SecretKeySpec throw IllegalArgumentException.
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), 0, 24, "DESede");
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		// Padding rounds the output up to a multiple of 8 bytes: 5 bytes of data give 8 bytes,
		// which are 12 Base64 characters.
		byte[] result = cipher.doFinal(data.getBytes("UTF-8"));
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}
}
