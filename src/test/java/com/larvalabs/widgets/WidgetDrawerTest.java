/*
 * Robolectric tests for the launcher's widget drawer, using a shadow AppWidgetManager with one
 * installed, vertically resizable clock provider and using DatabaseManager as the store of placed
 * widgets. Setup installs that provider, reads the size unit and marks the tutorial as seen before
 * any test starts the launcher through Host. Touches go to the decor view through Screen.press,
 * and Host.settle runs after each touch and each activity result, so that assertions read the
 * views and stored rows afterwards. One test adds, resizes and removes a widget by touch, one
 * restores stored widgets at launch, and one moves a stored widget to a new id.
 */
package com.larvalabs.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.DatabaseManager;
import com.larvalabs.flow.Host;
import com.larvalabs.flow.R;
import com.larvalabs.flow.Screen;
import com.larvalabs.flow.launcher.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widget drawer above the feed: adding, restoring, resizing and removing widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetDrawerTest {

    /**
     * This is the only provider installed in setup; the restore test also stores a different
     * component string that no provider answers to.
     */
    private static final ComponentName CLOCK = new ComponentName("com.example.clock", "com.example.clock.ClockWidget");

    /**
     * The shadow lets the tests install providers and bind ids themselves, standing in for the
     * system widget picker.
     */
    private ShadowAppWidgetManager widgetManager;
    /** widget_size_minimum: drawer heights are whole multiples of it. */
    private int unit;

    @Before
    public void installClockWidget() {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = CLOCK;
        info.label = "Clock";
        info.minHeight = 300;
        info.minResizeHeight = 60;
        info.resizeMode = AppWidgetProviderInfo.RESIZE_VERTICAL;
        widgetManager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        widgetManager.addInstalledProvider(info);
        unit = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.widget_size_minimum);
        // This is set in setup, so every launcher these tests start comes up with the tutorial
        // already marked as seen.
        new AppSettings(RuntimeEnvironment.getApplication()).setHasSeenTutorial(true);
    }

    /** A clock placed in an earlier run: an id of the launcher's widget host, stored with its height. */
    private int placeClock(int size) {
        // The id is allocated and bound through the shadow manager before the row is written, so
        // the launcher finds both a bound provider and a stored row; the row keeps the flattened
        // component and a height in pixels.
        int id = new AppWidgetHost(RuntimeEnvironment.getApplication(), 2049).allocateAppWidgetId();
        widgetManager.bindAppWidgetId(id, CLOCK);
        DatabaseManager.getInstance().addWidget(id, CLOCK.flattenToString());
        DatabaseManager.getInstance().resizeWidget(id, size);
        return id;
    }

    /**
     * Every child of this container is cast to AppWidgetHostView by the tests below.
     */
    private static ViewGroup widgets(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.widgets);
    }

    /** A finger on the middle of the view, through the window, held for holdMillis. */
    private static void press(Activity activity, View view, long holdMillis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The window location plus half the view's size gives its centre in window coordinates,
        // which is what the decor view receives; for example, a 100 by 40 view at (20, 300) is
        // pressed at (70, 320).
        Screen.press(activity.getWindow().getDecorView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, holdMillis);
        // This settles after every press, so the caller's assertions see the state that follows
        // the touch.
        Host.settle();
    }

    /**
     * Only the vertical window position is returned, because the resize steps only need to show
     * that the drawer's and the edit bar's tops stay put.
     */
    private static int windowY(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    /** Over an empty feed, whose placeholder lies where the open drawer's widgets are. */
    @Test
    public void widgetIsAddedResizedAndRemovedByTouches() {
        LauncherActivity activity = Host.startLauncher().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_feed_title_placeholder).getVisibility());
        // A 50 ms press on the profile header comes first, and only then is the drawer searched
        // for a view whose content description is "Add widget".
        press(activity, activity.findViewById(R.id.header_profile), 50);
        ArrayList<View> addButton = new ArrayList<View>();
        activity.findViewById(R.id.drawer).findViewsWithText(addButton, "Add widget", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        press(activity, addButton.get(0), 50);

        // The system picker binds the allocated id to the chosen provider and hands the id back.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
        // A value of -1 would mean the launcher sent no id; the test binds and returns that same
        // id, as the picker would.
        int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        widgetManager.bindAppWidgetId(id, CLOCK);
        // After RESULT_OK with the id, the assertions expect a host view for that id in the drawer
        // and a stored row holding the clock's component.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Host.settle();
        AppWidgetHostView widget = (AppWidgetHostView) widgets(activity).getChildAt(0);
        assertEquals(id, widget.getAppWidgetId());
        assertEquals(8 * unit, widget.getHeight()); // minHeight 300 rounded up to whole units, down to the placeholder
        assertEquals(CLOCK.flattenToString(), DatabaseManager.getInstance().getWidget(id).getComponent());

        // A long press opens the edit bar; the open drawer grows and shrinks downward, under it.
        press(activity, widget, 1000);
        View bar = activity.findViewById(R.id.widget_mod);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Both positions are taken before resizing; after each larger or smaller press they must
        // be unchanged, because the drawer grows and shrinks only at its bottom.
        int drawerY = windowY(activity.findViewById(R.id.drawer));
        int barY = windowY(bar);
        int increment = activity.getResources().getDimensionPixelSize(R.dimen.widget_size_increment);
        // One press adds widget_size_increment to both the view and the stored size; for example,
        // 8 units of 40 with an increment of 40 go from 320 to 360, and the smaller press brings
        // them back to 320.
        press(activity, activity.findViewById(R.id.widget_larger), 50);
        assertEquals(8 * unit + increment, widget.getHeight());
        assertEquals(8 * unit + increment, DatabaseManager.getInstance().getWidget(id).getSize());
        assertEquals(drawerY, windowY(activity.findViewById(R.id.drawer)));
        assertEquals(barY, windowY(bar));
        press(activity, activity.findViewById(R.id.widget_smaller), 50);
        assertEquals(8 * unit, widget.getHeight());
        assertEquals(barY, windowY(bar));
        // The OK button hides the edit bar completely (GONE) and leaves the new size in place.
        press(activity, activity.findViewById(R.id.widget_ok), 50);
        assertEquals(View.GONE, bar.getVisibility());

        // A second long press reopens the edit bar for removal: the view leaves the drawer and the
        // row leaves the store.
        press(activity, widget, 1000);
        press(activity, activity.findViewById(R.id.widget_remove), 50);
        assertEquals(0, widgets(activity).getChildCount());
        assertNull(DatabaseManager.getInstance().getWidget(id));
    }

    @Test
    public void storedWidgetsComeBackAtTheirSizesAndVanishedOnesAreDropped() {
        // The clock is stored at 4 units rather than the 8 a new clock gets, so the restored
        // height shows that the stored size is used.
        int id = placeClock(4 * unit);
        // This id was never allocated and its component matches no installed provider, so the
        // launcher is expected to leave it out and delete its row.
        DatabaseManager.getInstance().addWidget(4711, "com.example.gone/com.example.gone.Widget");
        LauncherActivity activity = Host.startLauncher().get();

        ViewGroup widgets = widgets(activity);
        assertEquals(1, widgets.getChildCount());
        assertEquals(id, ((AppWidgetHostView) widgets.getChildAt(0)).getAppWidgetId());
        assertEquals(4 * unit, widgets.getChildAt(0).getHeight());
        assertNull(DatabaseManager.getInstance().getWidget(4711));
    }

    @Test
    public void aStoredWidgetTakesItsNewIdAlong() {
        // This works on the store alone, without a launcher: the update reports success, the old
        // id finds nothing, and the new id finds the row with the old size.
        int id = placeClock(4 * unit);
        assertTrue(DatabaseManager.getInstance().updateWidgetId(id, id + 1));
        assertNull(DatabaseManager.getInstance().getWidget(id));
        assertEquals(4 * unit, DatabaseManager.getInstance().getWidget(id + 1).getSize());
    }
}
