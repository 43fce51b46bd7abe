/*
 * Tests how the launcher fills its quick launch ring on its first start. One test installs a fake
 * earlier launcher package whose content provider serves a fixed favourites cursor, starts the
 * launcher, and reads the ring back from the database. The other test installs no earlier launcher
 * and expects a ring of Gmail and Phone. Both compare against the ring() helper, which lists what
 * each stored shortcut's getPackageName returns, ordered by position.
 */
package com.larvalabs.flow.favorites;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.larvalabs.flow.DatabaseManager;
import com.larvalabs.flow.Host;
import com.larvalabs.flow.model.AppShortcut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The first run takes the quick launch ring from the previous launcher's favourites. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Used both for the ProviderInfo installed with the fake package and for
     * Robolectric.setupContentProvider, so the two registrations name the same authority.
     */
    private static final String AUTHORITY = "com.android.launcher2.settings";

    /** The previous launcher's favourites table: Mail and Maps in the dock, Notes on the desktop. */
    public static class OldLauncherProvider extends Host.QueryOnlyProvider {
        /**
         * Builds a launch intent in the "#Intent;...;end" URI form with the component in short
         * form; for "com.example.mail" the component is com.example.mail/.MainActivity, which the
         * ring later shows as com.example.mail/com.example.mail.MainActivity.
         */
        private static String launch(String packageName) {
            return "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;component="
                    + packageName + "/.MainActivity;end";
        }

        /**
         * Ignores the uri, projection, selection, arguments and sort order, and returns the same
         * three rows on every call.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every addRow below must give its values in exactly this column order.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "intent", "title", "iconType", "icon",
                    "iconPackage", "iconResource", "container", "itemType", "appWidgetId", "screen"});
            // Container -101 marks the dock rows (Mail, Maps) and -100 the desktop row (Notes).
            // The screen column puts Mail at 0 and Maps at 1, and the expected ring puts Maps
            // first.
            cursor.addRow(new Object[]{1, launch("com.example.mail"), "Mail", 0, null, null, null, -101, 0, -1, 0});
            cursor.addRow(new Object[]{2, launch("com.example.notes"), "Notes", 0, null, null, null, -100, 0, -1, 0});
            cursor.addRow(new Object[]{3, launch("com.example.maps"), "Maps", 0, null, null, null, -101, 0, -1, 1});
            return cursor;
        }
    }

    /**
     * Rows come from the database sorted by position, so the list order is the ring order the
     * assertions check.
     */
    private static List<String> ring() {
        List<String> keys = new ArrayList<String>();
        for (AppShortcut shortcut : DatabaseManager.getInstance().getAllAppShortcutsOrderByPosition()) {
            keys.add(shortcut.getPackageName());
        }
        return keys;
    }

    @Test
    public void ringStartsWithThePreviousLaunchersFavourites() {
        Host.installApp("com.example.mail", "Mail", false);
        Host.installApp("com.example.maps", "Maps", false);
        Host.installApp("com.example.notes", "Notes", false);
        // Chat is installed but is not among the favourites, and the expected ring leaves it out.
        Host.installApp("com.example.chat", "Chat", false);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        // The provider is guarded by a read permission, as the earlier launcher's settings
        // provider would be.
        provider.readPermission = "com.android.launcher.permission.READ_SETTINGS";
        provider.packageName = "com.android.launcher";
        provider.name = OldLauncherProvider.class.getName();
        PackageInfo oldLauncher = new PackageInfo();
        oldLauncher.packageName = "com.android.launcher";
        oldLauncher.providers = new ProviderInfo[]{provider};
        // Makes the package manager list the fake launcher together with its provider.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(oldLauncher);
        // Binds the authority to OldLauncherProvider, so queries against it return the cursor
        // above.
        Robolectric.setupContentProvider(OldLauncherProvider.class, AUTHORITY);

        Host.startLauncher();
        // The dock from right to left, then the desktop.
        assertEquals(Arrays.asList("com.example.maps/com.example.maps.MainActivity",
                "com.example.mail/com.example.mail.MainActivity",
                "com.example.notes/com.example.notes.MainActivity"), ring());
    }

    @Test
    public void withoutAPreviousLauncherTheRingHoldsMailAndPhone() {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName[] components = {
                new ComponentName("com.google.android.gm", "com.google.android.gm.ConversationListActivityGmail"),
                new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity")};
        String[] labels = {"Gmail", "Phone"};
        for (int i = 0; i < components.length; i++) {
            // Each activity is marked exported and given a MAIN/LAUNCHER filter, so it shows up as
            // a launchable app.
            ActivityInfo activity = packageManager.addActivityIfNotPresent(components[i]);
            activity.nonLocalizedLabel = labels[i];
            activity.exported = true;
            packageManager.addOrUpdateActivity(activity);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packageManager.addIntentFilterForActivity(components[i], filter);
        }
        // Notes is installed but is absent from the expected ring, which holds only the two
        // fallback activities.
        Host.installApp("com.example.notes", "Notes", false);

        Host.startLauncher();
        assertEquals(Arrays.asList("com.google.android.gm/com.google.android.gm.ConversationListActivityGmail",
                "com.android.dialer/com.android.dialer.DialtactsActivity"), ring());
    }
}
