package com.larvalabs.flow.tasks;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes the drawable resource whose id is the first execute() argument, downsampled toward the
 * requested size, and hands it to an ImageView or a listener. Both are held only weakly, so either
 * may be gone by the time the result arrives.
 */
public class SimpleBitmapLoadAsyncTask extends AsyncTask<Integer, Void, Bitmap> {
    private static final String TAG = SimpleBitmapLoadAsyncTask.class.getSimpleName();

    private int data = 0;
    private WeakReference<Fragment> targetFragmentWeakReference;
    private WeakReference<ImageView> imageViewWeakReference;
    private WeakReference<SimpleBitmapLoadAsyncTaskListener> bitmapDecodeListener;

    private int mWidth;
    private int mHeight;

    // Decode image for ImageView in background.
    public SimpleBitmapLoadAsyncTask(Fragment targetFragment, ImageView imageView, int reqWidth, int reqHeight) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        targetFragmentWeakReference = new WeakReference<Fragment>(targetFragment);
        imageViewWeakReference = new WeakReference<ImageView>(imageView);
        mWidth = reqWidth;
        mHeight = reqHeight;
    }

    // Decode in background and notify a listener when done (image is provided).
    public SimpleBitmapLoadAsyncTask(Fragment targetFragment, SimpleBitmapLoadAsyncTaskListener listener, int reqWidth, int reqHeight) {
        // Use a WeakReference to ensure the listener can be garbage collected
        targetFragmentWeakReference = new WeakReference<Fragment>(targetFragment);
        bitmapDecodeListener = new WeakReference<SimpleBitmapLoadAsyncTaskListener>(listener);
        mWidth = reqWidth;
        mHeight = reqHeight;
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(Integer... params) {
        data = params[0];
        if (targetFragmentWeakReference != null) {
            final Fragment targetFragment = targetFragmentWeakReference.get();
            // Decoding needs the fragment's Resources, so nothing is decoded once the fragment is
            // collected or no longer added; the task then yields null.
            if (targetFragment != null && targetFragment.isAdded()) {
                return decodeSampledBitmapFromResource(targetFragment.getResources(), data, mWidth, mHeight);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = null;
        if (imageViewWeakReference != null) {
            imageView = imageViewWeakReference.get();
        }
        SimpleBitmapLoadAsyncTaskListener listener = null;
        if (bitmapDecodeListener != null) {
            listener = bitmapDecodeListener.get();
        }

        // A null bitmap (detached fragment or out of memory) leaves the view unchanged and the
        // listener is never called.
        if (bitmap != null) {
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
            if (listener != null) {
                listener.onBitmapDecoded(bitmap);
            }
        }
    }

    public static interface SimpleBitmapLoadAsyncTaskListener {
        void onBitmapDecoded(Bitmap bitmap);
    }

    private Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                          int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions

        Bitmap scaled = null;
        // An OutOfMemoryError in either decode is caught and turned into a null result instead of
        // ending the background thread.
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are allocated.
            BitmapFactory.decodeResource(res, resId, options);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth,
                    reqHeight);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            scaled = BitmapFactory.decodeResource(res, resId, options);
        }
        catch (OutOfMemoryError e) {
            // Log and return null.
            Log.e(TAG, "Decoding Sampled Bitmap got OOM. " + e.getMessage());
        }
        return scaled;
    }

    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                             int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The result is always a power of two, and 1 when the image already fits. For example,
        // 2000x1500 toward 400x300 gives halves of 1000x750. 1000>400 and 750>300 make it 2, and
        // 500>400 and 375>300 make it 4. 250 is not over 400, so it stays 4 and decodes at
        // 500x375, which is still at least the requested size.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // halved height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
