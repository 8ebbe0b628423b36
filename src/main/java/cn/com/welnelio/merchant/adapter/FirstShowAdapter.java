/*
 * Serves prebuilt page views to a ViewPager. Each view is added to the container when its page is
 * created and removed when destroyed. The view itself is the key that isViewFromObject compares.
 */
package cn.com.welnelio.merchant.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 引导页适配器：ViewPager 按列表顺序显示 FirstShow 准备好的页面。
 */
public class FirstShowAdapter extends PagerAdapter {

	private List<View> listViews;

	public FirstShowAdapter(List<View> listViews) {
		this.listViews = listViews;
	}

	@Override
	public int getCount() {
		return listViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A plain identity check works because instantiateItem returns the page view itself.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = listViews.get(position);
		// Inserting at index 0 only changes the child order. ViewPager places pages by position,
		// not by child order.
		container.addView(page, 0);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(listViews.get(position));
	}
}
