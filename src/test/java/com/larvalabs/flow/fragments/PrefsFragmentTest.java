/*
 * Drives the settings screen through SettingsScreen and checks that each setting reaches the
 * launcher, the app settings or DataService. readSettings takes a snapshot of every setting so
 * tests can compare values before and after. BusyMainThread and RefreshWatcher subscribe to
 * EventBus events, to slow weather requests or to count completed refreshes. IconPackResources,
 * together with CountingDrawable, stands in for an installed icon pack's resources and counts how
 * often its icons are drawn. Several tests rebuild app state by calling the application's onCreate
 * again after changing a setting.
 */
package com.larvalabs.flow.fragments;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.DataService;
import com.larvalabs.flow.DataService.DataType;
import com.larvalabs.flow.DatabaseManager;
import com.larvalabs.flow.FeedsActivity;
import com.larvalabs.flow.FlowApplication;
import com.larvalabs.flow.Host;
import com.larvalabs.flow.QuickLaunchView;
import com.larvalabs.flow.R;
import com.larvalabs.flow.event.AllRefreshJobsCompleteEvent;
import com.larvalabs.flow.event.RequestWeatherUpdateEvent;
import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.theme.DynamicColor;
import com.larvalabs.flow.theme.ThemeUtils.PostType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrefsFragmentTest {

    /**
     * The Robolectric application, shared by every AppSettings and system service used below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** What the app reads from every setting the screen shows. */
    private List<Object> readSettings() {
        // A new AppSettings on each call, so two snapshots can be compared with equals; element
        // order matters, and each DataType adds three values.
        AppSettings s = new AppSettings(context);
        List<Object> values = new ArrayList<Object>(Arrays.asList(s.getCurrentTheme(), s.isCustomWallpaperEnabled(),
                s.isCustomProfileEnabled(), s.isTransparentSystemBarsEnabled(), s.getTempUnits(), s.isLeftHanded(),
                s.showHiddenApps(), s.getIconPackPackageName(), s.getGlobalServiceUpdateFrequencyMillis(),
                s.isUpdateOnOnWifiEnabled(), s.isLinkRequiredInTextPost(DataType.TWITTER),
                s.isSwipeAwayActionEnabled(DataType.FEEDLY), s.getRedditListing(), s.isCrashDetectionEnabled(),
                s.getIntegerDesignPref(context, R.integer.userdesignpref_image_color_tint_alpha_default),
                s.getIntegerDesignPref(context, R.integer.userdesignpref_feed_fade_in_millis_default)));
        for (DataType type : DataType.values()) {
            values.addAll(Arrays.asList(s.isDataTypeEnabled(type), s.getEnabledPostTypes(type), s.isOpenDirectlyInAppEnabled(type)));
        }
        return values;
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void settingsShowEverySectionAndOpeningThemChangesNoSetting() {
        ActivityController<LauncherActivity> launcher = Host.startLauncher();
        // Snapshot taken before settings opens, to show that opening the screen writes nothing.
        List<Object> before = readSettings();

        SettingsScreen settings = SettingsScreen.open(launcher);

        assertEquals(before, readSettings());
        List<String> sections = new ArrayList<String>();
        PreferenceGroup root = settings.fragment.getPreferenceScreen();
        // Collects only the top-level entries of the preference screen, not the preferences nested
        // inside them.
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            sections.add(root.getPreference(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("Main Settings", "Feeds and Services", "Twitter", "Tumblr", "Feedly", "Reddit",
                "Instagram", "Facebook", "News", "Debug"), sections);
        assertEquals("Celsius", settings.pref("prefkey_choosetempunits").getSummary());
        // pref() looks up by key first, then by title with a case-sensitive comparison, so this
        // cannot match the section titled "Feeds and Services".
        settings.tap("Feeds and services");
        assertEquals(FeedsActivity.class.getName(), settings.started().getComponent().getClassName());
        settings.tap("Notification Access");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, settings.started().getAction());
    }

    @Test
    public void transparentSystemBarsLetTheLauncherRunUnderThem() {
        ActivityController<LauncherActivity> launcher = Host.startLauncher();
        SettingsScreen settings = SettingsScreen.open(launcher);

        // close() destroys the settings activity and then restarts and resumes the launcher, so
        // the checks below look at the launcher after it returns to the front.
        settings.tap("prefkey_transparentsystembars");
        settings.close();

        // Masking with both flags and comparing to the mask requires both the status and
        // navigation translucency bits; any other window flags are ignored.
        int translucent = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        assertEquals(translucent, launcher.get().getWindow().getAttributes().flags & translucent);
        assertEquals(View.VISIBLE, launcher.get().findViewById(R.id.v_header_transparent_spacer).getVisibility());
    }

    /** Holds the main thread after each weather request, so the job queued for it runs meanwhile. */
    public static class BusyMainThread {
        /**
         * Sleeps for one second on each weather request, before the test's next step.
         */
        public void onEvent(RequestWeatherUpdateEvent event) throws InterruptedException {
            Thread.sleep(1000);
        }
    }

    /** In a locale that writes decimal commas, which the weather request must not take on. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void temperatureUnitShowsInTheHeader() {
        // A fresh network location, so it is usable as the last known position.
        Location venice = new Location(LocationManager.NETWORK_PROVIDER);
        venice.setLatitude(45.4408);
        venice.setLongitude(12.3155);
        venice.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, venice);
        ActivityController<LauncherActivity> launcher = Host.startLauncher();
        // Passing null creates DataService from the service starts queued while the launcher
        // started, then hands it each start intent.
        SettingsScreen.runDataService(null);
        // Registered after launch, so only the weather requests made from here on are delayed.
        EventBus.getDefault().register(new BusyMainThread());
        SettingsScreen settings = SettingsScreen.open(launcher);
        TextView temperature = (TextView) launcher.get().findViewById(R.id.header_temp);

        settings.choose("prefkey_choosetempunits", "fahrenheit");
        // waitForText settles at most 40 times before it asserts. The two readings agree with each
        // other: 14 °C is 57.2 °F, shown as 57.
        SettingsScreen.waitForText(temperature, "57\u00B0");
        assertEquals("Fahrenheit", settings.pref("prefkey_choosetempunits").getSummary());
        settings.choose("prefkey_choosetempunits", "celsius");
        SettingsScreen.waitForText(temperature, "14\u00B0");
        assertEquals("Celsius", settings.pref("prefkey_choosetempunits").getSummary());
    }

    @Test
    public void leftHandedLayoutMovesTheButtonAndFilterColumnLeft() {
        ActivityController<LauncherActivity> launcher = Host.startLauncher();
        SettingsScreen.open(launcher).tap("prefkey_lefthanded");

        assertTrue(((QuickLaunchView) launcher.get().findViewById(R.id.quick_launch)).isLeftHanded());
        assertEquals(View.GONE, launcher.get().findViewById(R.id.feed_filter_container_right).getVisibility());
    }

    @Test
    public void showHiddenAppsDimsThemInTheGridOrDropsThemAgain() {
        Host.installApp("com.example.mail", "Mail", false);
        // installApp returns the component name, and the app is marked hidden in the database
        // before the launcher reads its app list.
        DatabaseManager.getInstance().setAppHidden(Host.installApp("com.example.secret", "Secret", false), true);
        ActivityController<LauncherActivity> launcher = Host.startLauncher();
        View grid = launcher.get().getAppScrollerFragment().getView();
        assertEquals(Arrays.asList("Launcher", "Mail"), SettingsScreen.shownTexts(grid, R.id.appitem_label));
        SettingsScreen settings = SettingsScreen.open(launcher);

        settings.tap("showHiddenApps");
        assertEquals(Arrays.asList("Launcher", "Mail", "Secret"), SettingsScreen.shownTexts(grid, R.id.appitem_label));
        // A hidden app that is shown anyway is drawn at half opacity.
        assertEquals(0.5f, SettingsScreen.find(grid, "Secret").getAlpha(), 0f);
        settings.tap("showHiddenApps");
        assertEquals(Arrays.asList("Launcher", "Mail"), SettingsScreen.shownTexts(grid, R.id.appitem_label));
    }

    /** A drawable that counts how often it is drawn. */
    public static class CountingDrawable extends ColorDrawable {
        int draws;

        @Override
        public void draw(Canvas canvas) {
            draws++;
            super.draw(canvas);
        }
    }

    /** An installed icon pack's resources: its icon, an appfilter (raw) that covers Mail, and Mail's icon. */
    private static class IconPackResources extends Resources {
        /**
         * Plain local ids: PACK_ICON becomes the pack activity's icon id, and only MAIL_ICON is
         * told apart by getDrawable.
         */
        static final int PACK_ICON = 1, APPFILTER = 2, MAIL_ICON = 3;
        final CountingDrawable packIcon = new CountingDrawable();
        final CountingDrawable mailIcon = new CountingDrawable();

        IconPackResources(Resources base) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        }

        @Override
        public int getIdentifier(String name, String type, String packageName) {
            // Resolves only the raw "appfilter" and the drawable "mail"; any other name gives 0.
            if ("appfilter".equals(name) && "raw".equals(type)) {
                return APPFILTER;
            }
            return "mail".equals(name) && "drawable".equals(type) ? MAIL_ICON : 0;
        }

        @Override
        public InputStream openRawResource(int id) {
            // Ignores the id and returns a fresh stream of one appfilter each time. It maps Mail's
            // component to the drawable "mail", which getIdentifier resolves to MAIL_ICON.
            return new ByteArrayInputStream(("<resources><item component=\"ComponentInfo{com.example.mail/"
                    + "com.example.mail.MainActivity}\" drawable=\"mail\"/></resources>").getBytes());
        }

        @Override
        public Drawable getDrawable(int id) {
            // Any id other than MAIL_ICON, including PACK_ICON, yields packIcon.
            return id == MAIL_ICON ? mailIcon : packIcon;
        }
    }

    @Test
    public void iconPackRedrawsTheIconsItCoversAndDefaultRestoresThem() {
        String mail = Host.installApp("com.example.mail", "Mail", false).flattenToString();
        Host.installApp("com.example.notes", "Notes", false);
        ComponentName pack = Host.installApp("com.example.cubeicons", "Cube Icons", false);
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        // Gives the pack's activity the icon-pick action with the default category, the filter
        // this test gives an icon pack.
        IntentFilter pick = new IntentFilter("org.adw.launcher.icons.ACTION_PICK_ICON");
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(pack, pick);
        ActivityInfo packActivity = packageManager.addActivityIfNotPresent(pack);
        packActivity.icon = IconPackResources.PACK_ICON;
        packageManager.addOrUpdateActivity(packActivity);
        IconPackResources packResources = new IconPackResources(context.getResources());
        // The static resources map is keyed by package name, so the pack's package resolves to
        // packResources.
        ShadowPackageManager.resources.put(pack.getPackageName(), packResources);
        ActivityController<LauncherActivity> launcher = Host.startLauncher();
        SettingsScreen settings = SettingsScreen.open(launcher);

        settings.choose("prefkey_chooseiconpack", "com.example.cubeicons");
        assertEquals("Cube Icons", settings.pref("prefkey_chooseiconpack").getSummary());
        // Exactly one draw of Mail's pack icon: the appfilter covers Mail and not Notes.
        assertEquals(1, packResources.mailIcon.draws);
        // Kept so that after switching back the test can check Mail's bitmap is a different
        // object.
        Object packMail = launcher.get().getAppsList().findByPackage(mail).iconBitmap;

        settings.choose("prefkey_chooseiconpack", "default");
        assertEquals("Default", settings.pref("prefkey_chooseiconpack").getSummary());
        // The count stays at 1, so returning to the default icons does not draw the pack icon
        // again.
        assertEquals(1, packResources.mailIcon.draws);
        assertNotSame(packMail, launcher.get().getAppsList().findByPackage(mail).iconBitmap);
    }

    /** Counts the ends of full refreshes. */
    public static class RefreshWatcher {
        int completed;

        public void onEvent(AllRefreshJobsCompleteEvent event) {
            completed++;
        }
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries the "RunUpdate-allServices"
     * action, or null if none is scheduled.
     */
    private static ShadowAlarmManager.ScheduledAlarm refreshAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("RunUpdate-allServices".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Sets a connected active network of the given type, for example
     * ConnectivityManager.TYPE_WIFI.
     */
    private void connect(int networkType) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void refreshScheduleAndWifiOnlyGovernAutomaticRefreshes() {
        ActivityController<LauncherActivity> launcher = Host.startLauncher();
        DataService service = SettingsScreen.runDataService(null);
        final RefreshWatcher watcher = new RefreshWatcher();
        EventBus.getDefault().register(watcher);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        SettingsScreen settings = SettingsScreen.open(launcher);

        // Read before choosing, so the check below needs a trigger time strictly later than the
        // moment of the choice.
        long chosenAt = SystemClock.elapsedRealtime();
        settings.choose("globalServiceRefreshFreqMillis", "3600000");
        assertEquals("Every hour", settings.pref("globalServiceRefreshFreqMillis").getSummary());
        // 3600000 ms is 60 × 60 × 1000, one hour, matching the "Every hour" summary.
        assertEquals(3600000L, refreshAlarm(alarms).interval);
        assertTrue(refreshAlarm(alarms).triggerAtTime > chosenAt);

        // Turns on Wi-Fi only. On a mobile network the fired alarm and the delivered start intents
        // must finish no refresh.
        settings.tap("prefkey_updateOnlyWifi");
        connect(ConnectivityManager.TYPE_MOBILE);
        alarms.fireAlarm(refreshAlarm(alarms));
        // Reuses the existing service instance instead of building a second one.
        SettingsScreen.runDataService(service);
        assertEquals(0, watcher.completed);
        connect(ConnectivityManager.TYPE_WIFI);
        alarms.fireAlarm(refreshAlarm(alarms));
        SettingsScreen.runDataService(service);
        // Up to 40 settles for the refresh to finish; the assertion that follows requires exactly
        // one.
        SettingsScreen.settleUntil(new SettingsScreen.Condition() {
            public boolean met() {
                return watcher.completed > 0;
            }
        });
        assertEquals(1, watcher.completed);

        // Long.MAX_VALUE is the list value that means pull-to-refresh only, and no refresh alarm
        // may stay scheduled.
        settings.choose("globalServiceRefreshFreqMillis", Long.toString(Long.MAX_VALUE));
        assertEquals("Only on pull to refresh", settings.pref("globalServiceRefreshFreqMillis").getSummary());
        assertNull(refreshAlarm(alarms));
    }

    @Test
    public void perServiceSettingsReachTheLauncherAndTheServices() {
        ActivityController<LauncherActivity> launcher = Host.startLauncher();
        SettingsScreen settings = SettingsScreen.open(launcher);
        AppSettings app = new AppSettings(context);

        settings.tap("serviceEnabled_twitter");
        assertFalse(app.getFeedFilterListing().contains("twitter"));
        View filters = launcher.get().findViewById(R.id.feed_filter_container_right);
        // A disabled service's filter button stays in the column, dimmed to 0.6 opacity.
        assertEquals(0.6f, filters.findViewById(R.id.twitter_filter_button).getAlpha(), 0f);
        MultiSelectListPreference types = (MultiSelectListPreference) settings.pref("servicePostType_instagram");
        settings.tap("servicePostType_instagram");
        // Clicking "photo" in the multi-select dialog toggles only that post type, and pressOk
        // commits it. Text posts stay enabled.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(types.findIndexOfValue("photo"));
        SettingsScreen.pressOk();
        assertFalse(app.isPostTypeEnabled(DataType.INSTAGRAM, PostType.PHOTO));
        assertTrue(app.isPostTypeEnabled(DataType.INSTAGRAM, PostType.TEXT));
        // Each of the next taps flips one checkbox once, and each assertion checks the state after
        // that single tap.
        settings.tap("textPostLinksRequired_twitter");
        assertFalse(app.isLinkRequiredInTextPost(DataType.TWITTER));
        settings.tap("key_servicesecret_feedly_openDirectlyInApp");
        assertTrue(app.isOpenDirectlyInAppEnabled(DataType.FEEDLY));
        settings.tap("swipeAwayActionEnabled_feedly");
        assertFalse(app.isSwipeAwayActionEnabled(DataType.FEEDLY));
        settings.choose("prefkey_choose_reddit_listings", "top");
        assertEquals("Top", settings.pref("prefkey_choose_reddit_listings").getSummary());
        assertEquals("top", app.getRedditListing());
    }

    /**
     * The override preference's key is derived from the default's resource id. The first SeekBar
     * in the dialog takes the value, and OK saves it.
     */
    private static void slideTo(SettingsScreen settings, int defaultValueId, int value) {
        settings.tap(AppSettings.getKeyForDesignPrefOverride(defaultValueId));
        ((SeekBar) SettingsScreen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class, 0)).setProgress(value);
        SettingsScreen.pressOk();
    }

    @Test
    public void designSlidersSetTheImageTintAndTheFadeInTime() {
        SettingsScreen settings = SettingsScreen.open(Host.startLauncher());

        slideTo(settings, R.integer.userdesignpref_image_color_tint_alpha_default, 40);
        slideTo(settings, R.integer.userdesignpref_feed_fade_in_millis_default, 1200);

        ImageView image = new ImageView(context);
        image.setTag("mainImage-primary-imageTint");
        DynamicColor.fromView(image).apply(context, 0xFF3366CC);
        // 40 is 0x28, so the tint keeps 0x3366CC and takes 0x28 as its alpha: 0x283366CC.
        assertEquals(0x283366CC, ((PorterDuffColorFilter) image.getColorFilter()).getColor());
        // Runs the application's onCreate again so the default display image options are rebuilt
        // with the new fade time.
        RuntimeEnvironment.getApplication().onCreate();
        // durationMillis is read by reflection from the displayer and must equal the 1200 chosen
        // on the slider.
        assertEquals(1200, (int) ReflectionHelpers.getField(FlowApplication.getDefaultDisplayImageOptions().getDisplayer(), "durationMillis"));
    }

    /**
     * True if any message logged under the Crashlytics tag begins with "Crash reporting started".
     */
    private static boolean crashReportingStarted() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            if (item.msg.startsWith("Crash reporting started")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void crashReportingFollowsTheSwitchFromTheNextStartAndAboutShowsTheBuild() {
        // The application was already created before the test, so the default setting has logged
        // the start.
        assertTrue(crashReportingStarted());
        SettingsScreen settings = SettingsScreen.open(Host.startLauncher());
        assertEquals("beta21 build 183", settings.pref("About").getSummary());

        settings.tap("crashDetectionEnabled");
        // Clears the log so only the second onCreate's messages are checked.
        ShadowLog.clear();
        RuntimeEnvironment.getApplication().onCreate();

        assertFalse(crashReportingStarted());
    }
}
