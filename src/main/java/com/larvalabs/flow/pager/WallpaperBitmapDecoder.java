/*
 * Decodes a wallpaper image, either an image resource or a Drawable, on an AsyncTask background
 * thread into a bitmap center-cropped to a requested size, plus a blurred copy, and hands both to
 * a listener on the main thread. The public decode methods check their arguments and start a task.
 * The task picks a sample size and shrinks it further until the estimated bitmap fits in a third
 * of free memory, then produces a bitmap. It crops and blurs that bitmap into two fields, which
 * onPostExecute reads. A failure at any step leaves a field null, so the listener is not called.
 */
package com.larvalabs.flow.pager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;

import java.lang.ref.WeakReference;

public class WallpaperBitmapDecoder {

    public static final String TAG = WallpaperBitmapDecoder.class.getSimpleName();

    /**
     * Passed with BLUR_RADIUS to ImageBlurrer.blurBitmap for every blurred copy.
     */
    private static final float DESATURATION = 0.0f;
    private static final int BLUR_RADIUS = 25;

    /**
     * Multiplies the final size to get the blurred copy's size; at 1.0 the blurred copy matches
     * the cropped wallpaper exactly.
     */
    public static final float BLUR_SCALE_COMPENSATION = 1.0f;

    /**
     * Only zero is rejected, not negative sizes; on rejection nothing runs and the listener is
     * never called. Each valid call starts its own task.
     */
    public void decode(Context context, int resourceId, int finalWidth, int finalHeight, WallpaperBitmapDecoderListener listener) {
        if (resourceId == 0 || finalWidth == 0 || finalHeight == 0 || listener == null) {
            Log.w(TAG, "Decode failed, invalid arguments");
            return;
        }

        WallpaperDecodeAsyncTask task = new WallpaperDecodeAsyncTask(context, resourceId, finalWidth, finalHeight, listener);
        task.execute();
    }

    /**
     * The caller supplies drawableWidth and drawableHeight; they are the raster size the drawable
     * is drawn at before any sample reduction.
     */
    public void decode(Context context, Drawable drawable, int drawableWidth, int drawableHeight, int finalWidth, int finalHeight, WallpaperBitmapDecoderListener listener) {
        if (drawable == null || drawableWidth == 0 || drawableHeight == 0 || finalWidth == 0 || finalHeight == 0 || listener == null) {
            Log.w(TAG, "Decode failed, invalid arguments");
            return;
        }

        WallpaperDecodeAsyncTask task = new WallpaperDecodeAsyncTask(context, drawable, drawableWidth, drawableHeight, finalWidth, finalHeight, listener);
        task.execute();
    }

    /**
     * Non-static inner class, so each task also holds its decoder. The two bitmap fields are
     * written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
     * main thread.
     */
    public class WallpaperDecodeAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Context and listener are held weakly so a pending task does not keep them alive; the
         * drawable is held strongly.
         */
        private WeakReference<Context> mWeakContext;
        private WeakReference<WallpaperBitmapDecoderListener> mWeakWallpaperBitmapDecoderListener;

        private int mResourceId;
        private Drawable mDrawable;

        private int mDrawableWidth;
        private int mDrawableHeight;

        private int mFinalWidth;
        private int mFinalHeight;

        private Bitmap wallpaperBitmap;
        private Bitmap wallpaperBlurredBitmap;

        /**
         * Base constructor shared by the other two; it leaves mResourceId at 0 and mDrawable null,
         * and doInBackground uses these defaults to tell which source was given.
         */
        public WallpaperDecodeAsyncTask(Context context, int finalWidth, int finalHeight, WallpaperBitmapDecoderListener listener) {
            mWeakContext = new WeakReference<>(context);
            mWeakWallpaperBitmapDecoderListener = new WeakReference<>(listener);
            mFinalWidth = finalWidth;
            mFinalHeight = finalHeight;
        }

        public WallpaperDecodeAsyncTask(Context context, Drawable drawable, int drawableWidth, int drawableHeight, int finalWidth, int finalHeight, WallpaperBitmapDecoderListener listener) {
            this(context, finalWidth, finalHeight, listener);
            mDrawable = drawable;
            mDrawableWidth = drawableWidth;
            mDrawableHeight = drawableHeight;
        }

        public WallpaperDecodeAsyncTask(Context context, int resourceId, int finalWidth, int finalHeight, WallpaperBitmapDecoderListener listener) {
            this(context, finalWidth, finalHeight, listener);
            mResourceId = resourceId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context context = mWeakContext.get();
            WallpaperBitmapDecoderListener listener = mWeakWallpaperBitmapDecoderListener.get();

            // If either reference has been cleared, no decoding happens and both bitmaps stay
            // null, so onPostExecute reports nothing.
            if (context != null && listener != null) {

                if (mDrawable != null) {
                    decodeWallpaperDrawable(context, mDrawable, mDrawableWidth, mDrawableHeight, mFinalWidth, mFinalHeight);
                } else if (mResourceId != 0) {
                    decodeWallpaperBitmap(context, mResourceId, mFinalWidth, mFinalHeight);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            WallpaperBitmapDecoderListener listener = mWeakWallpaperBitmapDecoderListener.get();

            // Both bitmaps must exist; a half-finished result is dropped silently.
            if (listener != null && wallpaperBitmap != null && wallpaperBlurredBitmap != null) {
                listener.onWallpaperDecoded(wallpaperBitmap, wallpaperBlurredBitmap);
            }
        }

        private void decodeWallpaperDrawable(Context context, Drawable drawable, int drawableRawWidth, int drawableRawHeight, int finalWidth, int finalHeight) {
            // Calculate inSampleSize
            int inSampleSize = calculateBitmapInSampleSize(drawableRawWidth, drawableRawHeight, finalWidth, finalHeight);
            // Example: raw 2000x1500 for a final 1000x1000 gives ratios 2.0 and 1.5, sample size
            // 1, so 2000x1500.
            int wallpaperWidth = (int) ((float) drawableRawWidth / (float) inSampleSize);
            int wallpaperHeight = (int) ((float) drawableRawHeight / (float) inSampleSize);

            // Check if the image will fit into the heap memory
            int attempt = 0;
            int heapFreeMemory = getAvailableHeapSize();
            // Estimated size in KB at 4 bytes per pixel (ARGB_8888), matching the KB units of
            // getAvailableHeapSize; 2000x1500 gives 11718 KB.
            int bitmapSize = (wallpaperWidth * wallpaperHeight * 4) / 1024;

            // Require the bitmap to fit in a third of the free heap
            while (heapFreeMemory / 3 < bitmapSize) {
                // Try to rescale using a higher sample size
                ++inSampleSize;

                wallpaperWidth = (int) ((float) drawableRawWidth / (float) inSampleSize);
                wallpaperHeight = (int) ((float) drawableRawHeight / (float) inSampleSize);

                // Get the heap stats again and check
                heapFreeMemory = getAvailableHeapSize();
                bitmapSize = (wallpaperWidth * wallpaperHeight * 4) / 1024;

                attempt++;

                // The fifth increment returns before it is checked, so only the starting size and
                // the next four are tried before giving up with both bitmaps null.
                if (attempt == 5) {
                    wallpaperBitmap = null;
                    wallpaperBlurredBitmap = null;
                    return;
                }
            }

            try {
                wallpaperBitmap = Bitmap.createBitmap(wallpaperWidth, wallpaperHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(wallpaperBitmap);
                // The bounds stretch the drawable over the whole bitmap; this changes the
                // drawable's own bounds.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            catch (OutOfMemoryError e) {
                Log.e(TAG, "OOM decoding image resources. " + e.getMessage());
                wallpaperBitmap = null;
            }

            if (wallpaperBitmap != null) {
                scaleCenterCropAndBlurBitmap(context, finalWidth, finalHeight);
            }
        }

        private void decodeWallpaperBitmap(Context context, int resourceId, int finalWidth, int finalHeight) {
            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeResource only fills outWidth and outHeight and
            // allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resourceId, options);
            final int backgroundRawHeight = options.outHeight;
            final int backgroundRawWidth = options.outWidth;

            // Calculate inSampleSize
            int inSampleSize = calculateBitmapInSampleSize(backgroundRawWidth, backgroundRawHeight, finalWidth, finalHeight);
            int wallpaperWidth = (int) ((float) backgroundRawWidth / (float) inSampleSize);
            int wallpaperHeight = (int) ((float) backgroundRawHeight / (float) inSampleSize);

            // Check if the image will fit into the heap memory
            int attempt = 0;
            int heapFreeMemory = getAvailableHeapSize();
            int bitmapSize = (wallpaperWidth * wallpaperHeight * 4) / 1024;

            // Require the bitmap to fit in a third of the free heap
            while (heapFreeMemory / 3 < bitmapSize) {
                // Try to rescale using a higher sample size
                ++inSampleSize;

                wallpaperWidth = (int) ((float) backgroundRawWidth / (float) inSampleSize);
                wallpaperHeight = (int) ((float) backgroundRawHeight / (float) inSampleSize);

                // Get the heap stats again and check
                heapFreeMemory = getAvailableHeapSize();
                bitmapSize = (wallpaperWidth * wallpaperHeight * 4) / 1024;

                attempt++;

                if (attempt == 5) {
                    wallpaperBitmap = null;
                    wallpaperBlurredBitmap = null;
                    return;
                }
            }

            try {
                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize;

                // decodeResource can return null for an undecodable resource; the null check below
                // then skips cropping.
                wallpaperBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
            }
            catch (OutOfMemoryError e) {
                Log.e(TAG, "OOM decoding image resources. " + e.getMessage());
                wallpaperBitmap = null;
            }

            if (wallpaperBitmap != null) {
                scaleCenterCropAndBlurBitmap(context, finalWidth, finalHeight);
            }
        }

        /**
         * Taking the smaller ratio and truncating keeps raw/sample at least as large as the
         * required size in both dimensions, and the floor of 1 means the image is never enlarged
         * here. Example: 4000x3000 for 1080x1920 gives 3.70 and 1.56, so 1.
         */
        private int calculateBitmapInSampleSize(int rawBitmapWidth, int rawBitmapHeight, int requiredWidth, int requiredHeight) {
            final float widthRatio = (float) rawBitmapWidth / (float) requiredWidth;
            final float heightRatio = (float) rawBitmapHeight / (float) requiredHeight;

            return (int) Math.max(1, Math.min(widthRatio, heightRatio));
        }

        private int getAvailableHeapSize() {
            double nativeHeapSize = Runtime.getRuntime().maxMemory();
            double allocatedTotalHeapSize = Runtime.getRuntime().totalMemory();
            double allocatedFreeHeapSize = Runtime.getRuntime().freeMemory();
            double nativeAllocated = Debug.getNativeHeapAllocatedSize();

            // Maximum Java heap minus the Java heap in use minus allocated native heap, in KB.
            return (int)((nativeHeapSize - (allocatedTotalHeapSize - allocatedFreeHeapSize) - nativeAllocated) / 1024.0);
        }

        /**
         * Replaces wallpaperBitmap with its cropped version, then builds the blurred copy from
         * that crop. On OutOfMemoryError both fields are cleared so the listener is not called.
         */
        private void scaleCenterCropAndBlurBitmap(Context context, int finalWidth, int finalHeight) {
            try {
                // Scale the bitmap to fit the requested dimensions
                wallpaperBitmap = scaleCenterCrop(wallpaperBitmap, finalWidth, finalHeight);

                // Apply blur to the image
                ImageBlurrer blurrer = new ImageBlurrer(context);

                int width = (int) (finalWidth * BLUR_SCALE_COMPENSATION);
                int height = (int) (finalHeight * BLUR_SCALE_COMPENSATION);

                // Filtering is off, so scaling uses nearest-neighbour sampling.
                wallpaperBlurredBitmap = Bitmap.createScaledBitmap(wallpaperBitmap, width, height, false);

                wallpaperBlurredBitmap = blurrer.blurBitmap(wallpaperBlurredBitmap, BLUR_RADIUS, DESATURATION);
            }
            catch (OutOfMemoryError e) {
                Log.e(TAG, "OOM decoding image resources. " + e.getMessage());
                wallpaperBitmap = null;
                wallpaperBlurredBitmap = null;
            }
        }

        /**
         * Scales the source uniformly by the larger of the two ratios so it covers the
         * destination, centres it and lets the overflow fall outside the canvas.
         */
        private Bitmap scaleCenterCrop(Bitmap sourceBitmap, int destWidth, int destHeight) {
            // Compute the scaling factors to fit the new height and width, respectively.
            // To cover the final image, the final scaling will be the bigger
            // of these two.
            int sourceWidth = sourceBitmap.getWidth();
            int sourceHeight = sourceBitmap.getHeight();
            float xScale = (float) destWidth / sourceWidth;
            float yScale = (float) destHeight / sourceHeight;
            // Example: 2000x1500 into 1000x1000 gives xScale 0.5 and yScale 0.667, so scale 0.667
            // and a scaled size of 1333x1000.
            float scale = Math.max(xScale, yScale);

            // Now get the size of the source bitmap when scaled
            float scaledWidth = scale * sourceWidth;
            float scaledHeight = scale * sourceHeight;

            // Let's find out the upper left coordinates if the scaled bitmap
            // should be centered in the new size give by the parameters
            float left = (destWidth - scaledWidth) / 2;
            // Continuing the example, left is -166.5 and top is 0, so about 166 pixels are cut
            // from each side.
            float top = (destHeight - scaledHeight) / 2;

            // The target rectangle for the new, scaled version of the source bitmap
            RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

            // Finally, we create a new bitmap of the specified size and draw our new,
            // scaled bitmap onto it.
            Bitmap destBitmap = Bitmap.createBitmap(destWidth, destHeight, sourceBitmap.getConfig());
            Canvas canvas = new Canvas(destBitmap);
            canvas.drawBitmap(sourceBitmap, null, targetRect, null);

            return destBitmap;
        }
    }

    /**
     * onWallpaperDecoded runs on the main thread and only when both the cropped and the blurred
     * bitmaps exist.
     */
    public interface WallpaperBitmapDecoderListener {

        void onWallpaperDecoded(Bitmap wallpaperBitmap, Bitmap wallpaperBlurredBitmap);
    }
}
