package cn.com.welnelio.merchant.config;

/**
 * Server addresses, app credentials and the router method names. Every API call is a form POST
 * to PATH whose "method" field is one of the names below.
 */
public class Config {
	public static final String PATH = "http://api.service.example:18080/router";
	/** Image host prefix; ends with "/" so a host-relative path can be appended. */
	public static final String IMAGE_PATH = "http://api.service.example:18080/images/";
	/**
	 * Appended after an image path, which entities store without host and size suffix: IMAGE_PATH
	 * + path + IMAGE_SIZE gives the 150x150 JPEG.
	 */
	public static final String IMAGE_SIZE = "_150x150.jpg";
	public static final String QCODE_GOOD = "http://api.service.example:18080/goods/";

	/**
	 * Posted as appKey. app_secret is not posted itself; it only keys the sign field computed in
	 * HttpRestClient.uploadFileHttp.
	 */
	public static final String app_key = "APP_KEY_PLACEHOLDER";
	public static final String app_secret = "APP_SECRET_PLACEHOLDER";

	/**
	 * Method names are sent verbatim, so their spelling (checkExprssVersion, exprees) must match
	 * the server exactly.
	 */
	public static final String mall_dict_expressDict = "mall.dict.expressDict";
	public static final String mall_dict_checkExprssVersion = "mall.dict.checkExprssVersion";
	public static final String merchant_order_list = "merchant.order.list";
	public static final String merchant_order_list_search = "merchant.order.list.search";
	public static final String merchant_order = "merchant.order";
	public static final String merchant_order_exprees = "merchant.order.exprees";
	public static final String merchant_order_check_mention = "merchant.order.check.mention";
	public static final String merchant_order_reviewList = "merchant.order.reviewList";
	public static final String merchant_order_replyReview = "merchant.order.replyReview";
	public static final String merchant_refund_finishRefundGoods = "merchant.refund.finishRefundGoods";
	public static final String merchant_getSMSCode = "merchant.getSMSCode";
	public static final String merchant_resetPassword = "merchant.resetPassword";
	public static final String Logout = "merchant.logout";
	public static final String merchant_login = "merchant.login";
	public static final String merchant_findPassword = "merchant.findPassword";
	public static final String merchant_goods_info = "merchant.goods.info";
	public static final String merchant_order_logistics = "merchant.order.logistics";
}
