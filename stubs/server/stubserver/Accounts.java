package stubserver;

import static stubserver.BackendServer.obj;
import static stubserver.BackendServer.success;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubserver.BackendServer.Call;
import stubserver.BackendServer.Fail;

/** Express dictionary, login and logout, forgotten password (SMS code, reset) and picture upload. */
final class Accounts {

	private static final SecureRandom RANDOM = new SecureRandom();

	private Accounts() {
	}

	static void register(Map<String, Function<Call, Object>> m) {
		m.put("mall.dict.expressDict", Accounts::expressDict);
		m.put("mall.dict.checkExprssVersion", Accounts::checkVersion);
		m.put("merchant.login", Accounts::login);
		m.put("merchant.logout", Accounts::logout);
		m.put("merchant.findPassword", Accounts::findPassword);
		m.put("merchant.getSMSCode", Accounts::smsCode);
		m.put("merchant.resetPassword", Accounts::resetPassword);
		m.put("upload", Accounts::upload);
	}

	private static Object expressDict(Call c) {
		List<Object> list = new ArrayList<>();
		for (Data.Courier k : c.d.s.couriers) {
			list.add(obj("expressName", k.expressName, "expressCode", k.expressCode));
		}
		return obj("expressDictList", list, "version", c.d.s.dictVersion);
	}

	private static Object checkVersion(Call c) {
		if (c.str("dataVersion").equals(c.d.s.dictVersion)) {
			throw new Fail("EO2016", "快递字典已是最新版本", "快递字典已是最新版本，无需更新");
		}
		throw new Fail("EO2017", "快递字典有新版本", "快递字典已更新，请重新下载");
	}

	private static Object login(Call c) {
		String name = c.need("name");
		String password = c.need("password");
		Data.Merchant m = c.d.merchantByName(name);
		if (m == null || !m.password.equals(password)) {
			throw new Fail("20", "用户名或密码错误", "用户名或密码错误，请重新输入");
		}
		String sessionId = hex(16);
		c.d.sessions.put(sessionId, m);
		return obj("sessionId", sessionId, "merchantId", m.merchantId, "userId", m.userId, "realName", m.realName,
				"chatUser", m.chatUser, "shopLogo", m.shopLogo, "shopName", m.shopName, "merchantName",
				m.merchantName, "username", m.name);
	}

	private static Object logout(Call c) {
		c.d.sessions.remove(c.sessionId);
		return success();
	}

	private static Object findPassword(Call c) {
		Data.Merchant m = c.d.merchantByName(c.need("name"));
		if (m == null) {
			throw new Fail("31", "该账号不存在", "没有找到该账号，请检查账号名称");
		}
		return obj("mobile", m.mobile, "userId", String.valueOf(m.userId), "name", m.name);
	}

	/**
	 * Sends (here: keeps and prints) a 6-digit code for the mobile; the reply never holds it, and
	 * resetPassword checks it (a test reads what the phone got through Handle.smsCode).
	 */
	private static Object smsCode(Call c) {
		String mobile = c.need("mobile");
		boolean known = false;
		for (Data.Merchant m : c.d.s.merchants) {
			known |= m.mobile.equals(mobile);
		}
		if (!known) {
			throw new Fail("31", "该手机号未绑定账号", "该手机号没有绑定商户账号");
		}
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		c.d.smsCodes.put(mobile, code);
		System.out.println("[backend] SMS code for " + mobile + ": " + code);
		return success();
	}

	private static Object resetPassword(Call c) {
		String mobile = c.need("mobile");
		long userId = c.id("userId");
		String captcha = c.need("captcha");
		String encrypted = c.need("password");
		Data.Merchant m = null;
		for (Data.Merchant x : c.d.s.merchants) {
			if (x.userId == userId && x.mobile.equals(mobile)) {
				m = x;
			}
		}
		if (m == null) {
			throw new Fail("31", "账号与手机号不匹配", "账号与手机号不匹配，请重新找回密码");
		}
		if (!captcha.equals(c.d.smsCodes.get(mobile))) {
			throw new Fail("22", "验证码错误", "验证码错误或已失效，请重新获取验证码");
		}
		String password;
		try {
			password = decrypt3des(encrypted, BackendServer.APP_SECRET + "0000000000000000");
		} catch (Exception e) {
			throw new Fail("13", "密码格式错误", "新密码无法解密，请重新设置");
		}
		if (password.isEmpty()) {
			throw new Fail("13", "新密码不能为空", "请输入新密码");
		}
		m.password = password;
		c.d.smsCodes.remove(mobile);
		return success();
	}

	/** DESede/ECB/PKCS5Padding, key = first 24 bytes of the UTF-8 key text, Base64 input. */
	static String decrypt3des(String base64, String keyText) throws Exception {
		byte[] key = Arrays.copyOf(keyText.getBytes(StandardCharsets.UTF_8), 24);
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
	}

	/** file = "<ext>@" + Base64 of the bytes; answers the path that IMAGE_PATH + path serves. */
	private static Object upload(Call c) {
		String file = c.need("file");
		int at = file.indexOf('@');
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(file.substring(at + 1));
		} catch (IllegalArgumentException e) {
			bytes = new byte[0];
		}
		if (at < 0 || bytes.length == 0) {
			throw new Fail("13", "文件内容无效", "上传的文件不是\"类型@Base64\"格式");
		}
		String path = "upload/chat/" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "/" + hex(8);
		c.d.uploads.put(path, bytes);
		return obj("text", path);
	}

	private static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
