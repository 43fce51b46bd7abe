/*
 * Draws the image into an offscreen layer, erases everything outside an inner circle, then strokes
 * a white arc around it whose sweep follows pullAmount. pull, release, startRefreshing and
 * stopRefreshing change pullAmount, refreshing and spinAngle, and each path ends in an invalidate
 * or an animator update so onDraw reads the new state. releaseAnimator shrinks pullAmount to zero;
 * spinAnimator loops spinAngle from 0 to 360 while refreshing. cancelRelease runs before each new
 * pull state so a running shrink cannot overwrite it.
 */
package com.larvalabs.flow.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * The header's profile photo, cut to a circle. It is also the pull-to-refresh indicator: a ring
 * around the photo grows with the pull (pull(0..1)) and spins while a refresh runs.
 */
public class CircleImageView extends ImageView {

    private static final long SPIN_DURATION_MILLIS = 1000;
    private static final long RELEASE_DURATION_MILLIS = 200;
    private static final float REFRESH_ARC_DEGREES = 90;

    private Paint maskPaint;
    private Path maskPath = new Path();
    private Paint ringPaint;
    private RectF ringRect = new RectF();
    private float ringWidth;

    private float pullAmount = 0;
    private boolean refreshing = false;
    private float spinAngle = 0;
    private ValueAnimator spinAnimator;
    private ValueAnimator releaseAnimator;

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
        // Two dp in pixels; at density 3 this is 6 px.
        ringWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Clears everything outside the circle (the mask path is inverse-filled).
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setColor(Color.WHITE);
    }

    /**
     * @param amount how far the feed is pulled, 1 being far enough to refresh.
     */
    public void pull(float amount) {
        // While refreshing, the ring stays spinning and pulls are ignored until stopRefreshing.
        if (refreshing) {
            return;
        }
        cancelRelease();
        // Clamped to 0..1, so 1.4 draws a full ring and -0.2 draws none.
        pullAmount = Math.max(0, Math.min(1, amount));
        invalidate();
    }

    public void startRefreshing() {
        cancelRelease();
        refreshing = true;
        // Keeps pullAmount above zero so onDraw draws the spinning arc, and gives stopRefreshing a
        // full ring to shrink from.
        pullAmount = 1;
        // Built once and reused; start restarts it from 0 on later refreshes.
        if (spinAnimator == null) {
            spinAnimator = ValueAnimator.ofFloat(0, 360);
            spinAnimator.setDuration(SPIN_DURATION_MILLIS);
            spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
            spinAnimator.setInterpolator(new LinearInterpolator());
            spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    spinAngle = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        spinAnimator.start();
    }

    public void stopRefreshing() {
        refreshing = false;
        if (spinAnimator != null) {
            spinAnimator.cancel();
        }
        // With refreshing false, the shrinking ring is drawn from the top again, not from the last
        // spin angle.
        spinAngle = 0;
        animatePullToZero();
    }

    /**
     * The finger let go. Without a refresh running the ring shrinks away.
     */
    public void release() {
        if (!refreshing) {
            animatePullToZero();
        }
    }

    private void animatePullToZero() {
        cancelRelease();
        // Nothing to shrink, but a redraw still clears a refreshing arc.
        if (pullAmount == 0) {
            invalidate();
            return;
        }
        // Animates from the current value, so a ring at 0.6 shrinks from 0.6 to 0 over 200 ms.
        releaseAnimator = ValueAnimator.ofFloat(pullAmount, 0);
        releaseAnimator.setDuration(RELEASE_DURATION_MILLIS);
        releaseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pullAmount = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        releaseAnimator.start();
    }

    private void cancelRelease() {
        if (releaseAnimator != null) {
            releaseAnimator.cancel();
            releaseAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The spin repeats forever, so it is stopped here to end its updates once the view leaves
        // the window.
        cancelRelease();
        if (spinAnimator != null) {
            spinAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        float cx = width / 2f;
        float cy = height / 2f;
        float outerRadius = Math.min(width, height) / 2f;
        // The photo leaves room for the ring.
        float photoRadius = outerRadius - ringWidth * 2;

        // The layer limits DST_OUT to the photo's own pixels, so the view's background stays.
        int layer = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        maskPath.reset();
        maskPath.addCircle(cx, cy, photoRadius, Path.Direction.CW);
        // Inverse fill makes the path cover everything outside the circle.
        maskPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(maskPath, maskPaint);
        canvas.restoreToCount(layer);

        if (pullAmount > 0) {
            // Inset by half the stroke so the whole stroke stays inside the view.
            float ringRadius = outerRadius - ringWidth / 2f;
            ringRect.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
            if (refreshing) {
                // Angles start at 3 o'clock, so -90 puts spin angle 0 at the top.
                canvas.drawArc(ringRect, spinAngle - 90, REFRESH_ARC_DEGREES, false, ringPaint);
            } else {
                // A pull of 0.5 sweeps 180 degrees clockwise from the top.
                canvas.drawArc(ringRect, -90, 360 * pullAmount, false, ringPaint);
            }
        }
    }
}
