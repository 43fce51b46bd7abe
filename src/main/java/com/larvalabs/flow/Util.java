/*
 * Holds shared helpers for the app: logging that goes to logcat and, for some calls, to
 * Crashlytics, method tracing behind a switch, repeating broadcast alarms, launching the home
 * screen, text shortening and image sizing for a column. It also creates and removes numbered test
 * items in the database, using static counters that advance on each call. A Levenshtein edit
 * distance and a variant that slides the shorter string along the longer one are built on a shared
 * minimum helper, and main runs a small example.
 */
package com.larvalabs.flow;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.theme.ThemeUtils;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Various utility methods.
 */
public class Util {

    /**
     * Compile-time switches: while they are false, verbose, beginSection and endSection do
     * nothing.
     */
    public static final boolean TRACE_ON = false;
    public static final boolean VERBOSE_ON = false;
    public static final String TAG = "flow";

    /**
     * Writes to logcat at debug level and adds the message to the Crashlytics log. warn and the
     * one-argument error calls reach logcat only.
     */
    public static void log(String message) {
        Log.d(Util.TAG, message);
        Crashlytics.log(message);
    }

    public static void verbose(String message) {
        if (VERBOSE_ON) Log.v(Util.TAG, message);
    }

    public static void warn(String message) {
        Log.w(Util.TAG, message);
    }

    public static void error(String message) {
        Log.e(Util.TAG, message);
    }

    public static void error(Throwable e) {
        Log.e(Util.TAG, "", e);
    }

    /**
     * Only this error overload also sends the message and the exception to Crashlytics.
     */
    public static void error(String message, Throwable e) {
        Log.e(Util.TAG, message, e);
        Crashlytics.log(message);
        Crashlytics.logException(e);
    }

    /**
     * Meant to pair with endSection; startMethodTracing names its trace output after sectionName.
     */
    public static void beginSection(String sectionName) {
        if (TRACE_ON) Debug.startMethodTracing(sectionName);
    }

    public static void endSection() {
        if (TRACE_ON) Debug.stopMethodTracing();
    }

    public static void scheduleRepeatingAlarm(Context context, long frequencyMillis, long delayMillis, Intent intent, boolean wakeup) {
        // Request code 0 with no flags returns the same PendingIntent for an equal intent, so the
        // cancel below removes any alarm set earlier here for that intent.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The cancel runs before the early return, so passing Long.MAX_VALUE still clears an alarm
        // that was already scheduled.
        am.cancel(sender);
        // Long.MAX_VALUE is "only on pull to refresh": no alarm at all.
        if (frequencyMillis == Long.MAX_VALUE) {
            return;
        }
        // Elapsed-realtime alarms count from boot, so wall-clock changes don't move them; the
        // WAKEUP type also wakes the device.
        int alarmType = wakeup ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME;
        // The alarm is inexact, so the system may shift when it fires to batch it with other
        // alarms. The first one is due delayMillis from now.
        am.setInexactRepeating(alarmType, SystemClock.elapsedRealtime() + delayMillis, frequencyMillis, sender);
    }

    public static void launchAsHomescreen(Activity activity) {
        // An ACTION_MAIN intent with CATEGORY_HOME resolves to whichever home app the device has.
        // NEW_TASK starts it outside the caller's task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Input at or above the limit is cut so the result is exactly maxCharacters long: "abcdefghij"
     * with 10 gives "abcdefg...". Shorter input and null come back unchanged.
     */
    public static String ellipsize(final String input, int maxCharacters) {
        if (maxCharacters < 3) throw new IllegalArgumentException("maxCharacters must be at least 3 because the ellipsis already take up 3 characters");
        if (input != null && input.length() >= maxCharacters) {
            return input.substring(0, maxCharacters-3) + "...";
        } else {
            return input;
        }
    }

    /**
     * For testing item adding and removal, this creates an item for testing.
     */
    public static Item createTestItem(Context context) {
        Calendar calendar = Calendar.getInstance();
        Date after = calendar.getTime();
        // The id joins the per-process offset and the counter, so with an offset of 500 the third
        // call stores "TEST502".
        Item newItem = new Item(DataService.DataType.INSTAGRAM,
                "TEST" + (testOffset+testId), ThemeUtils.PostType.PHOTO, "http://test/" + testId, "#"+TEST_IMAGES[testImage],
                "Tester", "http://test/profile", "This is test #" + testId, after);
        // The bitmap is decoded only for its size, and the same width and height fill both the
        // full and the small image fields.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), TEST_IMAGES[testImage]);
        newItem.setImageWidth(bitmap.getWidth());
        newItem.setImageHeight(bitmap.getHeight());
        newItem.setImageWidthSmall(bitmap.getWidth());
        newItem.setImageHeightSmall(bitmap.getHeight());
        newItem.setLikeCount(testId + 1);
        newItem.setSecondaryActionCount(testId);
        // The item is saved before the counters advance. testImage then cycles 0, 1, 2, 0 over the
        // three drawables.
        DatabaseManager.getInstance().addOrUpdateItem(newItem);
        testId++;
        testImage = (testImage + 1) % (TEST_IMAGES.length);
        return newItem;
    }

    public static Item findTestItem() {
        return DatabaseManager.getInstance().findTestItem();
    }

    /**
     * Removes every test item, not just one, and always returns null.
     */
    public static Item deleteTestItem() {
        DatabaseManager.getInstance().removeAllTestItems();
        return null;
    }

    /**
     * Taken from the clock at class load, so test ids differ between runs of the app.
     */
    private static int testOffset = (int) (System.currentTimeMillis() & 0xffffffffffL);
    private static int testId = 0;
    private static int testImage = 0;
    private static final int[] TEST_IMAGES = new int[] {
        R.drawable.parrot, R.drawable.catepillar, R.drawable.gazelle
    };

    /**
     * The column width is kept and the height scales with the aspect ratio, rounded up: 300 wide
     * for a 640x480 image gives 225, and a 1000x333 image gives 99.9, which becomes 100.
     */
    public static ImageSize getTargetSizeForColumnWidth(int columnWidth, int imageWidth, int imageHeight) {
        float targetHeight = (float) columnWidth * imageHeight / imageWidth;
        int y = (int) Math.ceil(targetHeight);
        return new ImageSize(columnWidth, y);
    }

    public static void doSomeChanges(Context context) {
        Util.createTestItem(context);
    }

    private static int minimum(int a,int b,int c) {
        return Math.min(Math.min(a, b), c);
    }

    public static class MinEditSubStringResult {
        public int minDistance;
        public int bestIndex;
        public MinEditSubStringResult(int minDistance, int bestIndex) {
            this.minDistance = minDistance;
            this.bestIndex = bestIndex;
        }
    }

    public static MinEditSubStringResult computeMinimumSubstringLevenshteinDistance(String str1,
                                                                                    String str2) {
        String minString = str1;
        String otherString = str2;
        // The shorter string is slid along the longer one. When the lengths are equal, str1 is
        // kept and only one window is checked.
        if (str2.length() < str1.length()) {
            minString = str2;
            otherString = str1;
        }
        int minDist = Integer.MAX_VALUE;
        int bestIndex = -1;
        // Counts every start position for a window of the shorter length: "cr" against "minecraft"
        // gives 9 - 2 + 1 = 8.
        int numToCheck = otherString.length() - minString.length() + 1;
        for (int i = 0; i < numToCheck; i++) {
            String subString = otherString.substring(i, i + minString.length());
            int thisDist = computeLevenshteinDistance(minString, subString);
            // The strict comparison keeps the earliest index on ties, and a distance of 0 cannot
            // be beaten, so the scan stops there.
            if (thisDist < minDist) {
                minDist = thisDist;
                bestIndex = i;
                if (minDist == 0) {
                    break;
                }
            }
        }
        return new MinEditSubStringResult(minDist, bestIndex);
    }

    /**
     * Standard dynamic program: cell [i][j] holds the edits needed to turn the first i chars of
     * str1 into the first j of str2, taking the cheapest of delete, insert or substitute. "ab"
     * against "ac" gives 1.
     */
    public static int computeLevenshteinDistance(String str1,String str2) {
        int[][] distance = new int[str1.length() + 1][str2.length() + 1];

        for (int i = 0; i <= str1.length(); i++)
            distance[i][0] = i;
        for (int j = 1; j <= str2.length(); j++)
            distance[0][j] = j;
        for (int i = 1; i <= str1.length(); i++)
            for (int j = 1; j <= str2.length(); j++)
                distance[i][j] = minimum(
                        distance[i - 1][j] + 1,
                        distance[i][j - 1] + 1,
                        distance[i - 1][j - 1] + ((str1.charAt(i - 1) == str2.charAt(j - 1)) ? 0 : 1));

        // Every call prints the whole table to standard output, one row per line.
        for (int i = 0; i < distance.length; i++) {
            System.out.println(Arrays.toString(distance[i]));
        }
        return distance[str1.length()][str2.length()];
    }
    /**
     * Whitespace-only strings count as empty, so "  " returns true.
     */
    public static boolean isNullOrEmpty(String val) {
        return val == null || val.trim().length() == 0;

    }

    /**
     * Runs the substring search on "cr" in "minecraft". The window at index 4 matches exactly, so
     * it prints distance 0 at index 4.
     */
    public static void main(String args[]) {
        MinEditSubStringResult mindist = computeMinimumSubstringLevenshteinDistance("cr", "minecraft");
        System.out.println("Min dist: " + mindist.minDistance + " at " + mindist.bestIndex);
    }
}
