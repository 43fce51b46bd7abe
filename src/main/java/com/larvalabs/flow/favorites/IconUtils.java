package com.larvalabs.flow.favorites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Scales favorite icons to the system's app icon size.
 * 
 */
public class IconUtils {

	private static int getIconSize(Context context) {
		return context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
	}

	/**
	 * Returns the icon itself when it already fits the app icon size; otherwise a bitmap drawable
	 * of the icon scaled down, keeping its aspect ratio, to fit that size.
	 */
	public static Drawable createIconThumbnail(Drawable icon, Context context) {
		int size = getIconSize(context);
		int width = icon.getIntrinsicWidth();
		int height = icon.getIntrinsicHeight();
		if (width <= 0 || height <= 0 || (width <= size && height <= size)) {
			return icon;
		}

		float ratio = (float) width / height;
		int drawWidth = size;
		int drawHeight = size;
		if (width > height) {
			drawHeight = (int) (size / ratio);
		} else if (height > width) {
			drawWidth = (int) (size * ratio);
		}

		Bitmap thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(thumb);
		int left = (size - drawWidth) / 2;
		int top = (size - drawHeight) / 2;
		Rect oldBounds = new Rect(icon.getBounds());
		icon.setBounds(left, top, left + drawWidth, top + drawHeight);
		icon.draw(canvas);
		icon.setBounds(oldBounds);
		canvas.setBitmap(null);
		return new FastBitmapDrawable(thumb);
	}

	/**
	 * Returns the bitmap itself when it already fits the app icon size; otherwise a copy scaled
	 * down, keeping its aspect ratio, to fit that size.
	 */
	public static Bitmap createBitmapThumbnail(Bitmap bitmap, Context context) {
		int size = getIconSize(context);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= size && height <= size) {
			return bitmap;
		}
		float scale = Math.min((float) size / width, (float) size / height);
		int newWidth = Math.max(1, Math.round(width * scale));
		int newHeight = Math.max(1, Math.round(height * scale));
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	/**
	 * Draws a bitmap stretched to its bounds, with no state or tinting.
	 */
	public static class FastBitmapDrawable extends Drawable {

		private final Bitmap mBitmap;
		private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		public FastBitmapDrawable(Bitmap bitmap) {
			mBitmap = bitmap;
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha) {
			mPaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			mPaint.setColorFilter(cf);
		}

		@Override
		public int getIntrinsicWidth() {
			return mBitmap.getWidth();
		}

		@Override
		public int getIntrinsicHeight() {
			return mBitmap.getHeight();
		}
	}
}
