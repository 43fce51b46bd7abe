/*
 * Robolectric tests of the crop screen and its CropView. A shadow on Bitmap records the last
 * bitmap compressed, so the drawing description of the saved crop can be checked. An output-stream
 * supplier on the shadow content resolver sends the result Uri to a real cache file. The first
 * test starts the activity through CropActivity.start, checks the initial placement and the circle
 * shade, drags the picture, crops, and checks the result intent and the written JPEG. The second
 * test draws a view before it has a picture, then sets a picture and circle mode.
 */
package com.larvalabs.widgets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.larvalabs.flow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CropActivityTest.ShadowSavedBitmap.class)
public class CropActivityTest {

    /** Keeps the bitmap compressed last, whose description lists what was drawn into it. */
    @Implements(Bitmap.class)
    public static class ShadowSavedBitmap extends ShadowLegacyBitmap {
        /**
         * Static so the test can read it without holding the shadow. Each compress overwrites it,
         * so after cropping it holds the crop rather than the source PNG compressed at setup.
         */
        static Bitmap saved;

        @Implementation
        protected boolean compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
            // realBitmap is the Bitmap this shadow belongs to. It is recorded before delegating to
            // the normal compression.
            saved = realBitmap;
            return super.compress(format, quality, stream);
        }
    }

    /** Whether the shade path covers the point. */
    private static boolean shaded(Path shade, float x, float y) {
        // Builds a 2 x 2 square around the point and intersects it with the shade. A non-empty
        // intersection means part of the square lies inside the shade.
        Path spot = new Path();
        spot.addRect(x - 1, y - 1, x + 1, y + 1, Path.Direction.CW);
        // The canvas keeps a copy of the path that holds the fill type but not its rule.
        shade.setFillType(shade.getFillType());
        spot.op(shade, Path.Op.INTERSECT);
        RectF bounds = new RectF();
        spot.computeBounds(bounds, true);
        return !bounds.isEmpty();
    }

    private static void assertRect(RectF expected, RectF actual) {
        // Sums the absolute differences of the four edges and allows a total of 1 px, so small
        // rounding in the view's mapping still passes. The message shows both rectangles.
        assertEquals(expected.toString() + " " + actual, 0, Math.abs(expected.left - actual.left)
                + Math.abs(expected.top - actual.top) + Math.abs(expected.right - actual.right)
                + Math.abs(expected.bottom - actual.bottom), 1);
    }

    @Test
    public void pannedCircleCropIsWrittenAtTheGivenSize() throws IOException {
        // A picture twice as wide as high.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "picture.png");
        FileOutputStream out = new FileOutputStream(source);
        // Only the picture's 400 x 200 size matters to the checks, so a blank bitmap is enough.
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        final File crop = new File(dir, "crop.jpg");
        Uri cropUri = Uri.fromFile(crop);
        // After this, an output stream opened on cropUri through the content resolver writes into
        // the crop file, which the test decodes at the end.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(cropUri,
                new Supplier<OutputStream>() {
                    @Override
                    public OutputStream get() {
                        try {
                            return new FileOutputStream(crop);
                        } catch (FileNotFoundException e) {
                            // Wrapped because Supplier.get cannot throw checked exceptions.
                            throw new RuntimeException(e);
                        }
                    }
                });

        // A plain activity acts as the caller, so the intent that CropActivity.start launches for
        // a result can be read from its shadow and used to build the crop activity.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // As the checks below show, the two 100s are the output size and true asks for a circle
        // crop.
        CropActivity.start(caller, Uri.fromFile(source), 100, 100, true, cropUri);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();

        // The picture fills the height of the square crop window in the middle (the window maps to
        // 100 x 100, the picture to 200 x 100 at -50); the shade drawn over it covers the rest, and
        // the window's corners as the window is a circle.
        CropView view = (CropView) activity.findViewById(R.id.crop_view);
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // The picture is drawn from its whole 400 x 200 source rectangle.
        assertTrue(drawn.getDescription().contains("taken from Rect(0, 0 - 400, 200)"));
        // The shade is the last path drawn, and its paint must use the crop_shade colour.
        int last = drawn.getPathPaintHistoryCount() - 1;
        Path shade = drawn.getDrawnPath(last);
        assertEquals(activity.getResources().getColor(R.color.crop_shade), drawn.getDrawnPathPaint(last).getColor());
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        // Half the side of the square window: the smaller view dimension, reduced by the
        // CROP_MARGIN fraction, then halved. For example, a 200 px side with a 0.05 margin gives
        // 95, matching the 190 px window in the second test.
        float half = Math.min(view.getWidth(), view.getHeight()) * (1 - CropView.CROP_MARGIN) / 2;
        // The centre is clear. A point 3 px in from the window's corner lies outside the inscribed
        // circle, and a point 3 px above the window lies outside the window, so both are shaded.
        assertFalse(shaded(shade, cx, cy));
        assertTrue(shaded(shade, cx - half + 3, cy - half + 3));
        assertTrue(shaded(shade, cx, cy - half - 3));
        // In a 100 x 100 output, a 2:1 picture at full height is 200 wide. Centred, its left edge
        // is at (100 - 200) / 2 = -50.
        assertRect(new RectF(-50, 0, 150, 100), view.getDrawRect(100, 100));

        // Drag the picture left by a quarter of the window, then crop.
        float quarter = half / 2;
        long t = SystemClock.uptimeMillis();
        // All events share the down time t, and two moves split the drag so the view sees motion
        // before the finger lifts.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, cx - quarter / 2, cy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, cx - quarter, cy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, cx - quarter, cy, 0));
        RectF region = view.getDrawRect(100, 100);
        // A drag of a quarter of the window in view pixels is 100 / 4 = 25 output pixels, so the
        // left edge goes from -50 to -75 and the right edge from 150 to 125.
        assertRect(new RectF(-75, 0, 125, 100), region);
        // Cropping compresses the output bitmap, which the shadow records in saved.
        activity.cropPressed(null);

        // The crop is the picture drawn at that region into a 100 x 100 JPEG at the given Uri.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(cropUri, shadowOf(activity).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The description must show the picture drawn at the dragged region from its full source
        // rectangle, which proves the crop follows the pan.
        assertTrue(shadowOf(ShadowSavedBitmap.saved).getDescription().contains(" at (" + region.left + "," + region.top
                + ") with height=" + region.height() + " and width=" + region.width() + " taken from Rect(0, 0 - 400, 200)"));
        // Decoding the file proves the JPEG reached the supplier's stream, and its size must equal
        // the requested 100 x 100.
        Bitmap result = BitmapFactory.decodeFile(crop.getPath());
        assertEquals(100, result.getWidth());
        assertEquals(100, result.getHeight());
    }

    @Test
    public void cropViewDrawsBeforeItsPictureAndTakesACircleSetLater() {
        // Built directly with no picture, laid out 200 x 200 and drawn once, so drawing before
        // setImage must not throw.
        CropView view = new CropView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 200);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);

        // The crop window is 190 x 190 at 5, 5: a point by its corner is shaded only for a circle.
        view.setImage(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // Circle mode set after the image must take effect on the next draw.
        view.setCircleCrop(true);
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // (10, 10) is inside the window near its corner but outside the inscribed circle, so it is
        // shaded only in circle mode.
        assertTrue(shaded(drawn.getDrawnPath(drawn.getPathPaintHistoryCount() - 1), 10, 10));
    }
}
