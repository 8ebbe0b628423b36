/*
 * ViewPager that lets the currently shown TouchImageView decide whether a horizontal drag should
 * turn the page or stay with the image. handleMotionEvent records the touch-down point and turns
 * later move and up events into x/y offsets from that point. Both onTouchEvent and
 * onInterceptTouchEvent pass an event to ViewPager only when the image reports that the pager can
 * scroll, or when the image sits at an edge and the drag points outward. mCurrentView is set by
 * the activity's adapter in setPrimaryItem.
 */
package cn.com.welnelio.merchant.picture;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager {

	public GalleryViewPager(Context context) {
		super(context);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Dereferenced with no null check on every touch, so it must be set by setPrimaryItem before
	 * touch events arrive.
	 */
	public TouchImageView mCurrentView;

	/**
	 * First-pointer position at ACTION_DOWN; offsets are measured from here, not from the previous
	 * move event.
	 */
	PointF last;

	/**
	 * Returns null for ACTION_DOWN and for any other action that is not a move or an up; for
	 * example, a down at (100,50) followed by a move at (60,55) gives {-40, 5}.
	 */
	private float[] handleMotionEvent(MotionEvent ev) {
		float[] offsets = null;
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			last = new PointF(ev.getX(0), ev.getY(0));
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			PointF curr = new PointF(ev.getX(0), ev.getY(0));
			offsets = new float[] { curr.x - last.x, curr.y - last.y };
			break;
		}
		return offsets;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		// ACTION_UP always reaches ViewPager, even when none of the branches below forward it, so
		// the pager can end its drag.
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			super.onTouchEvent(ev);
		}
		float[] offsets = handleMotionEvent(ev);
		// Order of checks: the image lets the pager scroll, or it is at its right edge with a
		// leftward drag, or at its left edge with a rightward drag, or it is a down event while at
		// either edge; for example, an offset of -40 with onRightSide set is forwarded.
		if (mCurrentView.pagerCanScroll())
			handled = super.onTouchEvent(ev);
		else if (offsets != null && mCurrentView.onRightSide && offsets[0] < 0)
			handled = super.onTouchEvent(ev);
		else if (offsets != null && mCurrentView.onLeftSide && offsets[0] > 0)
			handled = super.onTouchEvent(ev);
		else if (offsets == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide))
			handled = super.onTouchEvent(ev);
		return handled;

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean handled = false;
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			// An IllegalArgumentException from ViewPager is printed and the event is treated as
			// not intercepted.
			try {
				super.onInterceptTouchEvent(ev);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		float[] offsets = handleMotionEvent(ev);
		if (mCurrentView.pagerCanScroll())
			try {
				handled = super.onInterceptTouchEvent(ev);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		else if (offsets != null && mCurrentView.onRightSide && offsets[0] < 0)
			handled = super.onInterceptTouchEvent(ev);
		else if (offsets != null && mCurrentView.onLeftSide && offsets[0] > 0)
			handled = super.onInterceptTouchEvent(ev);
		else if (offsets == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide))
			handled = super.onInterceptTouchEvent(ev);
		return handled;
	}


}
