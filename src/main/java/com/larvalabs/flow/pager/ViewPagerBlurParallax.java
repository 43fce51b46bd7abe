package com.larvalabs.flow.pager;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Window;

import com.larvalabs.flow.AppSettings;

/**
 * Moves the system wallpaper with the scroll and, for a static wallpaper, fades in a blurred copy
 * of it as the pages scroll. Nothing extra is drawn while a live wallpaper is set.
 */
public class ViewPagerBlurParallax extends ViewPager {
    public static final String TAG = ViewPagerBlurParallax.class.getSimpleName();
    private static final int N_PAGES = 2;
    private static float SCALE_DOWN_FACTOR = .5f;
    private WallpaperManager mWallpaperManager;
    private IBinder mWindowToken;
    private Paint mPaint;

    private int mWidth;
    private int mHeight;
    private Bitmap mBlurredBitmap;
    private Rect mSrcRect;
    private Rect mDstRect;
    private boolean isLiveWallpaperSet;
    private int mNavigationBarHeight;
    private float mSystemBarsFactor;
    private int mStatusBarHeight;
    int left, top, right, bottom;

    public ViewPagerBlurParallax(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private int desiredMinimumWidth;
    private int desiredMinimumHeight;

    public ViewPagerBlurParallax(Context context) {
        super(context);
        init();
    }

    public void invalidateWallpaper() {
        isLiveWallpaperSet = false;
        getCurrentDrawableFromWallpaperSystem();
        invalidate();
    }

    public void onLiveWallpaperLiveDetected(boolean isLive) {
        isLiveWallpaperSet = isLive;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mWindowToken = getWindowToken();
        // An x offset of 0 is the first page, and a y offset of 0.5 centres the wallpaper
        // vertically.
        updateWallpaperOffsets(0f, .5f);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A null token turns updateWallpaperOffsets into a no-op until the view is attached again.
        mWindowToken = null;
    }

    float scrollRatio;
    int scrollX;

    /**
     * Moves the system wallpaper offsets along with the horizontal scroll position.
     *
     * @param l
     * @param t
     * @param oldl
     * @param oldt
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The offset is the scroll in page widths: a width of 1080 scrolled by 540 gives 0.5.
        float xOffset = (float) l / mWidth;
        updateWallpaperOffsets(xOffset, .5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isLiveWallpaperSet) {
            if (mBlurredBitmap != null) {
                scrollX = getScrollX();
                // ratio of the current scroll to one page width
                scrollRatio = (float) scrollX / mWidth;
                // get the current alpha to fade in the blurred (fading out the system wallpaper)
                mPaint.setAlpha((int) (255 * scrollRatio));

                /**
                 * if the wallpaper is lower than the desired height it was cropped, so the bar heights are
                 * scaled by mSystemBarsFactor; otherwise the coordinates are scaled down like the bitmap
                 */
                if (intrinsicHeight < desiredMinimumHeight) {
                    // Get the mSrcRect (dependent on the current scroll ratio and the factor
                    // wallpaperDragOffsetRatio from the system wallpaper size and the phone display size
                    left = (int) ((1.0f - wallpaperDragOffsetRatio) * mBlurredBitmap.getWidth() * scrollRatio);
                    right = (int) (left + mBlurredBitmap.getWidth() * wallpaperDragOffsetRatio);
                    // prevent the mSrcRect from reaching behind the status and navigation bar
                    top = (int) (mStatusBarHeight * mSystemBarsFactor);
                    bottom = mBlurredBitmap.getHeight() - (int) (mNavigationBarHeight * mSystemBarsFactor);
                } else {
                    // Get the mSrcRect (dependent on the current scroll ratio and the
                    // wallpaperDragOffset between the system wallpaper width and the view width
                    left = (int) (wallpaperDragOffset * scrollRatio);
                    right = left + (intrinsicWidth - wallpaperDragOffset);
                    top = mStatusBarHeight;
                    bottom = intrinsicHeight - mNavigationBarHeight;

                    // scale down the coordinates
                    left *= SCALE_DOWN_FACTOR;
                    right *= SCALE_DOWN_FACTOR;
                    top *= SCALE_DOWN_FACTOR;
                    bottom *= SCALE_DOWN_FACTOR;


                }

                mSrcRect.set(left, top, right, bottom);
                // and destination has the view (for scrolling purposes we have to move the mDstRect with the scroll
                mDstRect.set(getScrollX(), 0, getScrollX() + canvas.getWidth(), canvas.getHeight());

                canvas.drawBitmap(
                        mBlurredBitmap,
                        mSrcRect,
                        mDstRect,
                        mPaint
                );
            }
        }
    }

    private void updateWallpaperOffsets(final float xOffset, final float yOffset) {
        if (mWindowToken == null || mWallpaperManager == null) {
            return;
        }
        mWallpaperManager.setWallpaperOffsets(mWindowToken, xOffset, yOffset);
    }

    private void setWallpaperOffsetSteps() {
        // A step of 1.0 with offsets from 0 to 1 gives the wallpaper two page positions.
        mWallpaperManager.setWallpaperOffsetSteps(1.0f, 1.0f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isLiveWallpaperSet) {
            // onDraw draws no blur for a live wallpaper, so the bitmap is dropped.
            mBlurredBitmap = null;
        } else {
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            // The wallpaper is fetched and blurred again only when the size changes, not on every
            // measure pass.
            if (w != mWidth || h != mHeight) {
                mWidth = w;
                mHeight = h;
                getCurrentDrawableFromWallpaperSystem();

                /** if the bar's can be displayed detect their dimensions */
                // navigation bar height
                Resources resources = getContext().getResources();
                int navigationBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                // getIdentifier returns 0 when there is no such resource, and the height then
                // keeps its previous value.
                if (navigationBarHeightId > 0) {
                    mNavigationBarHeight = resources.getDimensionPixelSize(navigationBarHeightId);
                }
                // status bar height
                Rect rectangle = new Rect();
                // The context must be an Activity, or this cast throws.
                Activity activity = ((Activity) getContext());
                Window window = activity.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                mStatusBarHeight = rectangle.top;
                // With transparent bars the content reaches under them, so no rows are cut off.
                if (isSystemBarsTransparent()) {
                    mNavigationBarHeight = 0;
                    mStatusBarHeight = 0;
                }

            }
        }
    }


    /**
     * Initialize the Wallpaper manager, the helper rectangles and the {@link Paint}.
     */
    private void init() {
        // This must be set before setWallpaperOffsetSteps, which uses it.
        mWallpaperManager = WallpaperManager.getInstance(getContext());
        // get the default Wallpaperoffsetsteps to scroll through
        setWallpaperOffsetSteps();
        // initialize helper rectangles
        mSrcRect = new Rect();
        mDstRect = new Rect();
        // the mPaint for fading in and out the blurred background
        mPaint = new Paint();
    }


    private boolean isSystemBarsTransparent() {
        Activity activity = ((Activity) getContext());
        AppSettings appSettings = new AppSettings(activity);
        return appSettings.isTransparentSystemBarsEnabled();
    }


    private int wallpaperDragOffset;
    private float wallpaperDragOffsetRatio;
    private int intrinsicWidth;
    private int intrinsicHeight;

    /**
     * mWidth must already be measured. For example, a view of 1080 on a wallpaper of 2160 gives a
     * ratio of 0.5.
     */
    private void getCurrentDrawableFromWallpaperSystem() {
        desiredMinimumWidth = mWallpaperManager.getDesiredMinimumWidth();
        desiredMinimumHeight = mWallpaperManager.getDesiredMinimumHeight();
        Drawable wallpaperDrawable = mWallpaperManager.getDrawable();
        // An unreadable wallpaper gives no drawable, and then no blurred copy.
        if (wallpaperDrawable == null) {
            mBlurredBitmap = null;
            return;
        }
        intrinsicWidth = wallpaperDrawable.getIntrinsicWidth();
        intrinsicHeight = wallpaperDrawable.getIntrinsicHeight();
        /**
         * calculate the ratio that scales the wallapers width/height to the actual ViewPagerBlurParallax's width
         * it is used for scrolling through the wallpaper
         **/
        wallpaperDragOffsetRatio = (float) mWidth / intrinsicWidth;
        // This runs last because it reads the intrinsic and desired sizes set above.
        mBlurredBitmap = getBlurredScaledBitmap(wallpaperDrawable);
    }

    private Bitmap getBlurredScaledBitmap(Drawable image) {
        if ((image != null) && (image instanceof BitmapDrawable)) {
            Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
            // A null result makes onDraw skip the blur.
            if (bitmap.isRecycled()) {
                return null;
            }
            // rescale or resize
            if (intrinsicHeight < desiredMinimumHeight) {
                // resize the wallpaper to the screen dimensions (when no vertical drag is provided by the wallpaper
                Rect newDimensions = getCropRect(desiredMinimumWidth, desiredMinimumHeight, intrinsicWidth, intrinsicHeight);
                // The crop Rect holds width and height in right and bottom, which are the last two
                // arguments this method takes.
                bitmap = Bitmap.createBitmap(bitmap, newDimensions.left, newDimensions.top, newDimensions.right, newDimensions.bottom);
                // This maps bar heights into cropped rows: 1600 / 1920 is about 0.83.
                mSystemBarsFactor = (float) bitmap.getHeight() / desiredMinimumHeight;
            } else {
                // This is measured on the full-size bitmap, and onDraw halves it together with the
                // other coordinates.
                wallpaperDragOffset = bitmap.getWidth() - mWidth;
                // up or downscale to scale factor for boosting performance of blurring

                int scaleWidth = (int) (intrinsicWidth * SCALE_DOWN_FACTOR);
                int scaledHeight = (int) (intrinsicHeight * SCALE_DOWN_FACTOR);
                bitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaledHeight, false);

            }
            return new ImageBlurrer(getContext()).blurBitmap(bitmap, 25.0f, 0.0f);
        }
        // Non-bitmap wallpapers get no blurred copy.
        return null;
    }

    /**
     * Calculates the mSrcRect which crops the wallpaper to the same ratio as the screen is (just cropping parts outside the
     * screen but no resizing)
     *
     * @param intrinsicWidth  The wallpapers width
     * @param intrinsicHeight The wallpapers height
     * @param desiredWidth    The optimal mSrcRect width
     * @param desiredHeight   The optimal mSrcRect height
     * @return mSrcRect which crops the wallpaper to the correct 'aspect ratio'
     */
    private Rect getCropRect(int desiredWidth, int desiredHeight, int intrinsicWidth, int intrinsicHeight) {
        // Both desired sizes must be positive. GCD(0, 0) is 0, and the division then throws.
        int gcd = GCD(desiredWidth, desiredHeight);
        int aspectWidth = desiredWidth / gcd;
        int aspectHeight = desiredHeight / gcd;

        double desiredWidthBounds = (double) intrinsicWidth / aspectWidth;
        double desiredHeightBounds = (double) intrinsicHeight / aspectHeight;

        // The smaller factor keeps the crop inside the wallpaper on both axes.
        double factorToBoundsSize = Math.min(desiredWidthBounds, desiredHeightBounds);

        int aspectNewWidth = (int) (aspectWidth * factorToBoundsSize);
        int aspectNewHeight = (int) (aspectHeight * factorToBoundsSize);

        // resize on the correct positions on the horizontal axis
        int xBegin = 0;
        int xEnd;
        if (aspectNewWidth < intrinsicWidth) {
            xBegin = (intrinsicWidth - aspectNewWidth) / 2;
        }
        xEnd = aspectNewWidth;

        // resize on the correct positions on the vertical axis
        int yBegin = 0;
        int yEnd;
        if (aspectNewHeight < intrinsicHeight) {
            yBegin = (intrinsicHeight - aspectNewHeight) / 2;
        }
        yEnd = aspectNewHeight;

        return new Rect(xBegin, yBegin, xEnd, yEnd);
    }

    /**
     * Calculates the greatest common divisor by the euclidean algorithm
     *
     * @param a first number
     * @param b second number
     * @return greatest common divisor.
     */
    private int GCD(int a, int b) {
        // GCD(1080, 1920) runs through 1080, 840, 240 and 120, so it returns 120.
        if (b == 0) return a;
        return GCD(b, a % b);
    }


}
