/*
 * Stands in for the device the app runs on. It provides one replacement HTTP server, shared for
 * the whole JVM and started on first use. reset clears app singletons by reflection and empties
 * the theme colour cache. It then shuts down the image loader and points Constants.SERVER at the
 * server. installApp registers fake launchable apps in the shadow package manager, and
 * startLauncher starts the launcher as Home would. settle lets queued and background work run, and
 * texts reads TextView contents out of a view tree.
 */
package com.larvalabs.flow;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.LruCache;

import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.theme.ThemeUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import stubserver.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/** What the device does for the app under Robolectric: apps to launch, the servers, the start. */
public class Host {

    /**
     * Created by the first server() call and kept for every later test in the JVM; nothing here
     * stops it.
     */
    private static ReplacementServer server;

    /**
     * Nulls the static fields holding the event bus and database manager, so the previous test's
     * instances are no longer reached through them.
     */
    static void reset() {
        try {
            setStatic(EventBus.class, "defaultInstance", null);
            setStatic(DatabaseManager.class, "instance", null);
            // picture colours are cached by item id, and ids start again with each database
            ((LruCache<?, ?>) getStatic(ThemeUtils.class, "themeValueCache")).evictAll();
        } catch (Exception e) {
            // Reflection failures become unchecked, so reset needs no throws clause.
            throw new RuntimeException(e);
        }
        // The loader is destroyed only when initialised, so the next initialisation starts from
        // nothing.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // server() starts the server if needed, so the app's base URL always names a running stub.
        Constants.SERVER = server().url();
    }

    public static ReplacementServer server() {
        if (server == null) {
            try {
                // Serves files under stubs/server/data, a path resolved against the working
                // directory.
                server = ReplacementServer.start(new File("stubs/server/data"), 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return server;
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class. setAccessible lifts
        // private access, and the null receiver works because the fields are static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Installs an app with one launchable activity; system apps can't be uninstalled. */
    public static ComponentName installApp(String packageName, String label, boolean system) {
        // The activity is always packageName + ".MainActivity", the same name
        // NotificationCardsTest's content intents target.
        ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = packageName;
        appInfo.name = label;
        appInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM is what marks the app as not removable; other apps get no flags at all.
        appInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = appInfo;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(pkg);
        // Returns the registered activity info or a new one. It is filled in and then stored again
        // with addOrUpdateActivity.
        ActivityInfo activity = packageManager.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = appInfo;
        activity.exported = true;
        packageManager.addOrUpdateActivity(activity);
        // A MAIN action with the LAUNCHER category is what makes the activity appear in launcher
        // queries.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, filter);
        return component;
    }

    /** Starts the launcher as Home does and lets its background work settle. */
    public static ActivityController<LauncherActivity> startLauncher() {
        // ACTION_MAIN with CATEGORY_HOME is the intent Home delivers. setup() runs create, start
        // and resume before settling.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        settle();
        return controller;
    }

    /** Runs what is due on the main looper and waits for the app's background threads. */
    public static void settle() {
        // Fixed length whether or not work remains: 50 rounds give 1000 ms of looper time and at
        // least 500 ms of real sleep.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends settling early without failing the caller.
                return;
            }
        }
    }

    /** The texts of the TextViews with this id under root, in drawing order. */
    public static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<String>();
        // Only TextViews count; a non-TextView with the same id is skipped, but its children are
        // still searched.
        if (root.getId() == id && root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return texts;
    }

    /** A content provider of another app that only answers queries. */
    public abstract static class QueryOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
