package cn.com.welnelio.merchant.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

/**
 * ListView with a pull-to-refresh header row and a load-more footer.
 * <p>
 * The header is always list position 0, so item positions given to an OnItemClickListener are
 * one more than the adapter index (the screens use {@code position - 1}). Pulling the list down
 * past the header's height and releasing calls {@link IXListViewListener#onRefresh()}. When
 * pull-load is enabled, tapping the footer, or pulling the list up past its end and releasing,
 * calls {@link IXListViewListener#onLoadMore()}. The screen ends either with
 * {@link #stopRefresh()} / {@link #stopLoadMore()}.
 */
public class XListView extends ListView {

	/**
	 * Callbacks of the header (pull down) and the footer (tap or pull up).
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/** The list moves slower than the finger while it is pulled. */
	private static final float OFFSET_RADIO = 1.8f;
	/** How far (px) the footer must be pulled up before releasing it loads more. */
	private static final int PULL_LOAD_MORE_DELTA = 50;
	/**
	 * Milliseconds for the header or footer to spring back.
	 */
	private static final int SCROLL_DURATION = 400;
	/**
	 * Tells computeScroll which view the running scroll drives.
	 */
	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;

	private IXListViewListener mListViewListener;
	private Scroller mScroller;
	private int mScrollBack;
	/**
	 * -1 means no gesture is being tracked. Every action other than DOWN or MOVE resets it.
	 */
	private float mLastY = -1;

	private XListViewHeader mHeaderView;
	/**
	 * Read once at construction. The content needs a fixed height in xlistview_header, because
	 * wrap_content would give a negative constant here.
	 */
	private int mHeaderViewHeight;
	private boolean mPullRefreshing = false;

	private XListViewFooter mFooterView;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	private boolean mIsFooterReady = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		// Spring-back slows down as it ends.
		mScroller = new Scroller(context, new DecelerateInterpolator());
		mHeaderView = new XListViewHeader(context);
		mHeaderViewHeight = mHeaderView.getContentHeight();
		// Position 0; not an item, so it never reaches the screens' item-click listeners.
		addHeaderView(mHeaderView, null, false);
		mFooterView = new XListViewFooter(context);
		// Load-more is off (and the footer empty) until setPullLoadEnable(true).
		mFooterView.hide();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, as the last row, before the adapter is set.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			// A second setAdapter call keeps this footer and does not add it again.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	/**
	 * Turns the load-more footer on or off.
	 */
	public void setPullLoadEnable(boolean enable) {
		// Turning load-more off leaves a running load's flag set; stopLoadMore still clears it.
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterView.hide();
			mFooterView.setOnClickListener(null);
			mFooterView.setClickable(false);
		} else {
			// Enabling drops any load left running, so the next tap or pull can start one.
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	/**
	 * Ends a refresh: the header closes.
	 */
	public void stopRefresh() {
		// Does nothing unless a refresh is running, so extra calls are harmless.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderView.setState(XListViewHeader.STATE_NORMAL);
			// Because mPullRefreshing is now false, the header closes to 0.
			resetHeaderHeight();
		}
	}

	/**
	 * Ends a load-more: the footer shows its hint again (or its "no more data" text).
	 */
	public void stopLoadMore() {
		// Does nothing unless a load is running.
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	/**
	 * Time of the last refresh, shown in the header.
	 */
	public void setRefreshTime(String time) {
		mHeaderView.setTime(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * The footer row, whose setState1/setState2 mark the end of the data.
	 */
	public XListViewFooter getmFooterView() {
		return mFooterView;
	}

	private void startRefresh() {
		// Set before the callback, so a listener that calls stopRefresh synchronously finds the
		// refresh running and ends it.
		mPullRefreshing = true;
		mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
		// The list starts over, so an earlier "no more data" no longer holds.
		mFooterView.setNoMoreData(false);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Set before the callback, for the same reason as in startRefresh.
		mPullLoading = true;
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private void updateHeaderHeight(float delta) {
		// The float is cut to int on each move, so a move of 0.9 px adds nothing. Below 0 the
		// header clamps to collapsed.
		mHeaderView.setVisibleHeight((int) delta + mHeaderView.getVisibleHeight());
		// While refreshing, the state stays REFRESHING whatever the height.
		if (!mPullRefreshing) {
			// Strictly greater: a header pulled out to exactly its content height does not
			// refresh.
			if (mHeaderView.getVisibleHeight() > mHeaderViewHeight) {
				mHeaderView.setState(XListViewHeader.STATE_READY);
			} else {
				mHeaderView.setState(XListViewHeader.STATE_NORMAL);
			}
		}
		// Keep the list at its top while the header grows.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = mHeaderView.getVisibleHeight();
		// Nothing is shown, so nothing scrolls.
		if (height == 0) {
			return;
		}
		// While refreshing, a header pulled only partly out stays where it is.
		if (mPullRefreshing && height <= mHeaderViewHeight) {
			return;
		}
		int finalHeight = 0;
		// Refreshing and pulled past the content height: the header settles at full height.
		// Example: content 60, pulled 100, so it scrolls by -40 to 60. Otherwise it closes to 0.
		if (mPullRefreshing && height > mHeaderViewHeight) {
			finalHeight = mHeaderViewHeight;
		}
		mScrollBack = SCROLLBACK_HEADER;
		// The scroller's y carries the height, and computeScroll applies it frame by frame.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		// The redraw starts the computeScroll calls.
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		// Pulling up gives a positive delta and a larger margin. Negative results are ignored by
		// setBottomMargin.
		int height = mFooterView.getBottomMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			// Strictly more than 50 px.
			if (height > PULL_LOAD_MORE_DELTA) {
				mFooterView.setState(XListViewFooter.STATE_READY);
			} else {
				mFooterView.setState(XListViewFooter.STATE_NORMAL);
			}
		}
		mFooterView.setBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = mFooterView.getBottomMargin();
		if (bottomMargin > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			// Runs from the current margin down to 0.
			mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds the position for a gesture whose DOWN this view did not see.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header is checked first. In a list short enough to show its end at the top, a
			// pull down opens the header rather than the footer.
			if (getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisibleHeight() > 0 || deltaY > 0)) {
				// At the top and pulling down (or the header is already out).
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
				// At the end and pulling up.
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		// UP and CANCEL end the pull here. So does a second finger going down or up, since
		// getAction reports that as a different value.
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (!mPullRefreshing && mHeaderView.getVisibleHeight() > mHeaderViewHeight) {
					// Starting before the reset matters. resetHeaderHeight then sees
					// mPullRefreshing and keeps the header at content height instead of closing
					// it.
					startRefresh();
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == getCount() - 1) {
				// Loads only when enabled and pulled over 50 px. The footer springs back either
				// way.
				if (mEnablePullLoad && mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// Every event still reaches ListView, so normal scrolling and item clicks work.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// True while a scroll runs. postInvalidate keeps frames coming until it ends.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
				mHeaderView.setVisibleHeight(mScroller.getCurrY());
			} else {
				mFooterView.setBottomMargin(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}
}
