/*
 * Draws a bitmap scaled to cover the view's width and a variable draw height, clipped to the
 * visible band and tinted by a translucent rectangle, so the header can stretch and scroll with
 * content. Scroll offsets arrive through resultsMoved, which updates drawHeight and offsetY.
 * computeTargetRect then turns these into the destination rectangle that onDraw uses, and it runs
 * again whenever the image, resting height, layout or scroll changes. The bitmap named by the XML
 * attribute is always replaced at the end of init, either by the custom wallpaper from AppSettings
 * or by the theme's default banner.
 */
package com.larvalabs.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.R;
import com.larvalabs.flow.theme.ThemeUtils;
import com.larvalabs.flow.Util;

/**
 * A view that displays a horizontally-stretched image that can optionally scroll.
 */
public class ScrollHeaderView extends View implements PhysicalScrollListener {
    private Bitmap image;
    /**
     * Height the image covers when the scroll offset is zero or negative.
     */
    private float restingHeight = 0;
    /**
     * Height the image is currently scaled to cover: restingHeight plus any positive scroll
     * offset.
     */
    private float drawHeight = 0;
    /**
     * Zero or negative; shifts both the image and the visible band upward when scrolled past rest.
     */
    private float offsetY = 0;
    private Rect imageRect;
    private RectF targetRect = new RectF();
    private int overlayColor = 0;
    private Paint bitmapPaint;
    private Paint overlayPaint;


    public ScrollHeaderView(Context context) {
        super(context);
        init(context, null);
    }

    public ScrollHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ScrollHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Look for our XML attributes.
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.ScrollHeaderView);
            int indexCount = attributes.getIndexCount();
            for (int i = 0; i < indexCount; i++) {
                int attr = attributes.getIndex(i);
                switch (attr) {
                    case R.styleable.ScrollHeaderView_headerImage:
                        int resourceId = attributes.getResourceId(i, 0);
                        this.image = BitmapFactory.decodeResource(getResources(), resourceId);
                        break;
                    case R.styleable.ScrollHeaderView_headerRestingHeight:
                        // getDimension returns pixels; setRestingHeight also resets drawHeight to
                        // this value.
                        float height = attributes.getDimension(i, 40);
                        setRestingHeight(height);
                        break;
                    case R.styleable.ScrollHeaderView_headerTintColor:
                        overlayColor = attributes.getColor(i, 0);
                        break;
                    default:
                        break;
                }

            }
            attributes.recycle();
        }
        this.bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        overlayPaint = new Paint();
        overlayPaint.setColor(overlayColor);
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        };
        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                Util.log("Scroll header view layout change");
                // The target rectangle depends on getWidth, which is only correct after layout, so
                // it is rebuilt on every layout change.
                resetImageRect();
            }
        });
        AppSettings appSettings = new AppSettings(context);
        // An enabled custom wallpaper with a stored URI takes priority over the theme banner.
        if (appSettings.isCustomWallpaperEnabled() && appSettings.getWallpaperImageUri() != null) {
            Bitmap headerImage = AndroidUtils.loadBitmapFromUri(context, appSettings.getWallpaperImageUri());
            setImage(headerImage);
        } else {
            setImage(ThemeUtils.defaultBannerBackgroundForTheme(context, appSettings.getCurrentTheme()));
        }
        this.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void resetImageRect() {
        if (this.image != null) {
            imageRect = new Rect(0, 0, image.getWidth(), image.getHeight());
            computeTargetRect();
        }
    }

    public void setImage(Bitmap image) {
        this.image = image;
        resetImageRect();
        this.invalidate();
    }


    /**
     * Uses the larger of the two scales so the image covers both dimensions, cropping the overflow
     * equally on each side; for example, a 1000x500 bitmap in a 1080-wide view with drawHeight 300
     * gives scale 1.08, a 1080x540 image, and top -120 (plus offsetY). Before layout getWidth is
     * 0, so only drawHeight drives the scale.
     */
    private void computeTargetRect() {
        if (this.image != null) {
            // Scale so the image covers both the view width and the draw height, centered.
            float scaleX = ((float) this.getWidth()) / image.getWidth();
            float scaleY = (drawHeight) / image.getHeight();
            float scale = Math.max(scaleX, scaleY);
            float scaledImageWidth = image.getWidth() * scale;
            float scaledImageHeight = image.getHeight() * scale;
            float left = (this.getWidth() - scaledImageWidth) / 2;
            float top = ((drawHeight) - scaledImageHeight) / 2;
            targetRect.set(left, offsetY + top, left + scaledImageWidth, offsetY + top + scaledImageHeight);
        }
    }

    @Override
    public void resultsMoved(float offsetY) {
        if (offsetY < 0) {
            this.offsetY = offsetY;
            drawHeight = restingHeight;
        } else {
            this.offsetY = 0;
            drawHeight = restingHeight + offsetY;
        }
        computeTargetRect();
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawHeight + offsetY is the visible band height; once the header has scrolled fully
        // away, nothing is drawn.
        if (image != null && drawHeight + offsetY > 0) {
            canvas.save();
            canvas.clipRect(0, 0, this.getWidth(), drawHeight + offsetY);
            canvas.drawBitmap(image, imageRect, targetRect, bitmapPaint);
            // The overlay spans the whole view, but the clip set above limits the tint to the
            // visible band.
            canvas.drawRect(0,0, this.getWidth(), this.getHeight(), overlayPaint);
            canvas.restore();
        }
    }

    /**
     * Any stretch from a positive scroll offset is discarded until the next resultsMoved call, but
     * offsetY is kept.
     */
    public void setRestingHeight(float restingHeight) {
        this.restingHeight = restingHeight;
        this.drawHeight = this.restingHeight;
        resetImageRect();
        this.invalidate();
    }
}
