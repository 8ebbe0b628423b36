package cn.com.welnelio.merchant.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view of the picture viewer: the picture first fits the view; two fingers zoom it
 * (up to {@link #MAX_SCALE} times), a double tap zooms in or back out, one finger moves a zoomed
 * picture, and a single tap is a click. {@link GalleryViewPager} pages only while the picture is
 * not zoomed ({@link #pagerCanScroll()}) or is moved to its left or right edge
 * ({@link #onLeftSide} / {@link #onRightSide}).
 */
public class TouchImageView extends ImageView {
	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 3f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	/** True when a zoomed picture shows its left edge (a rightward swipe may page). */
	public boolean onLeftSide = false;
	/** True when a zoomed picture shows its right edge (a leftward swipe may page). */
	public boolean onRightSide = false;
	/** The decoded picture handed over when loading completes. */
	public Bitmap bitmap;

	private String mUrl;

	private Matrix mMatrix = new Matrix();
	private final float[] mValues = new float[9];
	/** Zoom relative to the fitted size. */
	private float mSaveScale = MIN_SCALE;
	private int mViewWidth, mViewHeight;
	/** The picture's size when it fits the view. */
	private float mOrigWidth, mOrigHeight;

	private PointF mLast = new PointF();
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		super.setClickable(true);
		// setImageMatrix only takes effect with the MATRIX scale type; other types compute their
		// own matrix.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Confirmed only after the double-tap window passes, so a double tap zooms without
				// also firing a click.
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Any zoom resets to fit; only a fitted picture zooms to DOUBLE_TAP_SCALE around
				// the tap point.
				if (mSaveScale > MIN_SCALE) {
					resetScale();
				} else {
					scaleBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
				}
				return true;
			}
		});
	}

	/**
	 * True when the picture is not zoomed, so the pager may take the swipe.
	 */
	public boolean pagerCanScroll() {
		// scaleBy clamps to MIN_SCALE, so the value never falls below it and the <= test is exact
		// at fit.
		return mSaveScale <= MIN_SCALE;
	}

	/**
	 * Back to the fitted, unzoomed picture.
	 */
	public void resetScale() {
		fitImage();
	}

	/**
	 * Lets go of the picture. The bitmap is not recycled here: the same Bitmap object is held by
	 * Universal Image Loader's memory cache, which shows it again next time.
	 */
	public void recycle() {
		// setImageDrawable(null) also runs fitImage, which clears onLeftSide and onRightSide.
		setImageDrawable(null);
		bitmap = null;
	}

	/**
	 * Address of the picture on show.
	 */
	public void setUrl(String url) {
		this.mUrl = url;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// A new picture always starts fitted and unzoomed.
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mViewWidth = w;
		mViewHeight = h;
		// The view size is known only after layout; a picture set before that is fitted here.
		fitImage();
	}

	/** Scales the picture to fit the view and centres it. */
	private void fitImage() {
		// Reset first so even the early return below leaves the view unzoomed.
		mSaveScale = MIN_SCALE;
		Drawable drawable = getDrawable();
		// The ImageView super constructor may set a drawable before field initialisers run, when
		// mMatrix is still null.
		if (mMatrix == null || drawable == null || mViewWidth == 0 || mViewHeight == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			onLeftSide = false;
			onRightSide = false;
			return;
		}
		float dw = drawable.getIntrinsicWidth();
		float dh = drawable.getIntrinsicHeight();
		// Example: view 1080x1920, picture 2000x1000: min(0.54, 1.92) = 0.54, fitted size
		// 1080x540, moved down (1920 - 540) / 2 = 690.
		float scale = Math.min(mViewWidth / dw, mViewHeight / dh);
		mOrigWidth = dw * scale;
		mOrigHeight = dh * scale;
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((mViewWidth - mOrigWidth) / 2, (mViewHeight - mOrigHeight) / 2);
		setImageMatrix(mMatrix);
		updateSides();
	}

	private void scaleBy(float factor, float focusX, float focusY) {
		if (getDrawable() == null) {
			return;
		}
		float origScale = mSaveScale;
		// Clamp the factor with the scale so the matrix and mSaveScale stay in step: at 2.5 a
		// factor 1.5 gives 3.75, clamped to 3 with factor 3 / 2.5 = 1.2.
		mSaveScale *= factor;
		if (mSaveScale > MAX_SCALE) {
			mSaveScale = MAX_SCALE;
			factor = MAX_SCALE / origScale;
		} else if (mSaveScale < MIN_SCALE) {
			mSaveScale = MIN_SCALE;
			factor = MIN_SCALE / origScale;
		}
		// Scaling about the focus point keeps the spot under the fingers still; fixTranslation
		// then pulls the edges back.
		mMatrix.postScale(factor, factor, focusX, focusY);
		fixTranslation();
	}

	/** Keeps the picture inside the view: centred where smaller, edge to edge where larger. */
	private void fixTranslation() {
		mMatrix.getValues(mValues);
		float transX = mValues[Matrix.MTRANS_X];
		float transY = mValues[Matrix.MTRANS_Y];
		// Valid only while mSaveScale equals the matrix zoom over the fitted size.
		float width = mOrigWidth * mSaveScale;
		float height = mOrigHeight * mSaveScale;
		float fixX = fix(transX, mViewWidth, width);
		float fixY = fix(transY, mViewHeight, height);
		mMatrix.postTranslate(fixX, fixY);
		setImageMatrix(mMatrix);
		updateSides();
	}

	private static float fix(float trans, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			// Smaller than the view: centre it. View 1080, content 540, trans 100 gives 270 - 100
			// = 170, so trans ends at 270.
			return (viewSize - contentSize) / 2 - trans;
		}
		// Larger than the view: trans must stay between viewSize - contentSize and 0, so no gap
		// shows at either edge.
		if (trans > 0) {
			return -trans;
		}
		if (trans < viewSize - contentSize) {
			return viewSize - contentSize - trans;
		}
		return 0;
	}

	private void updateSides() {
		mMatrix.getValues(mValues);
		float transX = mValues[Matrix.MTRANS_X];
		float width = mOrigWidth * mSaveScale;
		// One pixel of slack absorbs float rounding, so an edge reached exactly still counts; a
		// fitted picture has both flags true.
		onLeftSide = transX >= -1;
		onRightSide = transX + width <= mViewWidth + 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors get every event; the gesture detector needs the whole stream to recognise
		// taps.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		PointF curr = new PointF(event.getX(), event.getY());
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLast.set(curr);
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves only when zoomed and not pinching, but mLast is updated anyway so the next
			// move starts from here.
			if (!mScaleDetector.isInProgress() && mSaveScale > MIN_SCALE && getDrawable() != null) {
				mMatrix.postTranslate(curr.x - mLast.x, curr.y - mLast.y);
				fixTranslation();
			}
			mLast.set(curr);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The remaining finger continues the move from where it is.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mLast.set(event.getX(index), event.getY(index));
			break;
		}
		// Always consumes the event so the rest of the gesture arrives here; the pager decides
		// paging through pagerCanScroll and the side flags.
		return true;
	}
}
