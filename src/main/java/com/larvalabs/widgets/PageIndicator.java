/*
 * Draws a row of page dots with a highlight that slides between them as the page offset moves
 * fractionally. onSizeChanged sizes every dot from the inner height, with dots two diameters
 * apart. Dots away from the offset are drawn as plain circles; the one or two dots it straddles
 * are composited in offscreen bitmaps, where a highlight circle drawn with SRC_IN colors only the
 * part overlapping the dot. Colors come from styled attributes and must be opaque.
 */
package com.larvalabs.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;

import com.larvalabs.flow.R;

public class PageIndicator extends View {
    private static final String TAG = "PageIndicator";

    private int mPages = 6;
    private float mPageOffset = 0.5f;

    private Bitmap[] mCompositingBitmap = new Bitmap[2];
    private int mColorHighlight;
    private int mColor;

    int mTotalWidth = 0;
    int mElementSize = 0;
    int mInnerWidth = 0;
    int mInnerHeight = 0;

    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Xfermode mXferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    Canvas compositingCanvas = new Canvas();
    int highlightX;
    int highlightRadius;
    int pageIndex;
    int leftPage;
    int rightPage;

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator, defStyle, 0);

        if (a != null) {
            mColorHighlight = a.getColor(R.styleable.PageIndicator_indicatorActiveColor, 0xffffffff);
            mColor = a.getColor(R.styleable.PageIndicator_indicatorColor, 0xff888888);

            // Construction fails with IllegalArgumentException if either color has alpha below
            // 255.
            if (Color.alpha(mColorHighlight) < 255 || Color.alpha(mColor) < 255) {
                throw new IllegalArgumentException("PageIndicator does not support transparent colors");
            }
            a.recycle();
        }
    }

    public PageIndicator(Context context) {
        this(context, null, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateDimensions(w, h);
    }

    private void calculateDimensions(int w, int h) {
        mInnerWidth  = w - getPaddingLeft() - getPaddingRight();
        mInnerHeight = h - getPaddingTop() - getPaddingBottom();

        // height is limiting factor for now
        mElementSize = mInnerHeight;
        // Dots and the gaps between them are each one element wide: 6 pages of size 10 give 11 *
        // 10 = 110.
        mTotalWidth = (mPages * 2 - 1) * mElementSize;

        // Bitmaps are only made for a positive size and are reused until the size changes.
        if (mElementSize > 0) {
            if (mCompositingBitmap[0] == null || mCompositingBitmap[0].getWidth() != mElementSize) {
                mCompositingBitmap[0] = Bitmap.createBitmap(mElementSize, mElementSize, Bitmap.Config.ARGB_8888);
            }

            if (mCompositingBitmap[1] == null || mCompositingBitmap[1].getWidth() != mElementSize) {
                mCompositingBitmap[1] = Bitmap.createBitmap(mElementSize, mElementSize, Bitmap.Config.ARGB_8888);
            }
        }
    }

    public void setPageCount(int pages) {
        mPages = pages;
        calculateDimensions(getWidth(), getHeight());
        invalidate();
    }

    public void setPageOffset(float pageOffset) {
        mPageOffset = pageOffset;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Offset 2.3 gives pages 2 and 3, while a whole offset such as 3.0 gives page 3 twice; a
        // page past the last becomes -1.
        leftPage = (int) Math.floor(mPageOffset);
        rightPage = (int) Math.ceil(mPageOffset);

        leftPage = leftPage >= 0 && leftPage <= mPages - 1 ? leftPage : -1;
        rightPage = rightPage <= mPages - 1 ? rightPage : -1;

        drawBackgroundElements(canvas);
        drawHighlightElement(canvas);
    }

    private void drawBackgroundElements(Canvas canvas) {
        canvas.save();

        // center on widget
        canvas.translate(getPaddingLeft() + (mInnerWidth - mTotalWidth) * .5f, getPaddingTop() + mInnerHeight * .5f);

        for (pageIndex = 0; pageIndex < mPages; pageIndex++) {
            // skip spots where highlight is
            if (! (pageIndex == leftPage || pageIndex == rightPage)) {
                canvas.save();

                // position
                canvas.translate((pageIndex * 2 + .5f) * mElementSize, 0);

                // draw element
                mPaint.setColor(mColor);
                canvas.drawCircle(0, 0, mElementSize * 0.5f, mPaint);

                canvas.restore();
            }
        }

        canvas.restore();
    }

    private void drawHighlightElement(Canvas canvas) {
        canvas.save();

        highlightRadius = (int) Math.floor(mElementSize * 0.5f);
        highlightX = (int) Math.floor((mInnerWidth - mTotalWidth) * 0.5f);
        canvas.translate(getPaddingLeft() + highlightX, getPaddingTop() + highlightRadius);

        if (leftPage >= 0) {
            // The overlay offset places the highlight at the same spot for both dots. With offset
            // 2.3 and size 10 it centers at 51: 6 right of the left dot's center 45, and 14 left
            // of the right dot's center 65, so only the left dot shows part of it.
            composeOverlay(mCompositingBitmap[0], (mPageOffset - leftPage) * 2);
            canvas.save();
            highlightX = (int) Math.floor((leftPage * 2 + .5f) * mElementSize);
            canvas.translate(highlightX, 0);
            mPaint.setColor(mColor);
            canvas.drawBitmap(mCompositingBitmap[0], -highlightRadius, -highlightRadius, null);

            canvas.restore();
        }

        if (rightPage >= 0) {
            composeOverlay(mCompositingBitmap[1], (mPageOffset - rightPage) * 2);
            canvas.save();
            highlightX = (int) Math.floor((rightPage * 2 + .5f) * mElementSize);
            canvas.translate(highlightX, 0);
            mPaint.setColor(mColor);
            canvas.drawBitmap(mCompositingBitmap[1], -highlightRadius, -highlightRadius, null);

            canvas.restore();
        }

        canvas.restore();
    }

    private void composeOverlay(Bitmap bm, float offset) {
        // clear out and paint normal element
        bm.eraseColor(Color.TRANSPARENT);
        compositingCanvas.setBitmap(bm);
        mPaint.setColor(mColor);
        compositingCanvas.drawCircle(mElementSize * 0.5f, mElementSize * 0.5f, mElementSize * 0.5f, mPaint);

        // paint overlay on-top
        mPaint.setXfermode(mXferMode);
        mPaint.setColor(mColorHighlight);
        compositingCanvas.drawCircle(mElementSize * (.5f + offset), mElementSize * 0.5f, mElementSize * 0.5f, mPaint);

        // mPaint is shared with the background dots, so the transfer mode is reset after
        // compositing.
        mPaint.setXfermode(null);
    }
}
