/*
 * Sets up process-wide services when the application starts: the analytics tracker, optional crash
 * reporting, theme definitions, the data service, the database, the image loader and the default
 * event bus. When feed updates are enabled and the app is not running in tests, it schedules the
 * weather alarm and one alarm for all services. When the system has no recent location, it asks
 * for one location update, and the arrival of that update posts a weather refresh request. Static
 * helpers expose the tracker and the image display options, which stay null until onCreate has
 * run. The class also holds the last loaded app list and a weak reference to the newest launcher
 * activity, finishing the previous one when a new one registers.
 */
package com.larvalabs.flow;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.graphics.Palette;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.event.RequestWeatherUpdateEvent;
import com.larvalabs.flow.invite.InviteUtil;
import com.larvalabs.flow.launcher.AllAppsList;
import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.theme.ThemeUtils;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;

public class FlowApplication extends Application {

    // Default display options for feed images
    private static DisplayImageOptions defaultDisplayImageOptions;
    // Default display options for profile images
    private static DisplayImageOptions defaultProfileDisplayImageOptions;
    /**
     * Set once in onCreate; the analytics senders read it through getGoogleAnalytics().
     */
    private static Tracker googleAnalytics;

    /**
     * Last loaded list of installed apps.
     */
    AllAppsList lastLoadedAppsList;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Util.log("Bound to notification service.");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };
    
    @Override
    public void onCreate() {

        super.onCreate();

        Util.log("Application onCreate()");

        // The settings read here decide whether crash reporting starts and how long feed images
        // take to fade in.
        AppSettings settings = new AppSettings(this);

        // initialize google tracker
        googleAnalytics = GoogleAnalytics.getInstance(this).newTracker(R.xml.ga_tracker_config);
        googleAnalytics.setAppVersion("beta21b183");

        // Crash reporting starts only when it is enabled in settings. If a primary account email
        // is found, it is used as the identifier, name and email on reports.
        if (settings.isCrashDetectionEnabled()) {
            Util.log("Starting crash reporter.");
            Crashlytics.start(this);
            String primaryUserEmail = InviteUtil.getPrimaryUserEmail(this);
            if (primaryUserEmail != null) {
                Crashlytics.setUserIdentifier(primaryUserEmail);
                Crashlytics.setUserName(primaryUserEmail);
                Crashlytics.setUserEmail(primaryUserEmail);

            }
        }

        // initialize theme definitions
        ThemeUtils.Theme.initThemeDefinitions(this);


        // initialize palette util
        Palette.generateAsync(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cube), new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                Util.log("Palette calculator initialized.");
            }
        });

        // get things started
        ComponentName cn = startService(new Intent(getApplicationContext(), DataService.class));
        // startService returns the started component, and its class name is logged.
        Util.log("Service starting: "+cn.getClassName());

        DatabaseManager.init(this);

        // init UIL
        initDefaultImageLoaders(settings);
        // The image cache lives in a "flowcache" directory under the app's own cache location.
        File cacheDir = StorageUtils.getOwnCacheDirectory(this, "flowcache");
        // initDefaultImageLoaders must already have run, because this configuration reads
        // getDefaultDisplayImageOptions(). The disc cache is capped at 50 * 1024 * 1024 =
        // 52,428,800 bytes, and the thread pool size comes from a resource integer.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(FlowApplication.getDefaultDisplayImageOptions())
                .discCache(new TotalSizeLimitedDiscCache(cacheDir, 50 * 1024 * 1024))
                .threadPoolSize(getResources().getInteger(R.integer.image_loading_thread_pool_size))
                .build();
        // ImageLoader is a singleton; it must be initialized before any image is displayed through
        // it.
        ImageLoader.getInstance().init(config);

        // Installs, as the process default, a bus built to rethrow exceptions from subscribers.
        // Every EventBus.getDefault() caller in the app, including the location listener below,
        // then shares this bus.
        EventBus.builder().throwSubscriberException(true).installDefaultEventBus();

        // Init polling
        AppSettings appSettings = null;
        // Alarms are scheduled only when feed updates are enabled and the app is not running in
        // tests.
        if (Constants.DO_FEED_UPDATES && !Constants.RUNNING_IN_TESTS) {
            appSettings = new AppSettings(this);

            appSettings.scheduleAlarmForWeather(this);

            // A single alarm covers all services, spaced by the global update frequency in
            // milliseconds.
            appSettings.scheduleSingleAlarmForAllServices(this, appSettings.getGlobalServiceUpdateFrequencyMillis());
        }

        // without a recent system location, request a single update and refresh the weather once it arrives
        try {
            // Any failure during the location lookup is caught below and logged, so application
            // startup still finishes.
            if (!AndroidUtils.systemHasRecentLocation(this)) {
                Util.log("System has no recent location, getting single update and running weather update.");
                LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
                if (locationManager != null) {
                    // find the best location provider that is available
                    String bestProvider = null;
                    // The network provider is preferred over GPS. If neither is enabled,
                    // bestProvider stays null and the else branch logs an error.
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        bestProvider = LocationManager.NETWORK_PROVIDER;
                    } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        bestProvider = LocationManager.GPS_PROVIDER;
                    }
                    Util.log("Location provider for weather is " + bestProvider);
                    if (bestProvider != null && locationManager.isProviderEnabled(bestProvider)) {
                        Util.log("Requesting single location update for weather on provider " + bestProvider);
                        // With a null Looper, the update is delivered on the calling thread's
                        // looper, here the main thread. The first fix posts a
                        // RequestWeatherUpdateEvent, and no further updates follow.
                        locationManager.requestSingleUpdate(bestProvider, new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                Util.log("Got new location for weather: " + location);
                                Util.log("Requesting weather update.");
                                EventBus.getDefault().post(new RequestWeatherUpdateEvent());
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {
                                Util.log("Location update status changed for weather: " + provider);
                            }

                            @Override
                            public void onProviderEnabled(String provider) {
                                Util.log("Location provider status changed for weather: " + provider);
                            }

                            @Override
                            public void onProviderDisabled(String provider) {
                                Util.log("Location provider status changed for weather: " + provider);
                            }
                        }, null);
                    } else {
                        Util.error("Network location provider not enabled.");
                    }
                }
            }
        } catch (Exception ex) {
            Util.error("Error getting location for weather.", ex);
        }
    }

    public static Tracker getGoogleAnalytics() {
        return googleAnalytics;
    }

    /**
     * synchronized keeps each setScreenName and send pair together among concurrent screen-view
     * callers, since both act on the one shared tracker. Any failure, including a null tracker
     * before onCreate, is logged and reported rather than thrown.
     */
    public static synchronized void sendAnalyticsScreenView(String screenName) {
        try {
            Tracker t = getGoogleAnalytics();
            // Set screen name.
            t.setScreenName(screenName);
            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception ex) {
            Util.error(ex);
            Crashlytics.logException(ex);
        }
    }

    /**
     * Sends an event hit with a text label; failures are logged and reported, not thrown.
     */
    public static void sendAnalyticsEvent(String category, String action, String label) {
        try {
            Tracker t = getGoogleAnalytics();
            // Build and send an Event.
            t.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .build()
            );
        } catch (Exception ex) {
            Util.error(ex);
            Crashlytics.logException(ex);
        }

    }

    /**
     * Same as the labelled variant, but it attaches a numeric value instead of a label.
     */
    public static void sendAnalyticsEvent(String category, String action, long value) {
        try {
            Tracker t = getGoogleAnalytics();
            // Build and send an Event.
            t.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setValue(value)
                            .build()
            );
        } catch (Exception ex) {
            Util.error(ex);
            Crashlytics.logException(ex);
        }
    }

    /**
     * Returns a new builder on each call, so callers can add options without affecting one
     * another. The defaults are a transparent placeholder while loading, disc and memory caching,
     * and downsampling by powers of two.
     */
    public static DisplayImageOptions.Builder getDefaultDisplayImageOptionsBuilder() {

        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading_transparent)
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);

        return options;

    }

    private void initDefaultImageLoaders(AppSettings settings) {
        // Feed images fade in over a duration read from the user design preferences, with a
        // resource integer as the default.
        defaultDisplayImageOptions = getDefaultDisplayImageOptionsBuilder()
                .displayer(new FadeInBitmapDisplayer(settings.getIntegerDesignPref(this, R.integer.userdesignpref_feed_fade_in_millis_default)))
                .build();
        // Profile images clear the view before loading and show an empty-profile placeholder
        // instead of the transparent one.
        defaultProfileDisplayImageOptions = getDefaultDisplayImageOptionsBuilder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.profileimage_empty)
                .build();
    }

    public static DisplayImageOptions getDefaultDisplayImageOptions() {
        return defaultDisplayImageOptions;
    }

    public static DisplayImageOptions getDefaultProfileDisplayImageOptions() {
        return defaultProfileDisplayImageOptions;
    }

    /**
     * Kept on the Application object, so the list outlives any single activity for as long as the
     * process lives.
     */
    public void setLastLoadedAppsList(AllAppsList lastLoadedAppsList) {
        this.lastLoadedAppsList = lastLoadedAppsList;
    }

    public AllAppsList getLastLoadedAppsList() {
        return lastLoadedAppsList;
    }

    /**
     * Held weakly, so this reference does not keep a finished launcher activity in memory.
     */
    private WeakReference<LauncherActivity> lastActivity = null;

    /**
     * Finishes the previously registered launcher activity if it is still alive, then records the
     * new one. A failure while finishing is reported, and the new activity is recorded regardless.
     */
    public void registerActivity(LauncherActivity launcherActivity) {
        try {
            if (lastActivity != null) {
                LauncherActivity oldActivity = lastActivity.get();
                if (oldActivity != null) {
                    Util.log("LIFECYCLE - Killing old activity off.");
                    oldActivity.finish();
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Util.log("Failed to kill off old activity somehow.");
        }
        lastActivity = new WeakReference<LauncherActivity>(launcherActivity);
    }
}
