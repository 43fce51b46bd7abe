/*
 * Drives LauncherActivity under Robolectric: apps are installed and removed through the shadow
 * package manager together with package broadcasts, home presses arrive as new intents, and long
 * presses on grid cells open the app dialog. Small helpers read the app grid, the quick launch
 * view and the pager's current page from the activity's views. Screen and Host do the presses,
 * list labels and settle queued work. Each test installs apps and seeds the database before
 * starting the launcher, then checks what it loaded.
 */
package com.larvalabs.flow.launcher;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.larvalabs.flow.DataService;
import com.larvalabs.flow.DatabaseManager;
import com.larvalabs.flow.Host;
import com.larvalabs.flow.QuickLaunchView;
import com.larvalabs.flow.R;
import com.larvalabs.flow.Screen;
import com.larvalabs.flow.model.AppShortcut;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.theme.ThemeUtils;
import com.larvalabs.widgets.PhysicalScrollView;
import com.nispok.snackbar.SnackbarManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * The intent a home press delivers; it starts the launcher and is sent again through
     * newIntent.
     */
    private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    private static PhysicalScrollView appGrid(LauncherActivity activity) {
        return (PhysicalScrollView) activity.getAppScrollerFragment().getView().findViewById(R.id.app_scroller);
    }

    private static QuickLaunchView quickLaunch(LauncherActivity activity) {
        return (QuickLaunchView) activity.findViewById(R.id.quick_launch);
    }

    private static int page(LauncherActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
    }

    /** Holds an app in the grid until its options dialog opens. */
    private static AlertDialog appDialog(LauncherActivity activity, String label) {
        // A 700 ms hold opens the options dialog, where the 50 ms presses in the tests below
        // launch the app.
        Screen.pressCell(appGrid(activity), label, 700);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The text of the snackbar shown once the one before it has gone. */
    private static String snackbar() {
        // Running the main looper one second ahead lets the pending dismiss and show happen before
        // the current snackbar is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return SnackbarManager.getCurrentSnackbar().getText().toString();
    }

    @Test
    public void homeShowsTheFeedWhileTheButtonSpinsUntilTheAppsAreLoaded() {
        Host.installApp("com.example.mail", "Mail", false);
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class, HOME).create();
        QuickLaunchView quickLaunch = quickLaunch(controller.get());
        assertTrue(quickLaunch.isLoading());

        // The rest of the lifecycle, followed by settling, finishes loading and stops the spinner.
        controller.start().postCreate(null).resume().visible();
        Host.settle();
        LauncherActivity activity = controller.get();
        assertEquals(0, page(activity));
        assertTrue(activity.getImageScrollerFragment().getView().findViewById(R.id.date_container).isShown());
        assertFalse(quickLaunch.isLoading());
    }

    @Test
    public void homeWhileOnTopScrollsTheFeedUpClosesTheDrawerAndShowsPageZero() {
        // Twelve long text posts, a minute apart, make the feed tall enough to scroll.
        for (int i = 0; i < 12; i++) {
            DatabaseManager.getInstance().addOrUpdateItem(new Item(DataService.DataType.TWITTER, "post" + i,
                    ThemeUtils.PostType.TEXT, "http://example.com/" + i, null, "Ann", null,
                    "Post " + i + ", long enough to take a few lines of the feed", new Date(i * 60000L)));
        }
        ActivityController<LauncherActivity> controller = Host.startLauncher();
        LauncherActivity activity = controller.get();
        View feedPage = activity.getImageScrollerFragment().getView();
        PhysicalScrollView feed = (PhysicalScrollView) feedPage.findViewById(R.id.scroll_view);
        View drawer = feedPage.findViewById(R.id.drawer);
        long down = SystemClock.uptimeMillis();
        long time = down;
        feed.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, 160, 400, 0));
        // The finger drags up from y = 400 to y = 40 in 20 px steps every 16 ms, which moves the
        // feed away from its top.
        for (int y = 380; y >= 40; y -= 20) {
            time += 16;
            feed.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, 160, y, 0));
        }
        feed.dispatchTouchEvent(MotionEvent.obtain(down, time + 16, MotionEvent.ACTION_UP, 160, 40, 0));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        Host.settle();
        assertFalse(feed.isAtTop());

        // A home press while the launcher is in front goes back to page 0 and scrolls the feed to
        // its top.
        controller.newIntent(HOME);
        Host.settle();
        assertEquals(0, page(activity));
        assertTrue(feed.isAtTop());

        // The profile header opens the drawer, a translation above -1. After the second home press
        // it sits at least its own height above, that is closed.
        feedPage.findViewById(R.id.header_profile).performClick();
        Host.settle();
        assertTrue(drawer.getTranslationY() > -1);
        controller.newIntent(HOME);
        Host.settle();
        assertTrue(drawer.getTranslationY() < 1 - drawer.getHeight());
    }

    @Test
    public void installedAppsReachTheAppGridInOrder() {
        Host.installApp("com.example.notes", "Notes", false);
        Host.installApp("com.example.mail", "Mail", false);
        ComponentName secret = Host.installApp("com.example.secret", "Secret", false);
        DatabaseManager.getInstance().setAppHidden(secret, true);
        LauncherActivity activity = Host.startLauncher().get();

        // The launcher itself is listed, the hidden Secret is not, and labels come out in
        // alphabetical rather than install order.
        assertEquals(Arrays.asList("Launcher", "Mail", "Notes"),
                Host.texts(activity.getAppScrollerFragment().getView(), R.id.appitem_label));
    }

    @Test
    public void installedAndRemovedAppsComeAndGoInTheGridAndTheRing() throws Exception {
        Host.installApp("com.example.mail", "Mail", false);
        ComponentName notes = Host.installApp("com.example.notes", "Notes", false);
        DatabaseManager.getInstance().addAppShortcut(new AppShortcut(notes.flattenToString()));
        LauncherActivity activity = Host.startLauncher().get();
        assertEquals(Arrays.asList("Notes"), Screen.ring(quickLaunch(activity)));

        Host.installApp("com.example.zoo", "Zoo", false);
        // The launcher learns of the new package from this broadcast, sent by hand here.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.zoo")));
        Host.settle();
        assertEquals(Arrays.asList("Launcher", "Mail", "Notes", "Zoo"), Screen.labels(appGrid(activity)));

        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // Both the activity and the package are removed before the broadcast, so a reload no
        // longer finds Notes. The ring loses its shortcut as well.
        packageManager.removeActivity(notes);
        packageManager.removePackage("com.example.notes");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        Host.settle();
        assertEquals(Arrays.asList("Launcher", "Mail", "Zoo"), Screen.labels(appGrid(activity)));
        assertEquals(Collections.emptyList(), Screen.ring(quickLaunch(activity)));
    }

    @Test
    public void aPackageChangeLeavesTheRingBeingDrawnToTheMainThread() throws Exception {
        ComponentName notes = Host.installApp("com.example.notes", "Notes", false);
        DatabaseManager.getInstance().addAppShortcut(new AppShortcut(notes.flattenToString()));
        LauncherActivity activity = Host.startLauncher().get();
        // The launcher's background handler is fetched so its looper can be run by hand, fixing
        // when loading happens relative to the ring being iterated.
        Handler loader = ReflectionHelpers.getField(activity, "backgroundHandler");
        shadowOf(loader.getLooper()).idle();
        Host.settle();
        List<QuickLaunchView.Icon> ring = ReflectionHelpers.getField(quickLaunch(activity), "quickLaunchIcons");
        Iterator<QuickLaunchView.Icon> frame = ring.iterator(); // a frame drawing the ring
        // The iterator is advanced once; the second next() below fails the test if the reload
        // changed this list in place and its iterator is fail-fast.
        frame.next();

        Host.installApp("com.example.zoo", "Zoo", false);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.zoo")));
        // The main looper first takes the broadcast, then the background looper does the reload
        // while the frame is still mid-iteration.
        ShadowLooper.idleMainLooper();
        shadowOf(loader.getLooper()).idle();
        frame.next();
        Host.settle();
        // Mail is not installed in this test, so the grid holds only Launcher, Notes and Zoo.
        assertEquals(Arrays.asList("Launcher", "Notes", "Zoo"), Screen.labels(appGrid(activity)));
        assertEquals(Arrays.asList("Notes"), Screen.ring(quickLaunch(activity)));
    }

    @Test
    public void tappingAGridCellLaunchesThatApp() {
        ComponentName mail = Host.installApp("com.example.mail", "Mail", false);
        Host.installApp("com.example.notes", "Notes", false);
        LauncherActivity activity = Host.startLauncher().get();

        Screen.pressCell(appGrid(activity), "Mail", 50);
        Intent launched = Screen.launched(activity);
        assertEquals(mail, launched.getComponent());
        // The mask checks that FLAG_ACTIVITY_NEW_TASK is set without asking that no other flag be.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void searchListsTheBestMatchFirstIgnoringCaseAndLaunchesATappedResult() {
        Host.installApp("com.example.calendar", "Calendar", false);
        Host.installApp("com.example.camera", "Camera", false);
        ComponentName mail = Host.installApp("com.example.mail", "Mail", false);
        LauncherActivity activity = Host.startLauncher().get();
        View search = activity.findViewById(R.id.app_search_container);
        PhysicalScrollView results = (PhysicalScrollView) search.findViewById(R.id.app_scroller);
        EditText field = (EditText) activity.findViewById(R.id.search_view);
        // Holding the button's centre for 700 ms opens app search.
        float[] button = Screen.button(quickLaunch(activity));
        Screen.press(quickLaunch(activity), button[0], button[1], 700);
        assertTrue(search.isShown());

        field.setText("MAIL");
        Host.settle();
        // The upper-case query still matches, and the best match is listed first.
        assertEquals("Mail", Screen.labels(results).get(0));
        Spanned label = (Spanned) ((TextView) Screen.cell(results, "Mail").findViewById(R.id.appitem_label)).getText();
        // Exactly one colour span covers the first four characters of the label, highlighting the
        // matched text.
        assertEquals(1, label.getSpans(0, 4, ForegroundColorSpan.class).length);
        field.setText("");
        Host.settle();
        // An empty query lists nothing rather than every app.
        assertEquals(Collections.emptyList(), Screen.labels(results));

        field.setText("ma");
        Host.settle();
        Screen.pressCell(results, "Mail", 50);
        assertEquals(mail, Screen.launched(activity).getComponent());
        // Launching from a result closes search and goes back to page 0.
        assertFalse(search.isShown());
        assertEquals(0, page(activity));
    }

    @Test
    public void theLastSearchResultStillLaunchesAfterAnotherAppIsRemoved() {
        ComponentName calendar = Host.installApp("com.example.calendar", "Calendar", false);
        Host.installApp("com.example.mail", "Mail", false);
        ComponentName zoo = Host.installApp("com.example.zoo", "Zoo", false);
        LauncherActivity activity = Host.startLauncher().get();
        PhysicalScrollView results = (PhysicalScrollView) activity.findViewById(R.id.app_search_container)
                .findViewById(R.id.app_scroller);
        float[] button = Screen.button(quickLaunch(activity));
        Screen.press(quickLaunch(activity), button[0], button[1], 700);
        ((EditText) activity.findViewById(R.id.search_view)).setText("cal");
        Host.settle();
        // All four apps are listed with Calendar first. Removing it shifts the rest, and pressing
        // Zoo must still launch Zoo.
        assertEquals(Arrays.asList("Calendar", "Mail", "Launcher", "Zoo"), Screen.labels(results));

        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.removeActivity(calendar);
        packageManager.removePackage("com.example.calendar");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.calendar")));
        Host.settle();
        Screen.pressCell(results, "Zoo", 50);
        assertEquals(zoo, Screen.launched(activity).getComponent());
    }

    @Test
    public void theAppDialogAddsAndRemovesAQuickLaunchShortcut() {
        Host.installApp("com.example.mail", "Mail", false);
        LauncherActivity activity = Host.startLauncher().get();
        AlertDialog dialog = appDialog(activity, "Mail");

        // Item 1 adds the shortcut the first time and removes it the second time; each change is
        // confirmed in a snackbar.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(activity.getString(R.string.launcher_shortcut_added), snackbar());
        assertEquals(Arrays.asList("Mail"), Screen.ring(quickLaunch(activity)));
        shadowOf(dialog).clickOnItem(1);
        assertEquals(activity.getString(R.string.launcher_shortcut_removed), snackbar());
        assertEquals(Collections.emptyList(), Screen.ring(quickLaunch(activity)));
    }

    @Test
    public void hidingAnAppTakesItOffTheGridAndRevealingBringsItBack() {
        Host.installApp("com.example.mail", "Mail", false);
        Host.installApp("com.example.notes", "Notes", false);
        LauncherActivity activity = Host.startLauncher().get();
        AlertDialog dialog = appDialog(activity, "Notes");

        // Item 0 hides the app and, used again, reveals it.
        shadowOf(dialog).clickOnItem(0);
        Host.settle();
        assertEquals(activity.getString(R.string.launcher_hide_app), snackbar());
        assertEquals(Arrays.asList("Launcher", "Mail"), Screen.labels(appGrid(activity)));
        shadowOf(dialog).clickOnItem(0);
        Host.settle();
        assertEquals(Arrays.asList("Launcher", "Mail", "Notes"), Screen.labels(appGrid(activity)));
    }

    private static void neutralButton(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling runs the work the click posted before the test looks for a launched intent or a
        // toast.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void uninstallAsksTheSystemForADownloadedAppAndRefusesASystemApp() {
        Host.installApp("com.example.notes", "Notes", false);
        Host.installApp("com.example.camera", "Camera", true);
        LauncherActivity activity = Host.startLauncher().get();

        neutralButton(appDialog(activity, "Notes"));
        Intent delete = Screen.launched(activity);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // The scheme-specific part of the package URI is the package name.
        assertEquals("com.example.notes", delete.getData().getSchemeSpecificPart());
        neutralButton(appDialog(activity, "Camera"));
        // Camera is installed as a system app, so a toast refuses it and no intent is started.
        assertEquals("Can't uninstall system app.", ShadowToast.getTextOfLatestToast());
        assertNull(Screen.launched(activity));
    }
}
