/*
 * Exercises the home screen's pager, the quick launch button, the feed filter drawer and the
 * first-run tips through synthetic touch events and Robolectric shadows. The touch helpers build
 * MotionEvents that share one down time, dispatch them and then settle queued work. LayerCanvas
 * records the first source-rect bitmap a view draws and that draw's alpha, so the blurred layer's
 * opacity can be checked from outside. Settings, feed items and installed apps are all seeded
 * before the launcher starts, because the checks run against what it loads at start.
 */
package com.larvalabs.flow.launcher;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.DataService;
import com.larvalabs.flow.DatabaseManager;
import com.larvalabs.flow.Host;
import com.larvalabs.flow.HostWallpaperManager;
import com.larvalabs.flow.QuickLaunchView;
import com.larvalabs.flow.R;
import com.larvalabs.flow.fragments.SettingsScreen;
import com.larvalabs.flow.model.AppShortcut;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.pager.ViewPagerBlurParallax;
import com.larvalabs.flow.theme.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The home screen's two pages, the feed filter over them and the first-run coach marks. */
@RunWith(RobolectricTestRunner.class)
public class HomePagesTest {

    /**
     * Every event of one gesture passes the same downTime so the view sees a single stroke. The
     * event goes back to the pool once dispatched.
     */
    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A short tap, or a stroke of dy pixels in 30 ms, starting on the quick launch button. */
    private static void strokeButton(QuickLaunchView button, float dy) {
        // The stroke starts 20 px below the top of the button, on the button itself.
        Point top = button.getTopOfButton();
        float x = top.x;
        float y = top.y + 20;
        long t = SystemClock.uptimeMillis();
        touch(button, t, t, MotionEvent.ACTION_DOWN, x, y);
        // A dy of 0 sends only down and up at the same point, a tap. Otherwise two moves go to 1/6
        // and 1/2 of the way; for dy = -300 that is y - 50 at 10 ms, y - 150 at 20 ms and the up
        // at y - 300 at 30 ms.
        if (dy != 0) {
            touch(button, t, t + 10, MotionEvent.ACTION_MOVE, x, y + dy / 6);
            touch(button, t, t + 20, MotionEvent.ACTION_MOVE, x, y + dy / 2);
        }
        touch(button, t, t + 30, MotionEvent.ACTION_UP, x, y + dy);
        // Settling here means callers check views only after the gesture's effects have run.
        Host.settle();
    }

    /** Keeps the first bitmap drawn into it through a source rect, and the alpha it is drawn with. */
    private static class LayerCanvas extends Canvas {
        /**
         * Stays null until the first drawBitmap call that uses a source and a destination rect;
         * later draws never replace it.
         */
        Bitmap layer;
        int alpha;

        LayerCanvas(View view) {
            // The canvas is backed by a bitmap of the view's size and the view is drawn in the
            // constructor, so layer and alpha are already filled once construction returns.
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            if (layer == null) {
                layer = bitmap;
                // The paint's alpha runs from 0, fully transparent, to 255, opaque.
                alpha = paint.getAlpha();
            }
            super.drawBitmap(bitmap, src, dst, paint);
        }
    }

    @Test
    public void swipingToTheAppsBlursTheWallpaperAndTurnsTheButtonIntoSearch() throws IOException {
        // Black and white stripes 4 px wide: a blur over 25 px turns them into an even grey.
        int[] pixels = new int[640 * 480];
        for (int i = 0; i < pixels.length; i++) {
            // i % 640 is the pixel's column and / 4 numbers its 4 px stripe; even stripes are
            // black. Column 5, for example, is in stripe 1 and is white.
            pixels[i] = (i % 640 / 4) % 2 == 0 ? Color.BLACK : Color.WHITE;
        }
        Bitmap stripes = Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888);
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).setBitmap(stripes);
        // Marking the tutorial as seen keeps the first-run tips out of the way of the swipe.
        new AppSettings(RuntimeEnvironment.getApplication()).setHasSeenTutorial(true);
        LauncherActivity activity = Host.startLauncher().get();
        View pager = activity.findViewById(R.id.pager);
        int w = pager.getWidth();
        int h = pager.getHeight();
        // On the feed the blurred layer is see-through, so the wallpaper itself shows.
        assertEquals(0, new LayerCanvas(pager).alpha);

        long t = SystemClock.uptimeMillis();
        // The finger moves from 90% to 10% of the width in eight 10 ms steps of 10% each, a
        // leftward swipe to the apps page.
        touch(pager, t, t, MotionEvent.ACTION_DOWN, w * 0.9f, h / 2);
        for (int i = 1; i <= 8; i++) {
            touch(pager, t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), h / 2);
        }
        touch(pager, t, t + 100, MotionEvent.ACTION_UP, w * 0.1f, h / 2);
        Host.settle();
        pager.computeScroll(); // the scroll to the page finishes as it is drawn
        LayerCanvas apps = new LayerCanvas(pager);
        assertEquals(255, apps.alpha);
        Bitmap blurred = apps.layer;
        // Samples at a quarter and at half the blurred width, mid-height. Each must be opaque, and
        // its red within 24 of 128, which is about the mean of black (0) and white (255) stripes.
        for (int x : new int[]{blurred.getWidth() / 4, blurred.getWidth() / 2}) {
            int pixel = blurred.getPixel(x, blurred.getHeight() / 2);
            assertEquals(255, Color.alpha(pixel));
            // The pixel's hex value is the failure message.
            assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 128) < 24);
        }

        // A tap on the button while the apps page shows opens app search.
        strokeButton(activity.getQuickLaunchView(), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_search_container).getVisibility());
    }

    /**
     * Stores a text post of the given service and id, dated now.
     */
    private static void post(DataService.DataType type, String id, String text) {
        DatabaseManager.getInstance().addOrUpdateItem(new Item(type, id, ThemeUtils.PostType.TEXT,
                "http://example.com/" + id, null, "ann", "http://example.com/ann", text, new Date()));
    }

    @Test
    public void flingingTheButtonOffersTheConnectedServicesAndFiltersTheFeed() {
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        settings.setServiceToken(DataService.DataType.REDDIT, "token");
        settings.setServiceToken(DataService.DataType.FEEDLY, "token");
        settings.setHasSeenTutorial(true);
        post(DataService.DataType.REDDIT, "r1", "From reddit");
        post(DataService.DataType.FEEDLY, "f1", "From feedly");
        LauncherActivity activity = Host.startLauncher().get();
        View feed = activity.findViewById(R.id.scroll_view);
        // With both services connected, both posts are in the feed.
        assertEquals(2, SettingsScreen.shownTexts(feed, R.id.text).size());

        // An upward stroke of 300 px opens the filter drawer.
        strokeButton(activity.getQuickLaunchView(), -300);
        View filter = activity.findViewById(R.id.feed_filter_container_right);
        assertEquals(View.VISIBLE, filter.getVisibility());
        int[] buttons = {R.id.twitter_filter_button, R.id.tumblr_filter_button, R.id.feedly_filter_button,
                R.id.reddit_filter_button, R.id.instagram_filter_button};
        // Only the connected services, Feedly and Reddit, get a visible button; the order matches
        // the buttons array.
        int[] expected = {View.GONE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(expected[i], filter.findViewById(buttons[i]).getVisibility());
        }

        // Clicking Feedly and then Done closes the drawer and leaves only the Reddit post in the
        // feed.
        filter.findViewById(R.id.feedly_filter_button).performClick();
        filter.findViewById(R.id.done_filter_button).performClick();
        Host.settle();
        assertEquals(View.GONE, filter.getVisibility());
        assertEquals(Arrays.asList("From reddit"), SettingsScreen.shownTexts(feed, R.id.text));
    }

    @Test
    public void theFilterDrawerClosesAfterItsLastServiceIsDisconnected() {
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        settings.setServiceToken(DataService.DataType.REDDIT, "token");
        settings.setHasSeenTutorial(true);
        LauncherActivity activity = Host.startLauncher().get();
        strokeButton(activity.getQuickLaunchView(), -300);
        View filter = activity.findViewById(R.id.feed_filter_container_right);
        assertEquals(View.VISIBLE, filter.getVisibility());

        // The last token is removed while the drawer is open; Done then closes the drawer and the
        // quick launch button shows again.
        settings.removeServiceTokenSecretAndExtras(DataService.DataType.REDDIT);
        filter.findViewById(R.id.done_filter_button).performClick();
        Host.settle();
        assertEquals(View.GONE, filter.getVisibility());
        assertEquals(View.VISIBLE, activity.getQuickLaunchView().getVisibility());
    }

    /** A wallpaper the app may not read: the manager gives no drawable. */
    @Implements(WallpaperManager.class)
    public static class UnreadableWallpaperManager extends HostWallpaperManager {
        /**
         * Answering null for the wallpaper drawable makes the launcher run without a readable
         * wallpaper.
         */
        @Implementation
        @Override
        protected Drawable getDrawable() {
            return null;
        }
    }

    @Test
    @Config(shadows = UnreadableWallpaperManager.class)
    public void withAnUnreadableWallpaperTheHomeScreenStillShowsItsPages() {
        LauncherActivity activity = Host.startLauncher().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        Host.settle();
        ((ViewPagerBlurParallax) pager).invalidateWallpaper();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.getAppScrollerFragment().getView().findViewById(R.id.app_scroller).isShown());
    }

    @Test
    public void coachMarksLeadThroughTheButtonThePagesAndTheDrawerOnce() {
        // The launcher starts with one app shortcut in the quick launch ring.
        ComponentName mail = Host.installApp("com.example.mail", "Mail", false);
        try {
            DatabaseManager.getInstance().addAppShortcut(new AppShortcut(mail.flattenToString()));
        } catch (DatabaseManager.AtMaximumAppShortcutsException e) {
            // The checked exception is turned into an assertion error, so the test fails plainly.
            throw new AssertionError(e);
        }
        ActivityController<LauncherActivity> controller = Host.startLauncher();
        LauncherActivity activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        // The tips' texts are the only TextViews without an id.
        assertEquals("Hey there!", Host.texts(decor, View.NO_ID).get(0));

        // Tapping a tip moves on to the next one.
        activity.findViewById(R.id.quick_launch_tooltip).performClick();
        Host.settle();
        assertEquals("Your favorite apps are now here.", Host.texts(decor, View.NO_ID).get(0));

        activity.onBackPressed(); // closes the ring
        Host.settle();
        assertEquals("Looking for other apps?", Host.texts(decor, View.NO_ID).get(0));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // On the apps page no tip is shown; back on page 0 the drawer tip appears.
        pager.setCurrentItem(1);
        Host.settle();
        assertTrue(Host.texts(decor, View.NO_ID).isEmpty());
        pager.setCurrentItem(0);
        Host.settle();
        assertEquals("Open widgets drawer.", Host.texts(decor, View.NO_ID).get(0));

        activity.findViewById(R.id.app_settings_tooltip).performClick();
        Host.settle();
        assertTrue(Host.texts(decor, View.NO_ID).isEmpty());
        // A translation within 1 px of 0 means the drawer is fully open.
        assertEquals(0, activity.findViewById(R.id.drawer).getTranslationY(), 1);

        // After a full teardown and a fresh start no tip shows, so the tips run once and their
        // progress outlives the activity.
        controller.pause().stop().destroy();
        LauncherActivity again = Host.startLauncher().get();
        assertTrue(Host.texts(again.getWindow().getDecorView(), View.NO_ID).isEmpty());
    }
}
