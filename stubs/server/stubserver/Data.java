package stubserver;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

/**
 * The backend replacement's data: read from stubs/data/seed.json, then kept and changed in memory
 * only. Seed times are relative (daysAgo + time of day, hoursAgo) so "today" is always today.
 */
final class Data {

	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static final class Merchant {
		String name, password, mobile, realName, chatUser, shopName, shopLogo, merchantName, shopAddress;
		long userId, merchantId;
	}

	static final class Courier {
		String expressName, expressCode;
	}

	static final class Goods {
		long id, merchantId;
		String type, name, price, freight, image, description;
		int stock;
	}

	static final class Coupon {
		String providePlatformName, couponTypeName, couponMoneyStr;
	}

	static final class Line {
		long goodsId;
		int goodsCount;
		String goodsSpecShow, unitPrice;
		List<Coupon> couponList;
	}

	static final class Order {
		int merchantOrderId;
		long merchantId;
		int status, addressType, daysAgo;
		String time, receiver, recMobile, recAddress, userNick, invoiceType, invoiceTitle, remark, freight;
		String mentionCode, expressCode, expressNo;
		List<Line> lines;
		transient String createdTime;
	}

	static final class Refund {
		long id, goodsId;
		String kind, status, money, reason, explain, time;
		int merchantOrderId, count, daysAgo;
		double freight;
		List<String> imgs;
		// set by agreeRefundGoods / refuseRefundGoods / the finishing calls
		String receiver, recAddress, recMobile, recPostcode, recTele, needRefundFreight, refuseReason;
		String operator, finishedTime;
		transient String createdTime;
	}

	static final class Review {
		long id, goodsId;
		int merchantOrderId, reviewScore, daysAgo;
		String reviewContent, replyContent, phone, tel, time;
		transient String createdTime;
	}

	static final class Event {
		Integer hoursAgo;
		String ftime, context;
	}

	static final class Shipment {
		int merchantOrderId;
		String expressCode, expressNo;
		List<Event> events;
	}

	static final class Seed {
		String dictVersion;
		List<Merchant> merchants;
		List<Courier> couriers;
		List<Goods> goods;
		List<Order> orders;
		List<Refund> refunds;
		List<Review> reviews;
		List<Shipment> shipments;
	}

	final Seed s;
	/** sessionId -> logged-in merchant account */
	final Map<String, Merchant> sessions = new HashMap<>();
	/** mobile -> last SMS code sent to it */
	final Map<String, String> smsCodes = new HashMap<>();
	/** image path (as answered by upload) -> bytes */
	final Map<String, byte[]> uploads = new HashMap<>();

	private Data(Seed s) {
		this.s = s;
	}

	static Data load(Path file) throws IOException {
		Seed s = new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), Seed.class);
		LocalDate today = LocalDate.now();
		LocalDateTime now = LocalDateTime.now();
		for (Order o : s.orders) {
			o.createdTime = at(today, o.daysAgo, o.time);
			for (Line l : o.lines) {
				if (l.unitPrice == null) {
					l.unitPrice = goods(s, l.goodsId).price;
				}
				if (l.couponList == null) {
					l.couponList = new ArrayList<>();
				}
			}
		}
		for (Refund r : s.refunds) {
			r.createdTime = at(today, r.daysAgo, r.time);
			if (r.imgs == null) {
				r.imgs = new ArrayList<>();
			}
		}
		for (Review r : s.reviews) {
			r.createdTime = at(today, r.daysAgo, r.time);
		}
		for (Shipment sh : s.shipments) {
			for (Event e : sh.events) {
				if (e.ftime == null) {
					e.ftime = now.minusHours(e.hoursAgo).format(TIME);
				}
			}
		}
		return new Data(s);
	}

	private static String at(LocalDate today, int daysAgo, String time) {
		return LocalDateTime.of(today.minusDays(daysAgo), LocalTime.parse(time)).format(TIME);
	}

	private static Goods goods(Seed s, long id) {
		for (Goods g : s.goods) {
			if (g.id == id) {
				return g;
			}
		}
		throw new IllegalStateException("seed: no goods " + id);
	}

	// ---- look-ups -------------------------------------------------------------------------

	Goods goods(long id) {
		for (Goods g : s.goods) {
			if (g.id == id) {
				return g;
			}
		}
		return null;
	}

	Order order(long merchantId, int merchantOrderId) {
		for (Order o : s.orders) {
			if (o.merchantOrderId == merchantOrderId && o.merchantId == merchantId) {
				return o;
			}
		}
		return null;
	}

	Line line(Order o, long goodsId) {
		for (Line l : o.lines) {
			if (l.goodsId == goodsId) {
				return l;
			}
		}
		return null;
	}

	Courier courierByCode(String code) {
		for (Courier c : s.couriers) {
			if (c.expressCode.equals(code)) {
				return c;
			}
		}
		return null;
	}

	Merchant merchantByName(String name) {
		for (Merchant m : s.merchants) {
			if (m.name.equals(name)) {
				return m;
			}
		}
		return null;
	}

	/** The latest refund request on one goods line of an order, or null. */
	Refund refundOfLine(int merchantOrderId, long goodsId) {
		Refund found = null;
		for (Refund r : s.refunds) {
			if (r.merchantOrderId == merchantOrderId && r.goodsId == goodsId
					&& (found == null || r.createdTime.compareTo(found.createdTime) > 0)) {
				found = r;
			}
		}
		return found;
	}

	static String now() {
		return LocalDateTime.now().format(TIME);
	}

	static BigDecimal money(String s) {
		return s == null || s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	static String yuan(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
