package com.larvalabs.flow;

public class Constants {

    public static boolean DO_FEED_UPDATES = true;

    // Set by the tests, which keep their own prefs file and schedule no alarms.
    public static boolean RUNNING_IN_TESTS = false;

    // One setting for every external host the app talks to: when the system property
    // "flow.server" is set (e.g. http://127.0.0.1:8089), requests go to that server instead.
    public static String SERVER = System.getProperty("flow.server");

    public static String url(String url) {
        if (SERVER == null || url == null) {
            return url;
        }
        int hostStart = url.indexOf("://") + 3;
        int pathStart = url.indexOf('/', hostStart);
        return SERVER + (pathStart < 0 ? "" : url.substring(pathStart));
    }
}
