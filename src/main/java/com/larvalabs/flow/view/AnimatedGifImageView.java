package com.larvalabs.flow.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.larvalabs.flow.Util;

/**
 * ImageView that shows a loading progress ring (0..1) over its content and can play an animated
 * GIF. While a GIF plays, the drawable is its first frame as a BitmapDrawable, so palette code can
 * read it like any loaded photo.
 */
public class AnimatedGifImageView extends ImageView {

    /**
     * How a GIF is fitted into the view.
     */
    public enum TYPE {
        /**
         * Scaled to fill the view, centred, with the overflow cut off.
         */
        SCALE_CROP
    }

    private static final int GIF_DEFAULT_FRAME_DURATION = 1000;

    private Movie movie;
    private TYPE movieType;
    private long movieStart;

    private float progressValue = 0;
    private Paint progressPaint;
    private RectF progressRect = new RectF();
    private float progressRadius;

    public AnimatedGifImageView(Context context) {
        super(context);
        init();
    }

    public AnimatedGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimatedGifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        progressRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);
    }

    /**
     * @param progressValue 0 hides the indicator; up to 1 fills the ring.
     */
    public void setProgressValue(float progressValue) {
        this.progressValue = Math.max(0, Math.min(1, progressValue));
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /**
     * Plays the GIF in these bytes. Bytes the decoder can't read as an animation are shown as a
     * still image.
     */
    public void setAnimatedGif(byte[] bytes, TYPE type) {
        Movie newMovie = Movie.decodeByteArray(bytes, 0, bytes.length);
        if (newMovie == null || newMovie.width() <= 0 || newMovie.height() <= 0) {
            Util.warn("Couldn't decode animated gif, showing it as a still image.");
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            return;
        }

        // The first frame becomes the drawable (replacing any earlier movie).
        Bitmap firstFrame = Bitmap.createBitmap(newMovie.width(), newMovie.height(), Bitmap.Config.ARGB_8888);
        newMovie.setTime(0);
        newMovie.draw(new Canvas(firstFrame), 0, 0);
        setImageDrawable(new BitmapDrawable(getResources(), firstFrame));

        movie = newMovie;
        movieType = type;
        movieStart = 0;
        // Movie frames aren't drawn on a hardware canvas on older releases.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Any other image replaces a playing GIF.
        if (movie != null) {
            movie = null;
            setLayerType(View.LAYER_TYPE_NONE, null);
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        if (movie != null) {
            movie = null;
            setLayerType(View.LAYER_TYPE_NONE, null);
        }
        super.setImageResource(resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            drawMovieFrame(canvas);
        } else {
            super.onDraw(canvas);
        }

        if (progressValue > 0) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            progressRect.set(cx - progressRadius, cy - progressRadius, cx + progressRadius, cy + progressRadius);
            canvas.drawArc(progressRect, -90, 360 * progressValue, false, progressPaint);
        }
    }

    private void drawMovieFrame(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        if (duration <= 0) {
            duration = GIF_DEFAULT_FRAME_DURATION;
        }
        movie.setTime((int) ((now - movieStart) % duration));

        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = 1;
        if (movieType == TYPE.SCALE_CROP) {
            scale = Math.max(viewWidth / (float) movie.width(), viewHeight / (float) movie.height());
        }
        float left = (viewWidth - movie.width() * scale) / 2f;
        float top = (viewHeight - movie.height() * scale) / 2f;

        int saveCount = canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + viewWidth, getPaddingTop() + viewHeight);
        canvas.translate(getPaddingLeft() + left, getPaddingTop() + top);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restoreToCount(saveCount);

        // Next frame
        invalidate();
    }
}
