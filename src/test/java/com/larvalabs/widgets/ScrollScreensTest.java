package com.larvalabs.widgets;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.larvalabs.flow.DataService;
import com.larvalabs.flow.DatabaseManager;
import com.larvalabs.flow.Host;
import com.larvalabs.flow.R;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.theme.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The two debug screens around PhysicalScrollView. */
@RunWith(RobolectricTestRunner.class)
public class ScrollScreensTest {

    /** The labels of the blocks within the scroller's bounds. */
    private static List<String> onScreen(ViewGroup scroller) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < scroller.getChildCount(); i++) {
            View child = scroller.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE
                    && child.getTranslationY() + child.getHeight() > 0 && child.getTranslationY() < scroller.getHeight()) {
                texts.add(((TextView) child).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void scrollTestScreenScrollsItsBlocks() {
        ScrollTestActivity activity = Robolectric.buildActivity(ScrollTestActivity.class).setup().get();
        Host.settle();
        ViewGroup scroller = (ViewGroup) activity.findViewById(R.id.scroll_view);
        List<String> before = onScreen(scroller);
        assertTrue(before.contains("Item 0"));

        // Drag the list up by 300 px and let go.
        float x = scroller.getWidth() / 2f;
        float y = scroller.getHeight() * 0.8f;
        long t = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, y - i * 30, 0));
        }
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x, y - 300, 0));
        Host.settle();

        List<String> after = onScreen(scroller);
        assertFalse(after.contains("Item 0"));
        after.removeAll(before);
        assertFalse(after.isEmpty());
    }

    @Test
    public void feedOnlyScreenShowsTheUnreadItemsNewestFirst() {
        DatabaseManager.getInstance().addOrUpdateItem(new Item(DataService.DataType.REDDIT, "r1", ThemeUtils.PostType.TEXT,
                "http://example.com/1", null, "ann", "http://example.com/ann", "First post", new Date(1000)));
        DatabaseManager.getInstance().addOrUpdateItem(new Item(DataService.DataType.TWITTER, "t1", ThemeUtils.PostType.TEXT,
                "http://example.com/2", null, "bob", "http://example.com/bob", "Second post", new Date(2000)));
        FeedOnlyActivity activity = Robolectric.buildActivity(FeedOnlyActivity.class).setup().get();
        Host.settle();

        assertEquals(Arrays.asList("Second post", "First post"), Host.texts(activity.findViewById(R.id.scroll_view), R.id.text));
    }
}
