package com.larvalabs.widgets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.larvalabs.flow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    @Test
    public void pannedCircleCropIsWrittenAtTheGivenSize() throws IOException {
        // A picture twice as wide as high: red on the left half, blue on the right.
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Canvas left = new Canvas(picture);
        left.clipRect(0, 0, 200, 200);
        left.drawColor(Color.RED);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "picture.png");
        FileOutputStream out = new FileOutputStream(source);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        final File crop = new File(dir, "crop.jpg");
        Uri cropUri = Uri.fromFile(crop);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(cropUri,
                new Supplier<OutputStream>() {
                    @Override
                    public OutputStream get() {
                        try {
                            return new FileOutputStream(crop);
                        } catch (FileNotFoundException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CropActivity.start(caller, Uri.fromFile(source), 100, 100, true, cropUri);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();

        // The picture fills the square crop window: red left of the centre, blue right of it; the
        // shade covers the rest, and the window's corners as the window is a circle.
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        CropView view = (CropView) activity.findViewById(R.id.crop_view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int cx = at[0] + view.getWidth() / 2;
        int cy = at[1] + view.getHeight() / 2;
        float half = Math.min(view.getWidth(), view.getHeight()) * (1 - CropView.CROP_MARGIN) / 2;
        assertEquals(Color.RED, screen.getPixel(cx - 10, cy));
        assertEquals(Color.BLUE, screen.getPixel(cx + 10, cy));
        int shadedRed = screen.getPixel(at[0] + 2, cy);
        assertTrue(Color.red(shadedRed) < 200 && Color.blue(shadedRed) == 0);
        assertEquals(shadedRed, screen.getPixel((int) (cx - half + 3), (int) (cy - half + 3)));

        // Drag the picture left by a quarter of the window, then crop.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        float quarter = half / 2;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - quarter / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x - quarter, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - quarter, y, 0));
        activity.cropPressed(null);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(cropUri, shadowOf(activity).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        FileInputStream in = new FileInputStream(crop);
        Bitmap result = BitmapFactory.decodeStream(in);
        in.close();
        assertEquals(100, result.getWidth());
        assertEquals(100, result.getHeight());
        assertTrue(near(Color.RED, result.getPixel(12, 50)));
        assertTrue(near(Color.BLUE, result.getPixel(37, 50)));
        assertTrue(near(Color.BLUE, result.getPixel(88, 50)));
    }
}
