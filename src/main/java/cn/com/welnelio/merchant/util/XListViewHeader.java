/*
 * Drives how the pull-to-refresh header looks. XListView changes its height through
 * setVisibleHeight and getVisibleHeight as the finger moves, and switches its state with setState.
 * NORMAL and READY show the arrow, and a change between them turns it with a half-turn animation.
 * REFRESHING hides the arrow and shows the progress bar. The state field only changes at the end
 * of setState, so each call can see the state it is leaving.
 */
package cn.com.welnelio.merchant.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.welnelio.merchant.R;

/**
 * The pull-to-refresh row at the top of an {@link XListView} (list position 0). It is 0 px high
 * until the list is pulled down; the list changes its visible height while the finger moves.
 */
public class XListViewHeader extends LinearLayout {
	public static final int STATE_NORMAL = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_REFRESHING = 2;

	private static final int ROTATE_DURATION = 180;

	private LinearLayout mContainer;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mHintTextView;
	private TextView mTimeTextView;
	private int mState = STATE_NORMAL;

	private Animation mRotateUpAnim;
	private Animation mRotateDownAnim;

	public XListViewHeader(Context context) {
		super(context);
		setGravity(Gravity.BOTTOM);
		// Inflated with a null parent, so the layout root's own layout params are dropped; the
		// addView below gives the container its params, starting at height 0.
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		// The whole header starts collapsed.
		addView(mContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));

		// These lookups search the container just added, so they only work after the addView
		// above.
		mArrowImageView = (ImageView) findViewById(R.id.xlistview_header_arrow);
		mHintTextView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		mTimeTextView = (TextView) findViewById(R.id.xlistview_header_time);
		mProgressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);

		// Both rotations turn about the arrow's centre, and fillAfter keeps the arrow turned once
		// the animation ends.
		mRotateUpAnim = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateUpAnim.setDuration(ROTATE_DURATION);
		mRotateUpAnim.setFillAfter(true);
		mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateDownAnim.setDuration(ROTATE_DURATION);
		mRotateDownAnim.setFillAfter(true);
	}

	/**
	 * Height of the header's content (the height that must be pulled out to refresh).
	 */
	public int getContentHeight() {
		// Reads the declared layout height, not a measured one, so it is a pixel count only when
		// xlistview_header_content declares a fixed height.
		return findViewById(R.id.xlistview_header_content).getLayoutParams().height;
	}

	public void setState(int state) {
		// XListView calls setState on every move event, so repeating the current state must not
		// restart the arrow animation.
		if (state == mState) {
			return;
		}
		if (state == STATE_REFRESHING) {
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
		}
		switch (state) {
		case STATE_NORMAL:
			// Only a return from READY turns the arrow back down; coming from REFRESHING, its
			// animation was already cleared and it simply reappears.
			if (mState == STATE_READY) {
				mArrowImageView.startAnimation(mRotateDownAnim);
			} else {
				mArrowImageView.clearAnimation();
			}
			mHintTextView.setText(R.string.xlistview_header_hint_normal);
			break;
		case STATE_READY:
			mArrowImageView.clearAnimation();
			mArrowImageView.startAnimation(mRotateUpAnim);
			mHintTextView.setText(R.string.xlistview_header_hint_ready);
			break;
		case STATE_REFRESHING:
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
			break;
		}
		mState = state;
	}

	public void setVisibleHeight(int height) {
		// A finger moving up can make the sum negative, for example 10 + (-30) = -20, which is
		// stored as 0.
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainer.getLayoutParams();
		lp.height = height;
		mContainer.setLayoutParams(lp);
	}

	public int getVisibleHeight() {
		// Reads the layout param, so it gives the last value set even before the next layout pass.
		return mContainer.getLayoutParams().height;
	}

	public void setTime(String time) {
		mTimeTextView.setText(time);
	}
}
