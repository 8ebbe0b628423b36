package stubserver;

import static stubserver.BackendServer.obj;
import static stubserver.BackendServer.page;
import static stubserver.BackendServer.success;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import stubserver.BackendServer.Call;
import stubserver.BackendServer.Fail;

/** Orders (lists, search, detail, shipping, pickup codes, shipment traces) and buyer reviews. */
final class Orders {

	private Orders() {
	}

	static void register(Map<String, Function<Call, Object>> m) {
		m.put("merchant.order.list", Orders::list);
		m.put("merchant.order.list.search", Orders::search);
		m.put("merchant.order", Orders::detail);
		m.put("merchant.order.exprees", Orders::ship);
		m.put("merchant.order.check.mention", Orders::checkMention);
		m.put("merchant.order.logistics", Orders::logistics);
		m.put("merchant.order.reviewList", Orders::reviewList);
		m.put("merchant.order.replyReview", Orders::replyReview);
	}

	// ---- lists ----------------------------------------------------------------------------

	/** status 99 = every status; isToday "true" = created today; newest first, paged. */
	private static Object list(Call c) {
		int status = c.integer("status", 99);
		boolean today = "true".equals(c.str("isToday"));
		String day = LocalDate.now().toString();
		return rows(c, o -> (status == 99 || o.status == status) && (!today || o.createdTime.startsWith(day)));
	}

	/** requestType 100: buyer mobile contains "mobile"; 101: order number contains "merchantOrderId". */
	private static Object search(Call c) {
		int type = c.integer("requestType", 100);
		if (type == 100) {
			String mobile = c.str("mobile");
			return rows(c, o -> o.recMobile.contains(mobile));
		}
		if (type == 101) {
			String id = c.str("merchantOrderId");
			return rows(c, o -> String.valueOf(o.merchantOrderId).contains(id));
		}
		throw new Fail("13", "参数requestType无效", "requestType应为100（手机号）或101（订单号）");
	}

	private static Object rows(Call c, Predicate<Data.Order> keep) {
		List<Data.Order> found = new ArrayList<>();
		for (Data.Order o : c.d.s.orders) {
			if (o.merchantId == c.m.merchantId && keep.test(o)) {
				found.add(o);
			}
		}
		found.sort(Comparator.comparing((Data.Order o) -> o.createdTime).reversed());
		List<Object> rows = new ArrayList<>();
		for (Data.Order o : page(found, c)) {
			List<String> imgs = new ArrayList<>();
			for (Data.Line l : o.lines) {
				imgs.add(c.d.goods(l.goodsId).image);
			}
			rows.add(obj("merchantOrderId", o.merchantOrderId, "createdTime", o.createdTime, "receiver", o.receiver,
					"count", count(o), "payPrice", Data.yuan(pay(o)), "imgAddress", imgs, "status", o.status,
					"addressType", o.addressType, "userNick", o.userNick));
		}
		return obj("listMerchantOrder", rows);
	}

	// ---- one order ------------------------------------------------------------------------

	static Data.Order order(Call c, String field) {
		long id = c.id(field);
		Data.Order o = c.d.order(c.m.merchantId, (int) id);
		if (o == null) {
			throw new Fail("31", "订单不存在", "没有找到订单" + id);
		}
		return o;
	}

	private static Object detail(Call c) {
		Data.Order o = order(c, "merchantOrderId");
		List<Object> lines = new ArrayList<>();
		for (Data.Line l : o.lines) {
			Data.Refund r = c.d.refundOfLine(o.merchantOrderId, l.goodsId);
			boolean refunded = r != null && !r.status.equals("104") && !r.status.equals("105");
			List<Object> coupons = new ArrayList<>();
			for (Data.Coupon k : l.couponList) {
				coupons.add(obj("providePlatformName", k.providePlatformName, "couponTypeName", k.couponTypeName,
						"couponMoneyStr", k.couponMoneyStr));
			}
			lines.add(obj("goodsId", l.goodsId, "goodsName", c.d.goods(l.goodsId).name, "unitPrice", l.unitPrice,
					"goodsSpecShow", l.goodsSpecShow, "goodsCount", l.goodsCount, "imgPath", c.d.goods(l.goodsId).image,
					"isRefund", refunded ? "101" : "100", "refundStatus", r == null ? "" : r.status, "couponList", coupons));
		}
		Data.Courier k = o.expressCode == null ? null : c.d.courierByCode(o.expressCode);
		return obj("merchantOrderId", o.merchantOrderId, "status", o.status, "addressType", o.addressType,
				"receiver", o.receiver, "recMobile", o.recMobile, "recAddress", o.recAddress, "invoiceType",
				o.invoiceType, "invoiceTitle", o.invoiceTitle, "remark", o.remark, "createdTime", o.createdTime,
				"count", count(o), "userNick", o.userNick, "totalPrice", Data.yuan(total(o)), "discountAmount",
				Data.yuan(discount(o)), "freight", Data.yuan(Data.money(o.freight)), "payPrice", Data.yuan(pay(o)),
				"expressName", k == null ? "" : k.expressName, "expressCode", k == null ? "" : k.expressCode,
				"expressNo", o.expressNo == null ? "" : o.expressNo, "goodsOrderResponse", lines);
	}

	/** Ships an order waiting for shipment: it becomes 103 with the courier and number given. */
	private static Object ship(Call c) {
		Data.Order o = order(c, "merchantOrderId");
		if (o.status != 102) {
			throw new Fail("30", "订单不是待发货状态", "该订单当前不是待发货状态，不能发货");
		}
		if (o.addressType == 103) {
			throw new Fail("30", "门店商品不能发货", "门店商品不能发货");
		}
		String code = c.need("expressCode");
		Data.Courier k = c.d.courierByCode(code);
		if (k == null) {
			throw new Fail("13", "未知的快递公司", "快递公司编码" + code + "不存在，请重新选择");
		}
		String no = c.str("expressNo");
		if (no.isEmpty() && !code.equals("qita")) {
			throw new Fail("13", "请输入快递单号", "请输入快递单号");
		}
		o.status = 103;
		o.expressCode = code;
		o.expressNo = no;
		if (!no.isEmpty()) {
			Data.Event e = new Data.Event();
			e.ftime = Data.now();
			e.context = "商家已发货，" + k.expressName + " 运单号 " + no + "，等待快递员揽收";
			Data.Shipment sh = new Data.Shipment();
			sh.merchantOrderId = o.merchantOrderId;
			sh.expressCode = code;
			sh.expressNo = no;
			sh.events = new ArrayList<>(List.of(e));
			c.d.s.shipments.add(sh);
		}
		return success();
	}

	/** Checks the pickup code of a self-pickup order waiting for pickup; the app then ships it. */
	private static Object checkMention(Call c) {
		Data.Order o = order(c, "merchantOrderId");
		if (o.addressType != 102 || o.mentionCode == null) {
			throw new Fail("30", "该订单不是自提订单", "该订单不是自提订单，不能验证提货码");
		}
		if (o.status != 102) {
			throw new Fail("30", "该订单不是待提货状态", "该订单当前不是待提货状态");
		}
		if (!o.mentionCode.equals(c.need("mentionCode"))) {
			return obj("isSuccess", false, "message", "提货码错误", "text", "提货码错误");
		}
		return success();
	}

	/** Trace of a shipment held here, by number and courier (name or code); newest step first. */
	private static Object logistics(Call c) {
		String no = c.str("expressNo");
		String name = c.str("expressName");
		String orderId = c.str("merchantOrderId");
		for (int i = c.d.s.shipments.size() - 1; i >= 0; i--) {
			Data.Shipment sh = c.d.s.shipments.get(i);
			Data.Courier k = c.d.courierByCode(sh.expressCode);
			boolean mine = c.d.order(c.m.merchantId, sh.merchantOrderId) != null;
			boolean courier = name.isEmpty() || name.equals(sh.expressCode) || (k != null && name.equals(k.expressName));
			boolean order = !orderId.matches("\\d+") || orderId.equals(String.valueOf(sh.merchantOrderId));
			if (mine && courier && order && sh.expressNo.equals(no)) {
				List<Data.Event> events = new ArrayList<>(sh.events);
				events.sort(Comparator.comparing((Data.Event e) -> e.ftime).reversed());
				List<Object> list = new ArrayList<>();
				for (Data.Event e : events) {
					list.add(obj("ftime", e.ftime, "context", e.context));
				}
				return obj("expressDetailList", list);
			}
		}
		throw new Fail("31", "没有查到物流信息", "没有查到该运单的物流信息，请核对物流公司和快递单号");
	}

	static int count(Data.Order o) {
		int n = 0;
		for (Data.Line l : o.lines) {
			n += l.goodsCount;
		}
		return n;
	}

	private static BigDecimal total(Data.Order o) {
		BigDecimal t = BigDecimal.ZERO;
		for (Data.Line l : o.lines) {
			t = t.add(Data.money(l.unitPrice).multiply(BigDecimal.valueOf(l.goodsCount)));
		}
		return t;
	}

	private static BigDecimal discount(Data.Order o) {
		BigDecimal t = BigDecimal.ZERO;
		for (Data.Line l : o.lines) {
			for (Data.Coupon k : l.couponList) {
				t = t.add(Data.money(k.couponMoneyStr));
			}
		}
		return t;
	}

	private static BigDecimal pay(Data.Order o) {
		return total(o).subtract(discount(o)).add(Data.money(o.freight));
	}

	// ---- reviews --------------------------------------------------------------------------

	/** 102 good (4-5 stars), 101 middling (3), 100 poor (1-2). */
	private static int level(Data.Review r) {
		return r.reviewScore >= 4 ? 102 : r.reviewScore == 3 ? 101 : 100;
	}

	/** reviewLevel / isReply 99 = any; optional merchantOrderId and goodsName; newest first, paged. */
	private static Object reviewList(Call c) {
		int level = c.integer("reviewLevel", 99);
		int isReply = c.integer("isReply", 99);
		String orderId = c.str("merchantOrderId");
		String goodsName = c.str("goodsName");
		List<Data.Review> found = new ArrayList<>();
		for (Data.Review r : c.d.s.reviews) {
			boolean replied = r.replyContent != null;
			if (c.d.order(c.m.merchantId, r.merchantOrderId) != null
					&& (level == 99 || level(r) == level)
					&& (isReply == 99 || isReply == (replied ? 101 : 100))
					&& (orderId.isEmpty() || orderId.equals(String.valueOf(r.merchantOrderId)))
					&& (goodsName.isEmpty() || c.d.goods(r.goodsId).name.contains(goodsName))) {
				found.add(r);
			}
		}
		found.sort(Comparator.comparing((Data.Review r) -> r.createdTime).reversed());
		List<Object> rows = new ArrayList<>();
		for (Data.Review r : page(found, c)) {
			Data.Order o = c.d.order(c.m.merchantId, r.merchantOrderId);
			Data.Line l = c.d.line(o, r.goodsId);
			Data.Goods g = c.d.goods(r.goodsId);
			rows.add(obj("id", String.valueOf(r.id), "goodsOrderId", String.valueOf(o.merchantOrderId), "buyTimeStr",
					o.createdTime, "goodsName", g.name, "goodsId", g.id, "unitPriceByYuan",
					l == null ? g.price : l.unitPrice, "goodsSpecShow", l == null ? "" : l.goodsSpecShow, "goodsCount",
					l == null ? 1 : l.goodsCount, "imagePath", g.image, "reviewScore", r.reviewScore, "reviewContent",
					r.reviewContent, "isReply", r.replyContent != null ? 101 : 100, "replyContent",
					r.replyContent == null ? "" : r.replyContent, "phone", r.phone, "tel", r.tel, "reviewTime",
					r.createdTime, "userNick", o.userNick));
		}
		return obj("goodsReviewList", rows, "toltalPage", BackendServer.totalPages(found.size(), c));
	}

	/** Stores the merchant's reply; a review has one reply at most. */
	private static Object replyReview(Call c) {
		long id = c.id("reviewId");
		Data.Review r = null;
		for (Data.Review x : c.d.s.reviews) {
			if (x.id == id && c.d.order(c.m.merchantId, x.merchantOrderId) != null) {
				r = x;
			}
		}
		if (r == null) {
			throw new Fail("31", "评价不存在", "没有找到该评价");
		}
		String content = c.need("replyContent");
		if (r.replyContent != null) {
			throw new Fail("30", "该评价已回复过", "每条评价只能回复一次");
		}
		r.replyContent = content;
		return success();
	}
}
