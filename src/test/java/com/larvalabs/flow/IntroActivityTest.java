/*
 * Walks the first-run intro from the launcher's first start to Done: welcome, services, theme,
 * then notification access. Afterwards it checks that the launcher no longer starts the intro.
 * RefreshRequests counts refresh-all events on the default EventBus. tap clicks a view found by
 * its label and settles, and shown reads a screen text by its string resource, or null. The
 * launcher is paused and stopped while the intro runs and brought back at the end.
 */
package com.larvalabs.flow;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.larvalabs.flow.event.RefreshAllRequestEvent;
import com.larvalabs.flow.fragments.SettingsScreen;
import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.theme.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /** Counts the full refreshes asked for. */
    public static class RefreshRequests {
        int count;

        /**
         * EventBus delivers events to methods named onEvent by their parameter type, so this name
         * and signature must stay.
         */
        public void onEvent(RefreshAllRequestEvent event) {
            count++;
        }
    }

    private static void tap(ActivityController<IntroActivity> intro, String label) {
        // If no view carries the label, find's null makes the click throw.
        SettingsScreen.find(intro.get().getWindow().getDecorView(), label).performClick();
        Host.settle();
    }

    private static String shown(ActivityController<IntroActivity> intro, int textId) {
        View view = SettingsScreen.find(intro.get().getWindow().getDecorView(), intro.get().getString(textId));
        return view == null ? null : ((TextView) view).getText().toString();
    }

    @Test
    public void firstRunGoesFromWelcomeToTheHomeChooserAndNotAgain() {
        ActivityController<LauncherActivity> launcher = Host.startLauncher();
        // The launcher's first start must launch the intro; this call consumes that intent.
        Intent firstRun = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), firstRun.getComponent().getClassName());
        launcher.pause().stop();
        RefreshRequests refreshes = new RefreshRequests();
        // Registered before the intro is built, so a refresh asked for at any step is counted.
        EventBus.getDefault().register(refreshes);
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, firstRun).setup();
        Host.settle();

        assertEquals(intro.get().getString(R.string.welcome_text), shown(intro, R.string.welcome_text));
        tap(intro, "Get started");
        tap(intro, "Next");
        assertTrue(SettingsScreen.find(intro.get().getWindow().getDecorView(), "Connect Twitter") != null);
        tap(intro, "Continue");
        ThemeChooserActivityTest.pick(intro.get(), "Double Dark");
        assertEquals(ThemeUtils.Theme.THEME_DOUBLE_DARK, new AppSettings(intro.get()).getCurrentTheme());
        assertEquals(intro.get().getString(R.string.welcome_notifications), shown(intro, R.string.welcome_notifications));
        tap(intro, intro.get().getString(R.string.notification_permission));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(intro.get()).getNextStartedActivity().getAction());
        // Listing this package's listener component in the secure setting stands in for the user
        // granting access. The pause/resume that follows lets the screen see it.
        Settings.Secure.putString(intro.get().getContentResolver(), "enabled_notification_listeners",
                intro.get().getPackageName() + "/" + FlowNotificationListenerService.class.getName());
        intro.pause().resume();
        assertEquals(intro.get().getString(R.string.welcome_all_set), shown(intro, R.string.welcome_all_set));
        tap(intro, "Done");

        // Exactly one refresh over the whole flow, asked for by the time Done is handled.
        assertEquals(1, refreshes.count);
        Intent home = shadowOf(intro.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        launcher.restart().start().resume();
        // No intent this time, so the intro is not started again once it has been completed.
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
    }
}
