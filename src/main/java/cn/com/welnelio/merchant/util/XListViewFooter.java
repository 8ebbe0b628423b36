package cn.com.welnelio.merchant.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.welnelio.merchant.R;

/**
 * The load-more row at the bottom of an {@link XListView}; {@link XListView#getmFooterView()}
 * returns it. Besides the pull states it has the "no more data" end state that the list screens
 * set through {@link #setState1(int)} (the latest page came back empty) and
 * {@link #setState2(int)} (the list holds less than one page). That state only changes the text:
 * tapping the footer still asks for the next page (the screens answer an empty page with their
 * own "没有更多数据了！" toast), and it ends as soon as the list starts a new refresh or load.
 */
public class XListViewFooter extends LinearLayout {
	public static final int STATE_NORMAL = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_LOADING = 2;

	/**
	 * Literal text, not a string resource.
	 */
	private static final String NO_MORE_DATA = "没有更多数据了";

	private View mContentView;
	private View mProgressBar;
	private TextView mHintView;
	private int mState = STATE_NORMAL;
	/**
	 * Kept apart from mState so the READY and LOADING displays override it and it shows again
	 * afterwards.
	 */
	private boolean mNoMoreData;

	public XListViewFooter(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.xlistview_footer, this);
		mContentView = findViewById(R.id.xlistview_footer_content);
		mProgressBar = findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView) findViewById(R.id.xlistview_footer_hint_textview);
	}

	/**
	 * {@link #STATE_NORMAL}, {@link #STATE_READY} (pulled far enough: release to load) or
	 * {@link #STATE_LOADING}. Loading ends the "no more data" state.
	 */
	public void setState(int state) {
		mState = state;
		if (state == STATE_LOADING) {
			// After a load the footer shows the normal hint, unless the screen sets the end state
			// again.
			mNoMoreData = false;
		}
		updateViews();
	}

	/**
	 * 1: last page reached, show "没有更多数据了"; any other value returns to the normal hint.
	 */
	public void setState1(int state) {
		// Only exactly 1 sets the end text; 0 or any other value clears it.
		setNoMoreData(state == 1);
	}

	/**
	 * 1: the list holds less than one page, so there is no more data either: the same end text
	 * as {@link #setState1(int)}; any other value returns to the normal hint.
	 */
	public void setState2(int state) {
		setNoMoreData(state == 1);
	}

	/**
	 * Package-private: XListView.startRefresh clears it when a refresh starts.
	 */
	void setNoMoreData(boolean noMoreData) {
		mNoMoreData = noMoreData;
		updateViews();
	}

	private void updateViews() {
		if (mState == STATE_LOADING) {
			mProgressBar.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the hint's space, so the row does not change
			// height.
			mHintView.setVisibility(View.INVISIBLE);
			return;
		}
		mProgressBar.setVisibility(View.INVISIBLE);
		mHintView.setVisibility(View.VISIBLE);
		// READY is tested first, so pulling past the threshold shows the release hint even when
		// there is no more data.
		if (mState == STATE_READY) {
			mHintView.setText(R.string.xlistview_footer_hint_ready);
		} else if (mNoMoreData) {
			mHintView.setText(NO_MORE_DATA);
		} else {
			mHintView.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	public void setBottomMargin(int height) {
		// A negative value leaves the last margin: margin 5 with delta -10 gives -5, which is
		// ignored, so the margin stays 5.
		if (height < 0) {
			return;
		}
		// The cast needs xlistview_footer_content's parent to be a LinearLayout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
		lp.bottomMargin = height;
		mContentView.setLayoutParams(lp);
	}

	public int getBottomMargin() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
		return lp.bottomMargin;
	}

	/**
	 * Hides the footer's content (load-more disabled).
	 */
	public void hide() {
		// Only the content goes, and the row stays in the list. XListView's getCount() - 1 end
		// check therefore still counts it.
		mContentView.setVisibility(View.GONE);
	}

	public void show() {
		mContentView.setVisibility(View.VISIBLE);
	}
}
