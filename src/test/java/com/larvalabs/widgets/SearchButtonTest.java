/*
 * Robolectric test that lays a SearchButton out as a 520 by 60 strip, draws it onto a bitmap
 * canvas and, through the shadow canvas's text history, checks that 26 letters were drawn and that
 * the last one, z, ends inside the view.
 */
package com.larvalabs.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchButtonTest {

    @Test
    public void theWholeAlphabetFitsTheStrip() {
        SearchButton button = new SearchButton(RuntimeEnvironment.getApplication());
        button.layout(0, 0, 520, 60);
        Canvas canvas = new Canvas(Bitmap.createBitmap(520, 60, Bitmap.Config.ARGB_8888));
        button.draw(canvas);

        ShadowCanvas drawn = shadowOf(canvas);
        assertEquals(26, drawn.getTextHistoryCount());
        ShadowCanvas.TextHistoryEvent z = drawn.getDrawnTextEvent(25);
        assertEquals("z", z.text);
        // This takes the drawn x plus the letter's measured width as its right edge, which must
        // not pass the laid-out width of 520.
        assertTrue(z.x + z.paint.measureText("z") <= button.getWidth());
    }
}
