/*
 * Paints a background bitmap and then a colour-filtered blurred copy of it over the normal image
 * content. Each pair comes through invalidateBackground along with an alpha and a source
 * rectangle. onDraw draws only after both bitmaps are set, and it needs the height stored by
 * onMeasure to choose the strip. Each measure also turns a gradient drawable into a bitmap, and
 * the first measure derives alphaBitmap from it.
 */
package com.larvalabs.flow.pager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.larvalabs.flow.R;

public class BackgroundFadedImageView extends ImageView {
    private Bitmap mBackgroundBlurredResource;
    private Bitmap mBackgroundResource;
    private Paint paint;
    private Rect src;
    private Rect dst;


    private int mWidth;
    private int mHeight;

    private Paint maskPaint;
    Bitmap alphaBitmap;
    private Bitmap gradientBitmap;
    private Rect mParentRect;

    private PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;
    /**
     * In MULTIPLY mode this colour darkens each channel of the blurred layer.
     */
    private int COLOR_FILTER = 0xff777777;
    private PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(COLOR_FILTER, mode);

    public BackgroundFadedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BackgroundFadedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BackgroundFadedImageView(Context context) {
        super(context);
        init();
    }

    public void invalidateBackground(Bitmap background, Bitmap blurredBackground, int alpha, Rect srcRect) {
        mBackgroundResource = background;
        mBackgroundBlurredResource = blurredBackground;
        mParentRect = srcRect;
        // Only the blurred layer uses paint; the plain background is drawn with no paint, so this
        // alpha fades the blurred copy over a fully opaque base.
        paint.setAlpha(alpha);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The source strip spans the full width of mParentRect and ends at its bottom, with the
        // view's height; e.g. bottom 1920 and mHeight 300 give rows 1620 to 1920, stretched to
        // fill the canvas.
        if (mBackgroundResource != null && mBackgroundBlurredResource != null) {

            //Be sure the src rect has the same size of the Widget VIew
            src.set(mParentRect.left, mParentRect.bottom - mHeight, mParentRect.right, mParentRect.bottom);
            dst.set(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawBitmap(mBackgroundResource, src, dst, null);
            canvas.drawBitmap(mBackgroundBlurredResource, src, dst, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureBackgroundImage();
    }

    /**
     * Stores the measured size and builds the alpha bitmap from the gradient drawable.
     */
    private void measureBackgroundImage() {
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();

        // The gradient bitmap is rebuilt on every measure, but alphaBitmap below is not.
        Drawable drawableFromTheme = getResources().getDrawable(R.drawable.grad_opaque_to_transp);
        gradientBitmap = drawableToBitmap(drawableFromTheme);

        //Build a gradient int array shifted justa bit
        if (null == alphaBitmap) {

            // Built only once, at the first measured size; later size changes keep the old bitmap.
            alphaBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            int[] pixels = new int[mWidth * mHeight];
            // If the gradient is a BitmapDrawable, its bitmap keeps its own size and must be at
            // least mWidth by mHeight for this read.
            gradientBitmap.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);

            for (int i = 0, nbPixes = mWidth * mHeight; i < nbPixes; i++) {
                // Shifting left one byte turns 0xAARRGGBB into 0xRRGGBB00, so the red channel
                // becomes the alpha and the low byte is zero.
                pixels[i] = pixels[i] << 8;
            }
            alphaBitmap.setPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);

        }
    }

    private void init() {
        src = new Rect();
        dst = new Rect();
        paint = new Paint();
        paint.setColorFilter(porterDuffColorFilter);
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        // Other drawables are rasterised at the stored measured size, so this needs a prior
        // measure; Bitmap.createBitmap throws if either size is zero.
        bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

}
