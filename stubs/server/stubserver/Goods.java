package stubserver;

import static stubserver.BackendServer.obj;
import static stubserver.BackendServer.success;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.sun.net.httpserver.HttpExchange;

import stubserver.BackendServer.Call;
import stubserver.BackendServer.Fail;

/** Goods on sale ("sale") and waiting for the shelf ("waitPutShelf"), and the goods-link page. */
final class Goods {

	private Goods() {
	}

	static void register(Map<String, Function<Call, Object>> m) {
		m.put("merchant.goods.page", Goods::page);
		m.put("merchant.goods.offShelf", c -> move(c, "sale", "waitPutShelf", "下架"));
		m.put("merchant.goods.putShelf", c -> move(c, "waitPutShelf", "sale", "上架"));
		m.put("merchant.goods.info", Goods::info);
	}

	/** By type (none = both lists) and by name, where name also matches the goods number. */
	private static Object page(Call c) {
		String type = c.str("type");
		String name = c.str("name");
		List<Data.Goods> found = new ArrayList<>();
		for (Data.Goods g : c.d.s.goods) {
			if (g.merchantId == c.m.merchantId && (type.isEmpty() || g.type.equals(type))
					&& (name.isEmpty() || g.name.contains(name) || String.valueOf(g.id).contains(name))) {
				found.add(g);
			}
		}
		found.sort(Comparator.comparingLong(g -> g.id));
		List<Object> rows = new ArrayList<>();
		for (Data.Goods g : BackendServer.page(found, c)) {
			rows.add(row(g));
		}
		return obj("goodsInfos", rows);
	}

	private static Data.Goods find(Call c) {
		long id = c.id("goodsInfoId");
		Data.Goods g = c.d.goods(id);
		if (g == null || g.merchantId != c.m.merchantId) {
			throw new Fail("31", "商品不存在", "没有找到编号为" + id + "的商品");
		}
		return g;
	}

	private static Object move(Call c, String from, String to, String action) {
		Data.Goods g = find(c);
		if (!g.type.equals(from)) {
			throw new Fail("30", "该商品不能" + action, "该商品" + (from.equals("sale") ? "不在出售中" : "不在待上架列表") + "，不能" + action);
		}
		g.type = to;
		return success();
	}

	/** The list fields plus type, freight, description and the shop's address (ship-from). */
	private static Object info(Call c) {
		Data.Goods g = find(c);
		Map<String, Object> m = row(g);
		m.put("type", g.type);
		m.put("freight", g.freight);
		m.put("description", g.description);
		m.put("address", c.m.shopAddress);
		return obj("goodsInfo", m);
	}

	private static Map<String, Object> row(Data.Goods g) {
		return obj("id", g.id, "name", g.name, "stock", g.stock, "price", g.price, "goodsImagePath", g.image);
	}

	/** GET /goods/<id>: a minimal page for a goods link sent in chat. */
	static void html(HttpExchange ex, Data d) throws IOException {
		String id = ex.getRequestURI().getPath().substring("/goods/".length());
		Data.Goods g;
		synchronized (d) {
			g = id.matches("\\d+") ? d.goods(Long.parseLong(id)) : null;
		}
		if (g == null) {
			BackendServer.send(ex, 404, "text/html;charset=UTF-8", "<html><body>商品不存在</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String page = "<html><head><meta charset=\"utf-8\"><title>" + g.name + "</title></head><body><h3>" + g.name
				+ "</h3><img src=\"/images/" + g.image + ".jpg\"><p>￥" + g.price + "</p></body></html>";
		BackendServer.send(ex, 200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}
}
