/*
 * Receives system notification callbacks and forwards each posted or removed notification to the
 * event bus as a wrapper that carries the app's label. getFlowWrappedActiveNotifications builds a
 * filtered, newest-first list of the current notifications, and removeNotification cancels one
 * through the system. The running instance is kept in a static field from onCreate until
 * onDestroy, so other code reaches it through getInstance(), which returns null while the service
 * is not running.
 */
package com.larvalabs.flow;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.event.GetActiveNotificationsEvent;
import com.larvalabs.flow.event.NotificationAddedEvent;
import com.larvalabs.flow.event.NotificationRemovedEvent;

import de.greenrobot.event.EventBus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class FlowNotificationListenerService extends NotificationListenerService {

    private static FlowNotificationListenerService instance;

    public static FlowNotificationListenerService getInstance() {
        return instance;
    }

    // PRIORITY_HIGH = 1, PRIORITY_MAX = 2, PRIORITY_LOW = -1, PRIORITY_DEFAULT = 0, PRIORITY_MIN = -2
    private static class NotificationPriorityComparator implements Comparator<FlowNotificationWrapper> {

        @Override
        public int compare(FlowNotificationWrapper one, FlowNotificationWrapper two) {
            // Higher stablePriority comes first: for 2 and 0, Integer.compare gives 1, negated to
            // -1, so 2 sorts ahead. Equal priorities fall back to ascending package name.
            int c = Integer.compare(one.stablePriority, two.stablePriority);
            if (c == 0) {
                c = one.packageName.compareTo(two.packageName);
                return c;
            } else {
                return -c;
            }
        }
    }

    // newest first, ties broken by package name
    private static class NotificationTimeComparator implements Comparator<FlowNotificationWrapper> {

        @Override
        public int compare(FlowNotificationWrapper one, FlowNotificationWrapper two) {
            // Negating the comparison puts newer posts first: postTime 200 against 100 compares to
            // 1, negated to -1, so 200 sorts first. Equal times are ordered by ascending package
            // name.
            int c = -Long.compare(one.postTime, two.postTime);
            if (c == 0) {
                c = one.packageName.compareTo(two.packageName);
            }
            return c;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        EventBus.getDefault().register(this);
        Util.log("NotificationListener started.");
    }

    public void onEventMainThread(GetActiveNotificationsEvent ev) {
        getActiveNotifications();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Util.log("NotificationListener onBind");
        return super.onBind(intent);
    }

    // Single entry point to get the current list of active notifications
    public List<FlowNotificationWrapper> getFlowWrappedActiveNotifications() {
        // The list is returned even when an error cuts the scan short, so callers get whatever was
        // added before it. A null array from the system throws on length, which yields an empty
        // list.
        ArrayList<FlowNotificationWrapper> list = new ArrayList<FlowNotificationWrapper>();
        try {
            StatusBarNotification[] notificationsArr = getActiveNotifications();
            Util.log("Notifications: " + notificationsArr.length + " active notifications from system.");
            HashSet<Integer> uidsSet = new HashSet<>();
            for (StatusBarNotification statusBarNotification : notificationsArr) {
                // Keeps only notifications above PRIORITY_MIN that are not ongoing.
                if (statusBarNotification.getNotification().priority > Notification.PRIORITY_MIN
                        && !statusBarNotification.isOngoing()) {
                    // On API 21+, keep only one notification per uid.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Only the first notification seen for each uid, in the system's array
                        // order, is kept; later ones from the same uid are skipped.
                        int uid = AndroidUtils.getUid(statusBarNotification);
                        if (uidsSet.contains(uid)) {
                            continue;
                        } else {
                            uidsSet.add(uid);
                        }
                    }
                    // A failure to wrap one notification, including running out of memory, is
                    // logged and skips only that entry.
                    try {
                        FlowNotificationWrapper newNotification =
                                new FlowNotificationWrapper(this, statusBarNotification, getAppName(statusBarNotification));
                        if (statusBarNotification.isOngoing()) {
                            Util.log("*** ongoing: " + newNotification.toString());
                        }
                        list.add(newNotification);
                    } catch (Exception ex) {
                        Util.error("Error adding single notification.", ex);
                    } catch (OutOfMemoryError err) {
                        Util.error("Out of memory creating notification wrapper.", err);
                    }
                }
            }
            // Sorted newest first, with ties broken by package name, before the resulting order is
            // logged.
            Collections.sort(list, new NotificationTimeComparator());
            Util.log("Sorted:");
            for (FlowNotificationWrapper n : list) {
                Util.log(n.packageName+": "+n.notification.priority);
            }
        } catch (Exception ex) {
            Util.error("Something went wrong listing active notifications.", ex);
        } catch (OutOfMemoryError err) {
            Util.error("Out of memory when getting active notifications.", err);
        }

        return list;
    }

    /**
     * Logs the content intent's action, component and every extra. This requires a non-null
     * contentIntent and extras, and a non-null value for each extra.
     */
    private void outputNotification(Notification n) {
        Util.log("notification: " + n.contentIntent.describeContents());

        Intent intent = getIntent(n.contentIntent);
        Util.log("notification action: " + intent.getAction());
        Util.log("notification comp: " + intent.getComponent());
        Bundle bundle = intent.getExtras();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            Util.log(String.format("notification extra: %s %s (%s)", key, value.toString(), value.getClass().getName()));
        }
    }

    /**
     * Calls PendingIntent's declared getIntent method through reflection. A missing method, an
     * access failure or an exception thrown inside it surfaces as an IllegalStateException that
     * wraps the cause.
     */
    public Intent getIntent(PendingIntent pendingIntent) throws IllegalStateException {
        try {
            Method getIntent = PendingIntent.class.getDeclaredMethod("getIntent");
            return (Intent) getIntent.invoke(pendingIntent);
        } catch (NoSuchMethodException ex) {
            throw new IllegalStateException(ex);
        } catch (InvocationTargetException ex) {
            throw new IllegalStateException(ex);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private String getNotificationUniqueId(StatusBarNotification statusBarNotification) {
        // Joins package name and id with no separator, so package "pkg" with id 7 gives "pkg7".
        return statusBarNotification.getPackageName() + statusBarNotification.getId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Util.log("NotificationListener destroy.");
        // Cleared before unregistering, so getInstance() stops returning a destroyed service.
        instance = null;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Util.log("**********  onNotificationPosted");
        Util.log("ID :" + sbn.getId() + " t: " + sbn.getNotification().tickerText + " p: " + sbn.getPackageName());
        // Every posted notification is wrapped and posted as a NotificationAddedEvent, without the
        // priority, ongoing or uid filtering used when listing.
        FlowNotificationWrapper newNotification =
                new FlowNotificationWrapper(this, sbn, getAppName(sbn));
        EventBus.getDefault().post(new NotificationAddedEvent(newNotification));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Util.log("********** onNOtificationRemoved");
        Util.log("ID :" + sbn.getId() + "t" + sbn.getNotification().tickerText + "t" + sbn.getPackageName());
        // The removed notification is wrapped the same way as an added one and posted as a
        // NotificationRemovedEvent.
        EventBus.getDefault().post(new NotificationRemovedEvent(new FlowNotificationWrapper(this, sbn, getAppName(sbn))));
    }

    // Clear from status bar and 'our' list of notifications
    public void removeNotification(FlowNotificationWrapper notificationWrapper) {
        StatusBarNotification origNotification = notificationWrapper.statusBarNotification;
        Util.log("[REM] Remove notification: " + origNotification);
        // From Lollipop the key form is used. Older releases identify the notification by
        // package, tag and id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelNotification(origNotification.getKey());
        } else {
            cancelNotification(origNotification.getPackageName(), origNotification.getTag(), origNotification.getId());
        }
    }

    /**
     * Returns the application label for the notification's package, or an empty string when the
     * package manager cannot find that package.
     */
    private String getAppName(StatusBarNotification sbn) {
        final String appPackage = sbn.getPackageName();
        String appName = "";
        PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(appPackage, 0);
            appName = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Util.error("Unable to load app label for package " + appPackage);
        }
        return appName;
    }

}
