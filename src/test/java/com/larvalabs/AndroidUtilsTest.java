/*
 * Exercises three helpers under Robolectric: circle cropping of bitmaps, word wrapping with a
 * measuring Paint, and image download. The first runs with native graphics so real pixels can be
 * read. The wrapping test fakes a Paint that fits nothing, and the download test compares bytes
 * fetched from the test server with the file on disk.
 */
package com.larvalabs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.larvalabs.flow.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The drawing, text and download helpers. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyCircularBitmapShowsThePicture() {
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Cropping twice checks that a second call still yields the picture: red at the centre,
        // fully transparent at the corner outside the circle.
        for (int i = 0; i < 2; i++) {
            Bitmap circle = AndroidUtils.getCircularBitmap(red, 20);
            assertEquals(Color.RED, circle.getPixel(10, 10));
            assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        }
    }

    @Test
    public void linesNarrowerThanALetterHoldOneLetterEach() {
        // No letter fits; past a few dozen measures the lines have stopped advancing.
        Paint paint = new Paint() {
            int measures;

            @Override
            public int breakText(CharSequence text, int start, int end, boolean measureForwards, float maxWidth, float[] measuredWidth) {
                // Caps measurement at 49 calls, so a wrap that stops advancing fails the test
                // rather than looping forever.
                assertTrue(++measures < 50);
                return 0;
            }
        };
        // With breakText always returning 0, each letter of "ab cd" becomes its own line and the
        // space between words is dropped.
        assertEquals(Arrays.asList("a", "b", "c", "d"), AndroidUtils.breakLine("ab cd", 2, paint));
    }

    /** A picture the replacement server sends in chunks, with no length ahead. */
    @Test
    public void imageWithoutALengthIsReadWhole() throws IOException {
        // The path under /chunked/ makes the server send the file without a length, so loadImage
        // must read to the end of the stream.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/www/images/lamp.gif").toPath()),
                AndroidUtils.loadImage(Host.server().url() + "/chunked/images/lamp.gif"));
    }
}
