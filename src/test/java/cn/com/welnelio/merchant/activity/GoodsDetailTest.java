/*
 * Checks that the goods detail screen shows the right name, price, stock and title when opened
 * from four places: the goods list, the goods search by number, a line of an order's detail and
 * the goods name search. Rows are found by looking for the first laid-out child that holds the
 * name view. Each row is tapped by its list position, which clickRow turns back into a child index
 * through the first visible position. The tall screen qualifier lets more rows be laid out as
 * children at once, which these child-based lookups rely on.
 */
package cn.com.welnelio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.com.welnelio.merchant.MyGoodDetail;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.SearchGood;
import cn.com.welnelio.merchant.SearchGoodsInfo;
import cn.com.welnelio.merchant.UiTest;

/** 商品详情: opened from the goods list, from the goods searches and from an order's goods line. */
@Config(qualifiers = "w360dp-h1400dp")
public class GoodsDetailTest extends UiTest {

	@Test
	public void anItemsDetailOpensFromTheListTheSearchesAndAnOrderLine() {
		MerchantManager goods = loginAndOpen(R.id.spgl_rl, MerchantManager.class);

		// the goods list: the second row
		ListView list = goods.findViewById(R.id.lv);
		// The adapter count includes any header or footer, so more than two items together with a
		// found goods row ensures the row after it exists.
		waitUntil("the goods", () -> rowWith(list, R.id.mg_name) >= 0 && list.getAdapter().getCount() > 2);
		// One past the first goods row is the second goods, whatever headers come before it.
		clickRow(list, rowWith(list, R.id.mg_name) + 1);
		assertDetail(next(MyGoodDetail.class), "赣南脐橙 10斤装", "￥59.00", "库存:80");

		// the search: a goods number
		tap(goods, R.id.search);
		SearchGood search = next(SearchGood.class);
		searchFor(search, R.id.myeditText, "1005");
		ListView found = search.findViewById(R.id.order_listview);
		waitUntil("the goods found", () -> found.getVisibility() == View.VISIBLE && rowWith(found, R.id.mg_name) >= 0);
		clickRow(found, rowWith(found, R.id.mg_name));
		assertDetail(next(MyGoodDetail.class), "每日坚果礼盒 750g", "￥128.00", "库存:30");

		// an order's goods line: the second line of an order waiting to ship
		Intent detail = new Intent(RuntimeEnvironment.getApplication(), TodayOederDetailsActivity.class);
		// The order screen is opened directly with its id extra, as an int. Its second goods line
		// is the milk in the server's data.
		detail.putExtra("merchantOrderId", 100001);
		TodayOederDetailsActivity order = open(TodayOederDetailsActivity.class, detail);
		ListView lines = order.findViewById(R.id.todayorder_listview);
		// clickRow(lines, 1) reads child 1, so two lines must be laid out, not only be in the
		// adapter.
		waitUntil("the order's goods", () -> lines.getAdapter() != null && lines.getAdapter().getCount() == 2
				&& lines.getChildCount() >= 2);
		clickRow(lines, 1);
		assertDetail(next(MyGoodDetail.class), "纯牛奶 250ml×24盒", "￥65.00", "库存:60");

		// the goods name search (SearchGoodsInfo): a goods number
		SearchGoodsInfo byName = open(SearchGoodsInfo.class);
		searchFor(byName, R.id.myeditText, "1003");
		ListView named = byName.findViewById(R.id.refund_listview);
		waitUntil("the goods found by name", () -> rowWith(named, R.id.mg_name) >= 0);
		clickRow(named, rowWith(named, R.id.mg_name));
		assertDetail(next(MyGoodDetail.class), "五常大米 5kg", "￥69.00", "库存:45");
	}

	/** The list position of the first row holding that view, or -1. */
	private static int rowWith(ListView list, int id) {
		shadowOf(Looper.getMainLooper()).idle(); // lets the list lay out its rows
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(id) != null) {
				// Children are only the laid-out rows, so child i is list position first visible +
				// i; for example, first visible 2 and child 1 give position 3.
				return list.getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}

	private static void clickRow(ListView list, int position) {
		// The inverse of rowWith. A position that is not laid out gives a null child from
		// getChildAt.
		tapRow(list, list.getChildAt(position - list.getFirstVisiblePosition()));
	}

	private static void assertDetail(Activity detail, String name, String price, String stock) {
		// Only the name is polled; price and stock are checked once, so they must be filled by the
		// time the name is.
		waitUntil("the detail of " + name, () -> name.equals(text(detail, R.id.my_tv_name)));
		assertEquals(price, text(detail, R.id.tv_price));
		assertEquals(stock, text(detail, R.id.kucun));
		assertEquals("商品详情", ((TextView) detail.findViewById(R.id.titleback_text_title)).getText().toString());
	}
}
