package stubserver;

import static stubserver.BackendServer.obj;
import static stubserver.BackendServer.page;
import static stubserver.BackendServer.success;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import stubserver.BackendServer.Call;
import stubserver.BackendServer.Fail;

/**
 * Refund-only requests (kind "refund") and return-and-refund requests (kind "return").
 * Status: 100 waiting for the merchant, 101 agreed and waiting for the goods, 102 goods back and
 * waiting for confirmation, 103 refunded, 104 refused (refund-only: shipped anyway), 105 cancelled
 * by the buyer.
 */
final class Refunds {

	private Refunds() {
	}

	static void register(Map<String, Function<Call, Object>> m) {
		m.put("merchant.refund.refundPage", Refunds::refundPage);
		m.put("merchant.refund.refundInfo", c -> row(c, find(c, "refundId", "refund")));
		m.put("merchant.refund.agreeRefund", Refunds::agreeRefund);
		m.put("merchant.refund.force", Refunds::force);
		m.put("merchant.refund.refundGoodsPage", Refunds::refundGoodsPage);
		m.put("merchant.refund.refundGoodsInfo", c -> row(c, find(c, "refundId", "return")));
		m.put("merchant.refund.agreeRefundGoods", Refunds::agreeRefundGoods);
		m.put("merchant.refund.refuseRefundGoods", Refunds::refuseRefundGoods);
		m.put("merchant.refund.finishRefundNotReturnGoods", Refunds::finishNotReturned);
		m.put("merchant.refund.finishRefundGoods", Refunds::finishReturned);
	}

	/** Refund-only requests waiting for the merchant, optionally by goods name; newest first. */
	private static Object refundPage(Call c) {
		return obj("refunds", list(c, "refund", r -> r.status.equals("100")));
	}

	/** Return-and-refund requests not yet refunded, optionally by goods name; newest first. */
	private static Object refundGoodsPage(Call c) {
		return obj("refundsGoods", list(c, "return", r -> !r.status.equals("103")));
	}

	private static List<Object> list(Call c, String kind, java.util.function.Predicate<Data.Refund> keep) {
		String goodsName = c.str("goodsName");
		List<Data.Refund> found = new ArrayList<>();
		for (Data.Refund r : c.d.s.refunds) {
			if (r.kind.equals(kind) && keep.test(r) && c.d.order(c.m.merchantId, r.merchantOrderId) != null
					&& (goodsName.isEmpty() || c.d.goods(r.goodsId).name.contains(goodsName))) {
				found.add(r);
			}
		}
		found.sort(Comparator.comparing((Data.Refund r) -> r.createdTime).reversed());
		List<Object> rows = new ArrayList<>();
		for (Data.Refund r : page(found, c)) {
			rows.add(row(c, r));
		}
		return rows;
	}

	private static Data.Refund find(Call c, String field, String kind) {
		long id = c.id(field);
		for (Data.Refund r : c.d.s.refunds) {
			if (r.id == id && r.kind.equals(kind) && c.d.order(c.m.merchantId, r.merchantOrderId) != null) {
				return r;
			}
		}
		throw new Fail("31", "退款申请不存在", "没有找到编号为" + id + "的" + (kind.equals("refund") ? "退款" : "退货退款") + "申请");
	}

	/** Refuses a call on a request that is no longer in the state it needs. */
	private static void expect(Data.Refund r, String action, String... states) {
		for (String s : states) {
			if (r.status.equals(s)) {
				return;
			}
		}
		throw new Fail("30", "该申请当前状态不能" + action, "该申请已处理（状态" + r.status + "），不能" + action + "，请刷新后查看");
	}

	private static void finish(Call c, Data.Refund r) {
		r.status = "103";
		r.operator = c.str("userName");
		r.finishedTime = Data.now();
	}

	private static Object agreeRefund(Call c) {
		Data.Refund r = find(c, "refundId", "refund");
		expect(r, "同意退款", "100");
		finish(c, r);
		return success();
	}

	/** Refund refused: the goods are shipped anyway. */
	private static Object force(Call c) {
		Data.Refund r = find(c, "refundId", "refund");
		expect(r, "强制发货", "100");
		r.status = "104";
		r.refuseReason = "商家强制发货";
		r.finishedTime = Data.now();
		return success();
	}

	/** Agreed: the buyer is to send the goods to this address (101). */
	private static Object agreeRefundGoods(Call c) {
		Data.Refund r = find(c, "refundGoodsId", "return");
		expect(r, "同意退货", "100");
		r.receiver = c.need("receiver");
		r.recAddress = c.need("recAddress");
		r.recMobile = c.need("recMobile");
		r.recPostcode = c.str("recPostcode");
		r.recTele = c.str("recTele");
		r.needRefundFreight = c.str("needRefundFreight").equals("1") ? "1" : "0";
		r.status = "101";
		return success();
	}

	private static Object refuseRefundGoods(Call c) {
		Data.Refund r = find(c, "refundGoodsId", "return");
		expect(r, "拒绝退货", "100", "102");
		r.refuseReason = c.need("refuseReason");
		r.status = "104";
		r.finishedTime = Data.now();
		return success();
	}

	/** Refund without the goods coming back, optionally with the freight. */
	private static Object finishNotReturned(Call c) {
		Data.Refund r = find(c, "refundId", "return");
		expect(r, "直接退款", "100");
		r.needRefundFreight = c.str("needRefundFreight").equals("1") ? "1" : "0";
		finish(c, r);
		return success();
	}

	/** The returned goods arrived: the refund is finished. */
	private static Object finishReturned(Call c) {
		Data.Refund r = find(c, "refundId", "return");
		expect(r, "确认退货退款", "102");
		finish(c, r);
		return success();
	}

	private static Map<String, Object> row(Call c, Data.Refund r) {
		Data.Order o = c.d.order(c.m.merchantId, r.merchantOrderId);
		Data.Line l = c.d.line(o, r.goodsId);
		Data.Goods g = c.d.goods(r.goodsId);
		Map<String, Object> m = obj("id", r.id, "status", r.status, "merchantOrderId", r.merchantOrderId,
				"moneyByYuan", Data.yuan(Data.money(r.money)), "createdTimeString", r.createdTime, "createdTimeFormat",
				r.createdTime, "goodsImg", g.image, "goodsId", g.id, "goodsName", g.name, "goodsSpecShow",
				l == null ? "" : l.goodsSpecShow, "goodsCount", l == null ? r.count : l.goodsCount, "count", r.count,
				"userNick", o.userNick, "reason", r.reason, "explain", r.explain, "freight", r.freight);
		String[] keys = { "img", "img2Url", "img3Url", "img4Url", "img5Url" };
		for (int i = 0; i < keys.length; i++) {
			m.put(keys[i], i < r.imgs.size() ? r.imgs.get(i) : "");
		}
		m.put("receiver", r.receiver);
		m.put("recAddress", r.recAddress);
		m.put("recMobile", r.recMobile);
		m.put("recPostcode", r.recPostcode);
		m.put("recTele", r.recTele);
		m.put("needRefundFreight", r.needRefundFreight);
		m.put("refuseReason", r.refuseReason);
		return m;
	}
}
