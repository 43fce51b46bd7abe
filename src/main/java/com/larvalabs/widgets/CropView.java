/*
 * Shows a bitmap under a shaded mask with a centred crop window, and lets the user pan and
 * pinch-zoom the image beneath it. The window (cropRect and cropPath) and the image placement
 * (imageRect) are built lazily in onDraw whenever they are null or the view size has changed, so
 * the setters and reset only null them and invalidate. Touches feed a ScaleGestureDetector
 * (onScale) and a GestureDetector (onScroll), which edit imageRect freely. On release,
 * snapImageRect moves it back so the image covers the window, animating the change across frames
 * through doSnap. getDrawRect reads cropRect and imageRect, so it needs at least one draw to have
 * happened first.
 */
package com.larvalabs.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.larvalabs.MathUtils;
import com.larvalabs.flow.R;

/**
 * Provides an interactive control for cropping an image to a specific dimension.
 */
public class CropView extends View implements ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener {

	private static final long SNAP_TIME = 300;
	private static final Interpolator SNAP_INTERPOLATOR = new DecelerateInterpolator();
	private Paint paint;
	private Bitmap image;
	private int cropShadeColor;
	private boolean circleCrop = false;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	/**
	 * Holds the full view rectangle plus the crop shape under EVEN_ODD fill, so filling it shades
	 * everything except the crop window.
	 */
	private Path cropPath = null;
	private float aspectRatio = 1;
	/**
	 * Fraction of the shorter view side taken off the window's width and height, split evenly
	 * between opposite edges.
	 */
	public static final float CROP_MARGIN = 0.05f;
	private RectF cropRect = null;
	private Rect srcRect = null;
	private RectF imageRect = null;
	/**
	 * Start of a snap animation. transitionRect holds the interpolated rect drawn while it runs.
	 */
	private RectF oldImageRect = new RectF();
	private RectF transitionRect = new RectF();
	private int lastWidth = 0;
	private int lastHeight = 0;
	private boolean snapping = false;
	private long lastSnapTime = 0;

	public CropView(Context context) {
		super(context);
		init(context, null);
	}

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		cropShadeColor = getResources().getColor(R.color.crop_shade);

		scaleDetector = new ScaleGestureDetector(getContext(), this);
		gestureDetector = new GestureDetector(getContext(), this);
	}

	/**
	 * Clear the crop region and the image placement so that both are
	 * recomputed on the next draw.
	 */
	public void reset() {
		cropPath = null;
		imageRect = null;
		invalidate();
	}

	/**
	 * Set the image to a new bitmap immediately.
	 *
	 * @param image a new bitmap
	 */
	public void setImage(Bitmap image) {
		this.image = image;
		imageRect = null;
		invalidate();
	}

	/**
	 * Specify that the crop region should be circular instead of rectangular.
	 *
	 * @param circleCrop true for a circular crop region, false for rectangular
	 */
	public void setCircleCrop(boolean circleCrop) {
		this.circleCrop = circleCrop;
		cropPath = null;
		invalidate();
	}

	/**
	 * Adjust the aspect ratio of the crop region, without changing anything
	 * about the image bitmap in progress.
	 *
	 * @param aspectRatio width divided by height
	 */
	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
		cropPath = null;
		invalidate();
	}

	/**
	 * Maps view coordinates linearly so that cropRect.left goes to 0 and cropRect.right to
	 * drawWidth, and likewise vertically. With a crop from 100 to 500 and drawWidth 200: xScale is
	 * 0.5, xTrans is 200*100/(100-500) = -50, and an image edge at 50 lands at -25. It uses the
	 * snap target imageRect, not the animated rect.
	 */
	public RectF getDrawRect(int drawWidth, int drawHeight) {

		// Map the image rect from view coordinates into the output
		// bitmap, using the crop area as the window.
		float xScale = drawWidth / (cropRect.right - cropRect.left);
		float xTrans = (drawWidth * cropRect.left) / (cropRect.left - cropRect.right);
		float yScale = drawHeight / (cropRect.bottom - cropRect.top);
		float yTrans = (drawHeight * cropRect.top) / (cropRect.top - cropRect.bottom);

		return new RectF(
				imageRect.left * xScale + xTrans,
				imageRect.top * yScale + yTrans,
				imageRect.right * xScale + xTrans,
				imageRect.bottom * yScale + yTrans);
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		scaleDetector.isInProgress();
		boolean tryDefault = true;
		// onDown returns true, so the gesture detector claims ACTION_DOWN and the rest of the
		// stream keeps arriving here.
		if (gestureDetector.onTouchEvent(event)) {
			tryDefault = false;
		}
		if (tryDefault) {
			tryDefault = !super.onTouchEvent(event);
		}
		// Snapping runs on every release or cancel, whatever gesture preceded it, which undoes any
		// over-zoom or drift left by onScale and onScroll.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				snapImageRect();
				break;
		}
		return !tryDefault;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A size change invalidates both the window and the image placement, because both depend
		// on getWidth and getHeight.
		if (getWidth() != lastWidth || getHeight() != lastHeight) {
			cropPath = null;
			imageRect = null;
			lastWidth = getWidth();
			lastHeight = getHeight();
		}

		if (cropPath == null) {
			computeCropRect();
		}

		if (imageRect == null && image != null) {
			initializeImage();
		}

		// Advances the animation before drawing so transitionRect matches this frame.
		if (snapping) {
			doSnap();
		}

		if (image != null) {
			canvas.drawBitmap(image, srcRect, snapping ? transitionRect : imageRect, paint);
		}

		// Draw the crop shading
		paint.setColor(cropShadeColor);
		canvas.drawPath(cropPath, paint);
		paint.setAlpha(255);

	}

	/**
	 * Fits the largest rectangle of the aspect ratio into the view minus the margin, then centres
	 * it. A 1080x1920 view with ratio 1 gives margin 54 and space 1026x1866. The height-first
	 * 1866x1866 is too wide, so it is nudged to 1026x1026, with insets 27 and 447.
	 */
	private void computeCropRect() {
		float width = getWidth();
		float height = getHeight();
		cropPath = new Path();
		cropPath.setFillType(Path.FillType.EVEN_ODD);
		cropPath.addRect(0, 0, width, height, Path.Direction.CW);
		float dim = Math.min(width, height);
		float margin = dim * CROP_MARGIN;
		width = width - margin;
		height = height - margin;
		float finalWidth, finalHeight;
		if (aspectRatio > 1) {
			finalWidth = width;
			finalHeight = finalWidth / aspectRatio;
			if (finalHeight > height) {
				float nudgeScale = height / finalHeight;
				finalHeight = height;
				finalWidth = finalWidth * nudgeScale;
			}
		} else {
			finalHeight = height;
			finalWidth = finalHeight * aspectRatio;
			if (finalWidth > width) {
				float nudgeScale = width / finalWidth;
				finalWidth = width;
				finalHeight = finalHeight * nudgeScale;
			}
		}
		float insetX = (width + margin - finalWidth) / 2;
		float insetY = (height + margin - finalHeight) / 2;
		if (cropRect == null) {
			cropRect = new RectF();
		}

		cropRect.set(insetX, insetY, insetX + finalWidth, insetY + finalHeight);

		if (circleCrop) {
			cropPath.addOval(cropRect, Path.Direction.CCW);
		} else {
			cropPath.addRect(cropRect, Path.Direction.CCW);
		}
	}

	/**
	 * First enlarges the image, anchored at its top-left, until it covers the window on both axes.
	 * It then shifts it so that no edge sits inside the window. For example, an image 300 wide
	 * over a 400-wide window is scaled by 1.333. The animation runs from the pre-snap rect to this
	 * target only if either step changed something.
	 */
	private void snapImageRect() {
		transitionRect.set(imageRect);
		oldImageRect.set(imageRect);
		snapping = false;
		float requiredScale = Math.max(cropRect.width() / imageRect.width(), cropRect.height() / imageRect.height());
		if (requiredScale > 1.0f) {
			imageRect.right = imageRect.left + (imageRect.right - imageRect.left) * requiredScale;
			imageRect.bottom = imageRect.top + (imageRect.bottom - imageRect.top) * requiredScale;
			snapping = true;
		}

		float xAdjust = 0;
		float yAdjust = 0;
		if (imageRect.left > cropRect.left) {
			xAdjust = cropRect.left - imageRect.left;
			snapping = true;
		} else if (imageRect.right < cropRect.right) {
			xAdjust = cropRect.right - imageRect.right;
			snapping = true;
		}
		if (imageRect.top > cropRect.top) {
			yAdjust = cropRect.top - imageRect.top;
			snapping = true;
		} else if (imageRect.bottom < cropRect.bottom) {
			yAdjust = cropRect.bottom - imageRect.bottom;
			snapping = true;
		}
		imageRect.offset(xAdjust, yAdjust);

		if (snapping) {
			lastSnapTime = System.currentTimeMillis();
		}
		invalidate();
	}

	/**
	 * Each edge is mapped with MathUtils.map from its old to its target value, using dt over
	 * 0..SNAP_TIME and the decelerate interpolator. invalidate keeps frames coming until dt passes
	 * 300 ms, after which imageRect itself is drawn.
	 */
	private void doSnap() {
		long now = System.currentTimeMillis();
		long dt = now - lastSnapTime;
		if (dt > SNAP_TIME) {
			snapping = false;
		} else {
			transitionRect.set(
					MathUtils.map(dt, 0, SNAP_TIME, oldImageRect.left, imageRect.left, SNAP_INTERPOLATOR),
					MathUtils.map(dt, 0, SNAP_TIME, oldImageRect.top, imageRect.top, SNAP_INTERPOLATOR),
					MathUtils.map(dt, 0, SNAP_TIME, oldImageRect.right, imageRect.right, SNAP_INTERPOLATOR),
					MathUtils.map(dt, 0, SNAP_TIME, oldImageRect.bottom, imageRect.bottom, SNAP_INTERPOLATOR)
			);
		}
		invalidate();
	}

	/**
	 * Uses the larger of the two fit scales so the image covers the window. For example, 2048x1536
	 * over a 1026x1026 window gives max(0.501, 0.668) = 0.668, or about 1368x1026. Centring on the
	 * view also centres it on the window, since the window is centred too.
	 */
	private void initializeImage() {
		float scale = Math.max(cropRect.width() / image.getWidth(), cropRect.height() / image.getHeight());
		if (imageRect == null) {
			imageRect = new RectF();
			srcRect = new Rect(0, 0, image.getWidth(), image.getHeight());
		}
		float leftOffset = (getWidth() - (image.getWidth() * scale)) / 2;
		float topOffset = (getHeight() - (image.getHeight() * scale)) / 2;
		imageRect.set(leftOffset, topOffset, image.getWidth() * scale + leftOffset, image.getHeight() * scale + topOffset);
		transitionRect.set(imageRect);
	}

	@Override public boolean onScale(ScaleGestureDetector detector) {
		float scale = detector.getScaleFactor();
		float focusX = detector.getFocusX();
		float focusY = detector.getFocusY();
		// Scales each edge about the gesture focus. With factor 1.1 and focus 500, a left edge at
		// 100 moves to 60. There are no limits here; snapping corrects on release.
		imageRect.left = (imageRect.left - focusX)*scale + focusX;
		imageRect.right = (imageRect.right - focusX)*scale + focusX;
		imageRect.top = (imageRect.top - focusY)*scale + focusY;
		imageRect.bottom = (imageRect.bottom - focusY)*scale + focusY;
		invalidate();
		return true;
	}

	@Override public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override public void onScaleEnd(ScaleGestureDetector detector) {

	}

	@Override public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override public void onShowPress(MotionEvent e) {
		/* Do nothing */
	}

	@Override public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// The detector reports distance as previous minus current position, so the negation makes
		// the image follow the finger.
		imageRect.offset(-distanceX, -distanceY);
		invalidate();
		return true;
	}

	@Override public void onLongPress(MotionEvent e) {
		/* Do nothing */
	}

	@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// No momentum; movement stops when the finger lifts.
		return false;
	}

}
