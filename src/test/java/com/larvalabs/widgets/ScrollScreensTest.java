/*
 * Robolectric tests of two debug activities and of the two spring scrollers. The screen tests
 * build an activity, let Host.settle run pending work, then read which labelled blocks are visible
 * or which texts the feed lists. The scroller tests drive each scroller by hand through init,
 * setUpdater and update, with Blocks as both adapter and updater. One checks that SpringScroller
 * accepts removals down to an empty list. The other checks that FixedSpringScroller returns to the
 * top after a tap interrupts its overscroll bounce, sleeping between frames because that scroller
 * reads the wall clock.
 */
package com.larvalabs.widgets;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.larvalabs.flow.DataService;
import com.larvalabs.flow.DatabaseManager;
import com.larvalabs.flow.Host;
import com.larvalabs.flow.Identity;
import com.larvalabs.flow.IdentityList;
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

/** The two debug screens around PhysicalScrollView, and the spring scrollers that move such lists. */
@RunWith(RobolectricTestRunner.class)
public class ScrollScreensTest {

    /** The labels of the blocks within the scroller's bounds. */
    private static List<String> onScreen(ViewGroup scroller) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < scroller.getChildCount(); i++) {
            View child = scroller.getChildAt(i);
            // Blocks are placed by translationY, so a block counts when any part of it overlaps
            // the scroller's height. For example, in a 1000 px scroller, a 300 px block at -299
            // still counts, and one at 1000 does not.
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
        // Item 0 starts in view. After the drag it must be gone, and at least one new label must
        // appear.
        assertTrue(before.contains("Item 0"));

        // Drag the list up by 300 px and let go.
        float x = scroller.getWidth() / 2f;
        float y = scroller.getHeight() * 0.8f;
        long t = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 30 px, 30 ms apart, carry the finger up 300 px at a steady 1 px per ms,
        // which also gives the release a velocity.
        for (int i = 1; i <= 10; i++) {
            scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, y - i * 30, 0));
        }
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x, y - 300, 0));
        Host.settle();

        List<String> after = onScreen(scroller);
        assertFalse(after.contains("Item 0"));
        // Removing the labels seen before leaves only newly shown ones, and there must be at least
        // one.
        after.removeAll(before);
        assertFalse(after.isEmpty());
    }

    @Test
    public void feedOnlyScreenShowsTheUnreadItemsNewestFirst() {
        // Dates of 1000 and 2000 ms make the second item the newer one, so it must be listed
        // first.
        DatabaseManager.getInstance().addOrUpdateItem(new Item(DataService.DataType.REDDIT, "r1", ThemeUtils.PostType.TEXT,
                "http://example.com/1", null, "ann", "http://example.com/ann", "First post", new Date(1000)));
        DatabaseManager.getInstance().addOrUpdateItem(new Item(DataService.DataType.TWITTER, "t1", ThemeUtils.PostType.TEXT,
                "http://example.com/2", null, "bob", "http://example.com/bob", "Second post", new Date(2000)));
        FeedOnlyActivity activity = Robolectric.buildActivity(FeedOnlyActivity.class).setup().get();
        Host.settle();

        // Only the two items stored above are expected, newest first.
        assertEquals(Arrays.asList("Second post", "First post"), Host.texts(activity.findViewById(R.id.scroll_view), R.id.text));
    }

    /** Blocks 300 px high; counts the overscroll stops it is told of. */
    private static class Blocks implements BodyAdapter, SpringScroller.Updater, FixedSpringScroller.Updater {
        /**
         * Incremented by overScrollStopped. The bounce test resets it before the tap, so only
         * stops after the tap count.
         */
        int overScrollStops;
        /**
         * Every item is 300 px and none is a header. The other callbacks ignore their arguments.
         */
        public int getItemSize(String identityKey) { return 300; }
        public boolean isHeader(String identityKey) { return false; }
        public void releaseItem(String identityKey) { }
        public void setPosition(String key, int index, int column, float pos, boolean drawerOpen, boolean drawerMoving) { }
        public void setPosition(int pos, float ypos) { }
        public void scrolledTo(float pos) { }
        public void overScrolled(SpringScroller.OverScrollState overScrollState, float percent, boolean isDragging) { }
        public void overScrolled(FixedSpringScroller.OverScrollState overScrollMode, float overScrollRatio) { }
        public void overScrollStopped() { overScrollStops++; }
        public void movementStopped() { }
        public void flingThresholdCrossed(boolean movingFast) { }
    }

    /**
     * Keeps the given order, and with no arguments yields an empty list, which the removal test
     * passes last.
     */
    private static IdentityList keys(String... keys) {
        IdentityList list = new IdentityList();
        for (String key : keys) {
            list.add(new Identity(key, 0));
        }
        return list;
    }

    @Test
    public void springScrollerTakesRemovalsUpToAnEmptyList() {
        SpringScroller scroller = new SpringScroller(0, 10, 10, 1);
        Blocks blocks = new Blocks();
        scroller.init(1000, 1, blocks, keys("a", "b", "c"), 50);
        scroller.setUpdater(blocks);
        // One update sets the initial positions before the list changes.
        scroller.update();
        // The first block, the one the scroll holds on to, goes; then all of them.
        scroller.change(keys("b", "c"));
        scroller.update();
        scroller.change(keys());
        // There is no assertion: the test passes if change and update accept first losing the held
        // block and then every block without throwing.
        scroller.update();
    }

    /** The fixed scroller steps by the wall clock: 20 ms a frame. */
    private static void frames(FixedSpringScroller scroller, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // The scroller measures real elapsed time, so sleeping is what advances it. The 125
            // frames below give at least 2.5 s.
            Thread.sleep(20);
            scroller.update();
        }
    }

    @Test
    public void fixedSpringScrollerBouncesBackAfterATapDuringTheBounce() throws InterruptedException {
        FixedSpringScroller scroller = new FixedSpringScroller(3, 0, 0);
        Blocks blocks = new Blocks();
        scroller.init(1000, 400, 400, 400);
        scroller.setUpdater(blocks);
        scroller.update();
        // Pulled 200 px down past the top and let go; the list springs back...
        scroller.startScroll(500);
        scroller.scrollTo(700);
        scroller.fling(0);
        // One frame starts the bounce, so the next touch lands while it is running.
        frames(scroller, 1);
        // ...and a tap that does not move still lets it come back to the top.
        blocks.overScrollStops = 0;
        // startScroll followed at once by fling(0) is a touch with no movement and no velocity.
        scroller.startScroll(600);
        scroller.fling(0);
        frames(scroller, 125);
        // The position must be within 2 px of the top, and at least one overscroll stop must have
        // been reported after the tap.
        assertEquals(0, scroller.getScrollPosition(), 2);
        assertTrue(blocks.overScrollStops > 0);
    }
}
