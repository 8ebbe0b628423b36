/*
 * Full-screen pager that shows the list of image URLs passed in its Intent. It opens at a given
 * start position and keeps a one-based "current/total" page counter. The adapter creates one
 * ImageDetailFragment per URL and passes it the source mode. Each time the visible page changes,
 * the adapter resets the zoom of the previous page's TouchImageView and hands the new page's
 * TouchImageView to GalleryViewPager, which uses it to decide whether a swipe should turn the
 * page. The static enterBigImagePage methods build the Intent that starts this screen.
 */
package cn.com.welnelio.merchant.picture;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.welnelio.merchant.R;

import java.util.ArrayList;

public class BrowserPictureActivity extends FragmentActivity implements
		View.OnClickListener {
	private GalleryViewPager mPager;
	private ImagePagerAdapter mAdapter;
	/**
	 * Last position given to setPrimaryItem; comparing against it means the previous page's zoom
	 * is reset only once for each page change.
	 */
	private int mCurrentPos = 0;
	private ArrayList<String> mUrls;
	public static final String EXTRA_POS = "extra_pos";
	public static final String EXTRA_IMGS = "extra_imgs";
	/**
	 * Source mode copied into every fragment: FROM_FILE (1) selects the file/chat URL handling in
	 * ImageDetailFragment, and any other value, including the default 0, selects the
	 * http/IMAGE_PATH handling.
	 */
	public static final String EXTRA_FROM = "extra_from";
	public static final int FROM_FILE = 1;
	private TextView mPageTextView;
	private TextView mTotalTextView;
	private int from;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		// 初始化参数
		mUrls = getIntent().getStringArrayListExtra(EXTRA_IMGS);
		pos = getIntent().getIntExtra(EXTRA_POS, 0);
		from = getIntent().getIntExtra(EXTRA_FROM, 0);
		// The page count is fixed here from the list size, so later changes to mUrls do not change
		// the number of pages.
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
				mUrls.size());
		// 初始化控件
		mPager = (GalleryViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setPageMargin((int) getResources().getDimension(
				R.dimen.image_detail_pager_margin));
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			// Keeps pos and the page counter in step with swipes; for example, selecting position
			// 2 shows "3".
			public void onPageSelected(int position) {
				pos = position;
				setCurrentPage(pos);
			}

			public void onPageScrollStateChanged(int state) {
			}
		});
		mPager.setOnClickListener(this);

		mPageTextView = (TextView) findViewById(R.id.page_textview_1);
		mTotalTextView = (TextView) findViewById(R.id.page_textview_2);

		// 设置下标,调到当前图片
		if (pos < mUrls.size())
			mPager.setCurrentItem(pos);
		else
			mPager.setCurrentItem(0);
		if (mUrls != null) {
			// The total label is prefixed with a slash so that, next to the page label, the
			// counter reads for example "3/5".
			mTotalTextView.setText("/" + mUrls.size());
		} else {
			mTotalTextView.setText("/0");
		}
		setCurrentPage(pos);
	}

	private void setCurrentPage(int position) {
		// Positions are zero-based and the counter is one-based, so position 0 is shown as "1".
		mPageTextView.setText(String.valueOf(position + 1));
	}

	/**
	 * Zero-based index of the selected page, first read from EXTRA_POS and then updated by
	 * onPageSelected.
	 */
	private int pos;

	/**
	 * Only the back image wired up in initTitle closes the screen.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.top_head_left_imageView) {
			finish();
		}

	}

	/**
	 * FragmentStatePagerAdapter destroys off-screen fragments and restores them from saved state,
	 * so destroyItem is where each page's image work is released.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		private final int mSize;

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public ImageDetailFragment getItem(int position) {
			return ImageDetailFragment.newInstance(position,
					mUrls.get(position), from);
		}

		/**
		 * The zoom of the old mCurrentView must be reset before mCurrentView is replaced; doing it
		 * in the other order would reset the newly shown page instead of the one being left.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			GalleryViewPager galleryViewPager = (GalleryViewPager) container;
			if (mCurrentPos != position) {
				if (galleryViewPager.mCurrentView != null)
					galleryViewPager.mCurrentView.resetScale();
				mCurrentPos = position;
			}
			// GalleryViewPager reads mCurrentView on every touch, so this assignment decides which
			// image's edge state controls paging.
			if (object != null)
				galleryViewPager.mCurrentView = ((ImageDetailFragment) object)
						.getTouchImageView();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Cancels the pending load and recycles the image before the fragment is removed;
			// after this, the fragment's getTouchImageView returns null.
			ImageDetailFragment fragment = (ImageDetailFragment) object;
			fragment.cancelWork();
			super.destroyItem(container, position, object);
		}

	}

	/**
	 * Shows the back button in the title bar and routes its clicks to onClick, which finishes the
	 * activity.
	 */
	protected void initTitle() {
		ImageView top_head_left_imageView = (ImageView) findViewById(R.id.top_head_left_imageView);
		top_head_left_imageView.setImageResource(R.drawable.back_button);
		top_head_left_imageView.setVisibility(View.VISIBLE);
		top_head_left_imageView.setOnClickListener(this);
		TextView top_head_middle_textView = (TextView) findViewById(R.id.top_head_middle_textView);
		top_head_middle_textView.setText("\u9365\u5267\u5896\u5a34\u5fda\ue74d");
		top_head_middle_textView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		// Walks every adapter position and recycles the bitmap of any fragment that has a
		// TouchImageView.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			ImageDetailFragment f = mAdapter.getItem(i);
			if (f != null && f.getTouchImageView() != null) {
				f.getTouchImageView().recycle();
			}
		}
		// Removes the pages and drops the pager and adapter references so the destroyed activity
		// no longer holds its views.
		if (mPager != null) {
			mPager.removeAllViews();
			mPager = null;
		}
		mAdapter = null;
		super.onDestroy();
	}

	/**
	 * 从网络进入大图界面
	 * 
	 * @param urls
	 *            大图网络地址标识列表
	 * @param cxt
	 *            上下文
	 * @param pos
	 *            要展示的图在列表中的位置
	 */

	public static void enterBigImagePage(ArrayList<String> urls, Context cxt,
			int pos) {
		// Uses source mode 0, so each image goes through the http/IMAGE_PATH handling.
		BrowserPictureActivity.enterBigImagePage(urls, cxt, pos, 0);
	}

	/**
	 * The list and position go into the Intent unchanged; onCreate falls back to the first page
	 * when pos is not below the list size.
	 */
	public static void enterBigImagePage(ArrayList<String> urls, Context cxt,
			int pos, int from) {
		Intent intent = new Intent(cxt, BrowserPictureActivity.class);
		intent.putExtra(BrowserPictureActivity.EXTRA_POS, pos);
		intent.putExtra(BrowserPictureActivity.EXTRA_IMGS, urls);
		intent.putExtra(BrowserPictureActivity.EXTRA_FROM, from);
		cxt.startActivity(intent);
	}
}
