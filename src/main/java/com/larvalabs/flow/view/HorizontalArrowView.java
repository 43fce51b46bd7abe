package com.larvalabs.flow.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.larvalabs.flow.R;

/**
 * Draws a chevron as a white round-capped stroke, and thickens that stroke with a spring while the
 * view is pressed.
 */
public class HorizontalArrowView extends View implements View.OnTouchListener {
    public static String TAG = HorizontalArrowView.class.getSimpleName();

    private Paint mLinePaint;
    private Path mPath;
    private float mArrowStrokeWidth;

    private enum TurnPosition {
        LEFT, RIGHT
    }

    private TurnPosition mTurnPosition;
    private Spring mSpring;
    protected int mWidth;
    protected int mHeight;

    public HorizontalArrowView(Context context) {
        super(context);
        init();
    }

    public HorizontalArrowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a =
                getContext().obtainStyledAttributes(attrs, R.styleable.HorizontalArrowView, defStyle, 0);

        // Attribute 0 of the styleable picks the direction: 0 is left, 1 is right. Any other value
        // leaves mTurnPosition null, which getArrowPath draws as left, as does the one-argument
        // constructor.
        int turnPosition = a.getInteger(0, 0);

        switch (turnPosition) {
            case 0:
                mTurnPosition = TurnPosition.LEFT;
                break;

            case 1:
                mTurnPosition = TurnPosition.RIGHT;
                break;
        }

        // The TypedArray must be recycled once read, and nothing reads it after this point.
        a.recycle();

        setClickable(true);

        init();
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN, ACTION_UP and ACTION_CANCEL move the spring. Returning false lets the
        // event still reach the view's own touch handling, so clicks keep working.
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            mSpring.setEndValue(1.0);
        else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
            mSpring.setEndValue(0.0);
        return false;
    }

    public void init() {
        setOnTouchListener(this);

        SpringSystem springSystem = SpringSystem.create();
        SpringConfig springConfig = new SpringConfig(100, 11); // High tension low friction
        mSpring = springSystem.createSpring();
        mSpring.setSpringConfig(springConfig);
        // mLinePaint is only assigned below, so this listener relies on no spring update arriving
        // before the first touch.
        mSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                float mappedValue = (float) spring.getCurrentValue();
                // A spring value from 0 to 1 scales the stroke from 1x to 3x the base width. With
                // a base of 8 px it goes from 8 px to 24 px at full press.
                float strokeWidth = mArrowStrokeWidth * (1 + 2*mappedValue);

                mLinePaint.setStrokeWidth(strokeWidth);
                invalidate(); // Forces the view to redraw with new value
            }
        });

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private Path getArrowPath() {
        // This is half of the full height, not of the padded area, and it is truncated. A height
        // of 45 gives a tip at y = 22.
        int verticalHalfHeight = (int) (mHeight * 0.5);
        Path arrowPath = new Path();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        if(mTurnPosition == TurnPosition.RIGHT) {
            // Arrow pointing right: top-left -> middle-right -> bottom-left
            arrowPath.moveTo(paddingLeft, paddingTop);
            arrowPath.lineTo(mWidth - paddingRight, verticalHalfHeight);
            arrowPath.lineTo(paddingLeft, mHeight - paddingBottom);

        } else {
            // Arrow pointing left: top-right -> middle-left -> bottom-right
            arrowPath.moveTo(mWidth - paddingRight, paddingTop);
            // The left tip sits 10% of the full width inside the left padding, whereas the right
            // tip reaches the padding edge. A width of 200 puts it at paddingLeft + 20.
            arrowPath.lineTo(paddingLeft + (mWidth * 0.10f), verticalHalfHeight);
            arrowPath.lineTo(mWidth - paddingRight, mHeight - paddingBottom);

        }

        return arrowPath;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth = getImprovedDefaultWidth(widthMeasureSpec);
        mHeight = getImprovedDefaultHeight(heightMeasureSpec);

        // The base stroke is 4% of the width, so 200 px gives 8 px. Re-measuring also resets any
        // pressed thickness.
        mArrowStrokeWidth = mWidth * 0.04f;
        mLinePaint.setStrokeWidth(mArrowStrokeWidth);

        // The path is only rebuilt here, so onDraw needs a measure pass first, and padding changes
        // show only after the next measure.
        mPath = getArrowPath();
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mLinePaint);
    }

    /**
     * Will return the height we want if there is no height constraint.
     * Override this if you want a different height. For instance to be
     * a certain aspect ratio (like a square), just return the same value
     * as hGetMaximumWidth().
     */
    protected int hGetMaximumHeight() {
        // getDimension returns pixels as a float, and the cast truncates them.
        return (int) getResources().getDimension(R.dimen.theme_chooser_height);
    }

    /**
     * Will return the width we want if there is no width constraint.
     * Override this if you want a different width. For instance to be
     * double the height, just return hGetMaximumHeight() * 2. 
     */
    protected int hGetMaximumWidth() {
        return (int) getResources().getDimension(R.dimen.theme_chooser_width);
    }


    /**
     * Resolves the measured height from the spec. To change the result,
     * override hGetMinimumHeight() or hGetMaximumHeight().
     */
    private int getImprovedDefaultHeight(int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY keeps the spec size. AT_MOST takes the minimum rather than the available size.
        // UNSPECIFIED takes the dimen resource.
        switch (mode) {
            case MeasureSpec.AT_MOST:
                // Height is constrained.
                size = hGetMinimumHeight();
                break;

            case MeasureSpec.UNSPECIFIED:
                // Height is unconstrained
                size = hGetMaximumHeight();
                break;
        }

        return size;
    }
    
    /**
     * Resolves the measured width from the spec. To change the result,
     * override hGetMinimumWidth() or hGetMaximumWidth().
     */
    private int getImprovedDefaultWidth(int widthMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        
        // The width follows the same rules as the height: exact sizes are kept, AT_MOST gives the
        // minimum, and UNSPECIFIED gives the resource value.
        switch (mode) {
            case MeasureSpec.AT_MOST:
                // Width is constrained
                size = hGetMinimumWidth();
                break;

            case MeasureSpec.UNSPECIFIED:
                // Width is unconstrained
                size = hGetMaximumWidth();
                break;
        }
        
        return size;
    }

    /**
     * Override this to set the minimum height of your view. Default value is the result of
     * getSuggestedMinimumHeight().
     */
    protected int hGetMinimumHeight() {
        return getSuggestedMinimumHeight();
    }

    /**
     * Override this to set the minimum width of your view. Default value is the result of
     * getSuggestedMinimumWidth().
     */
    protected int hGetMinimumWidth() {
        return getSuggestedMinimumWidth();
    }
}
