package com.larvalabs.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.larvalabs.flow.Util;

/**
 * An ImageButton that shows a named Google Material icon in a chosen colour. Known names:
 * "gmd-favorite" (filled heart), "gmd-favorite-outline" (outlined heart), "gmd-repeat" (outlined
 * repeat arrows) and "gmd-repeat-filled" (solid repeat arrows). Without a name the button keeps
 * its own image, which setIconColor tints.
 */
public class IconImageButton extends ImageButton {

    /** Side of the square the icon shapes are drawn in. */
    private static final float VIEWPORT = 24f;

    private int iconColor = Color.BLACK;

    public IconImageButton(Context context) {
        super(context);
    }

    public IconImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIconName(String iconName) {
        Path path;
        // Outline width in viewport units; 0 fills the shape.
        float strokeWidth;
        if ("gmd-favorite".equals(iconName)) {
            path = heartPath();
            strokeWidth = 0f;
        } else if ("gmd-favorite-outline".equals(iconName)) {
            // Shrunk so that the stroke's outer edge matches the filled heart.
            path = heartPath();
            Matrix shrink = new Matrix();
            shrink.setScale(0.9f, 0.9f, 12f, 12.175f);
            path.transform(shrink);
            strokeWidth = 2f;
        } else if ("gmd-repeat".equals(iconName)) {
            path = repeatPath();
            strokeWidth = 1f;
        } else if ("gmd-repeat-filled".equals(iconName)) {
            path = repeatPath();
            strokeWidth = 0f;
        } else {
            Util.warn("Unknown icon name: " + iconName);
            setImageDrawable(null);
            return;
        }
        int intrinsicSize = Math.round(VIEWPORT * getResources().getDisplayMetrics().density);
        clearColorFilter();
        setImageDrawable(new IconDrawable(path, strokeWidth, iconColor, intrinsicSize));
    }

    public void setIconColor(int color) {
        iconColor = color;
        Drawable drawable = getDrawable();
        if (drawable instanceof IconDrawable) {
            ((IconDrawable) drawable).setColor(color);
            invalidate();
        } else {
            setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The Material "favorite" heart, 20 units wide, between y = 3 and y = 21.35.
     */
    private static Path heartPath() {
        Path path = new Path();
        path.moveTo(12f, 21.35f);
        path.lineTo(10.55f, 20.03f);
        path.cubicTo(5.4f, 15.36f, 2f, 12.28f, 2f, 8.5f);
        path.cubicTo(2f, 5.42f, 4.42f, 3f, 7.5f, 3f);
        path.cubicTo(9.24f, 3f, 10.91f, 3.81f, 12f, 5.09f);
        path.cubicTo(13.09f, 3.81f, 14.76f, 3f, 16.5f, 3f);
        path.cubicTo(19.58f, 3f, 22f, 5.42f, 22f, 8.5f);
        path.cubicTo(22f, 12.28f, 18.6f, 15.36f, 13.45f, 20.04f);
        path.close();
        return path;
    }

    /**
     * The Material "repeat" glyph: an arrow to the right along the top, one to the left along the
     * bottom.
     */
    private static Path repeatPath() {
        Path path = new Path();
        path.moveTo(7f, 7f);
        path.lineTo(17f, 7f);
        path.lineTo(17f, 10f);
        path.lineTo(21f, 6f);
        path.lineTo(17f, 2f);
        path.lineTo(17f, 5f);
        path.lineTo(5f, 5f);
        path.lineTo(5f, 11f);
        path.lineTo(7f, 11f);
        path.close();
        path.moveTo(17f, 17f);
        path.lineTo(7f, 17f);
        path.lineTo(7f, 14f);
        path.lineTo(3f, 18f);
        path.lineTo(7f, 22f);
        path.lineTo(7f, 19f);
        path.lineTo(19f, 19f);
        path.lineTo(19f, 13f);
        path.lineTo(17f, 13f);
        path.close();
        return path;
    }

    /**
     * Draws a path given in VIEWPORT units, scaled to the largest centred square in its bounds.
     */
    private static class IconDrawable extends Drawable {
        private final Path path;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int intrinsicSize;

        IconDrawable(Path path, float strokeWidth, int color, int intrinsicSize) {
            this.path = path;
            this.intrinsicSize = intrinsicSize;
            paint.setColor(color);
            if (strokeWidth == 0f) {
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(strokeWidth);
            }
        }

        void setColor(int color) {
            paint.setColor(color);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float side = Math.min(bounds.width(), bounds.height());
            float scale = side / VIEWPORT;
            canvas.save();
            canvas.translate(bounds.left + (bounds.width() - side) / 2f, bounds.top + (bounds.height() - side) / 2f);
            canvas.scale(scale, scale);
            canvas.drawPath(path, paint);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return intrinsicSize;
        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicSize;
        }
    }
}
