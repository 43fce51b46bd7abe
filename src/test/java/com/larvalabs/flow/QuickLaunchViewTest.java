/*
 * Exercises the quick launch ring through touches at view coordinates. Apps are installed and
 * given shortcuts in argument order, the launcher is started, and the ring is opened with a tap on
 * its button. The view advances its state only while drawn and by wall-clock time, so every
 * gesture is followed by frames, which idles the looper, draws and sleeps. Icon positions and the
 * ring's contents are read from private fields by reflection. Results are checked both in the ring
 * and in the shortcut order stored in the database.
 */
package com.larvalabs.flow;

import android.content.ComponentName;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.model.AppShortcut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class QuickLaunchViewTest {

    /** Installs the apps, each with a quick launch shortcut in this order, and starts the launcher. */
    private static QuickLaunchView launcherWithShortcuts(String... labels) throws Exception {
        for (String label : labels) {
            // Each label gives a package of com.example plus the lowercased label, e.g. Notes
            // gives com.example.notes, which the launch and stored-order checks expect.
            String packageName = "com.example." + label.toLowerCase();
            ComponentName app = Host.installApp(packageName, label, false);
            // The shortcut stores the flattened component name, which storedOrder unflattens back
            // to its package; shortcuts are added in argument order.
            DatabaseManager.getInstance().addAppShortcut(new AppShortcut(app.flattenToString()));
        }
        return (QuickLaunchView) Host.startLauncher().get().findViewById(R.id.quick_launch);
    }

    /**
     * The view's frames for a second of looper time: the ring only changes state while it is drawn,
     * timed by the wall clock, so each frame also takes real time.
     */
    private static void frames(QuickLaunchView quickLaunch) {
        final int width = quickLaunch.getWidth();
        final int height = quickLaunch.getHeight();
        // No bitmap behind it (the host's bitmap canvas can't draw at negative offsets), but the
        // view's size, which the "drop to remove" text is laid out in.
        Canvas screen = new Canvas() {
            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }
        };
        // 50 rounds of 20 ms make one second of looper time, and the 10 ms sleeps add about half a
        // second of wall clock for the clock-driven animation.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            quickLaunch.draw(screen);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Where the icon at this ring index (0 is the button) is touched. */
    private static float[] icon(QuickLaunchView quickLaunch, int index) {
        // cellSize, bottomMargin and icons are private fields read by reflection, so renaming them
        // breaks this helper at run time rather than at compile time.
        float cellSize = ReflectionHelpers.getField(quickLaunch, "cellSize");
        float bottomMargin = ReflectionHelpers.getField(quickLaunch, "bottomMargin");
        List<QuickLaunchView.Icon> icons = ReflectionHelpers.getField(quickLaunch, "icons");
        QuickLaunchView.Icon icon = icons.get(index);
        // Icon x and y are offsets from the button centre, which sits half a cell in from the
        // right and half a cell plus the bottom margin up from the bottom. For example, with width
        // 480, cellSize 80 and icon.x -100, the touch lands at x 340.
        return new float[] {quickLaunch.getWidth() - cellSize / 2 + icon.x,
                quickLaunch.getHeight() - cellSize / 2 - bottomMargin + icon.y};
    }

    private static void tap(QuickLaunchView quickLaunch, float[] point) {
        Screen.tap(quickLaunch, point[0], point[1]);
        frames(quickLaunch);
    }

    /** Holds an icon past the long press, drags it to the point and lets go. */
    private static void drag(QuickLaunchView quickLaunch, float[] from, float[] to) {
        // Every event of the gesture shares this down time, so the view sees one continuous
        // gesture.
        long down = SystemClock.uptimeMillis();
        Screen.touch(quickLaunch, MotionEvent.ACTION_DOWN, from[0], from[1], down);
        // Running frames after the down gives the hold time to become a long press before any move
        // is sent.
        frames(quickLaunch);
        // A move to the midpoint before the final one gives the drag an intermediate position
        // instead of a single jump.
        Screen.touch(quickLaunch, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2, down);
        Screen.touch(quickLaunch, MotionEvent.ACTION_MOVE, to[0], to[1], down);
        Screen.touch(quickLaunch, MotionEvent.ACTION_UP, to[0], to[1], down);
        frames(quickLaunch);
        Host.settle();
    }

    private static List<String> storedOrder() {
        List<String> order = new ArrayList<String>();
        for (AppShortcut shortcut : DatabaseManager.getInstance().getAllAppShortcutsOrderByPosition()) {
            // Shortcuts hold a flattened component name; only its package part is kept for the
            // comparison.
            order.add(ComponentName.unflattenFromString(shortcut.getPackageName()).getPackageName());
        }
        return order;
    }

    @Test
    public void tappingARingIconLaunchesItsApp() throws Exception {
        QuickLaunchView quickLaunch = launcherWithShortcuts("Mail", "Notes");
        // The first tap opens the ring; index 2 is then the second app, Notes, because index 0 is
        // the button.
        tap(quickLaunch, Screen.button(quickLaunch));
        tap(quickLaunch, icon(quickLaunch, 2));

        LauncherActivity activity = (LauncherActivity) quickLaunch.getContext();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.MainActivity"),
                Screen.launched(activity).getComponent());
    }

    @Test
    public void withNoShortcutsATapOnTheButtonShowsTheAppPage() throws Exception {
        QuickLaunchView quickLaunch = launcherWithShortcuts();
        tap(quickLaunch, Screen.button(quickLaunch));

        LauncherActivity activity = (LauncherActivity) quickLaunch.getContext();
        // With no shortcuts, the button tap switches the pager to page 1 instead of opening the
        // ring or search.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertFalse(quickLaunch.isSearchActive());
    }

    @Test
    public void draggedIconsReorderAndOnlyOneDroppedOutsideTheDiscIsRemoved() throws Exception {
        QuickLaunchView quickLaunch = launcherWithShortcuts("Mail", "Notes", "Zoo");
        tap(quickLaunch, Screen.button(quickLaunch));

        // Dragging index 1 (Mail) onto index 3 (Zoo's place) moves Mail to the end and shifts
        // Notes and Zoo forward, in the ring and the stored order alike.
        drag(quickLaunch, icon(quickLaunch, 1), icon(quickLaunch, 3));
        assertEquals(Arrays.asList("Notes", "Zoo", "Mail"), Screen.ring(quickLaunch));
        assertEquals(Arrays.asList("com.example.notes", "com.example.zoo", "com.example.mail"), storedOrder());

        // A drop at 20, 20 near the top left corner is outside the disc, so Notes, now at index 1,
        // is removed.
        drag(quickLaunch, icon(quickLaunch, 1), new float[] {20, 20});
        assertEquals(Arrays.asList("Zoo", "Mail"), Screen.ring(quickLaunch));
        float[] zoo = icon(quickLaunch, 1);
        // Dropping Zoo on its own place stays inside the disc and removes nothing, which shows
        // that only a drop outside removes an icon.
        drag(quickLaunch, zoo, zoo);
        assertEquals(Arrays.asList("Zoo", "Mail"), Screen.ring(quickLaunch));
        assertEquals(Arrays.asList("com.example.zoo", "com.example.mail"), storedOrder());
    }
}
