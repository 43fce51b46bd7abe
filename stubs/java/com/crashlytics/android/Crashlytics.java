// Stand-in for the unavailable Crashlytics library (pre-Fabric 1.x API), written from the app's calls.
// Reports stay on the device: everything goes to android.util.Log, nothing is sent anywhere.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static boolean started;
    private static String userIdentifier;
    private static String userName;
    private static String userEmail;

    public static void start(Context context) {
        started = true;
        Log.i(TAG, "Crash reporting started (local log only) for " + context.getPackageName());
    }

    public static void setUserIdentifier(String identifier) {
        if (started) {
            userIdentifier = identifier;
        }
    }

    public static void setUserName(String name) {
        if (started) {
            userName = name;
        }
    }

    public static void setUserEmail(String email) {
        if (started) {
            userEmail = email;
        }
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, TAG, tag + ": " + msg);
    }

    /**
     * The real library records the throwable as a non-fatal report; here it is only logged, with
     * any user fields set after start appended.
     */
    public static void logException(Throwable throwable) {
        String user = "";
        if (userIdentifier != null || userName != null || userEmail != null) {
            user = " (user " + userIdentifier + ", " + userName + ", " + userEmail + ")";
        }
        Log.e(TAG, "Caught exception" + user, throwable);
    }
}
