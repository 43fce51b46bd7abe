package com.larvalabs.flow;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.widgets.PhysicalScrollView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The system's part in the feed tests: the launcher, the app's DataService, a finger on the screen. */
class FeedHost {

    /** Starts the launcher for a user who has seen the coach marks, whose overlay takes every touch. */
    static LauncherActivity startLauncher() {
        new AppSettings(RuntimeEnvironment.getApplication()).setHasSeenTutorial(true);
        return Host.startLauncher().get();
    }

    /** Creates and starts the DataService the app asked for, as the system would. */
    static ServiceController<DataService> startDataService() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !DataService.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildService(DataService.class, intent).create().startCommand(0, 1);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 20 && !condition.call(); i++) {
            Host.settle();
        }
        assertTrue(condition.call());
    }

    /** The keys of the cards in the feed (items and notifications), in feed order. */
    static List<String> cardKeys(LauncherActivity activity) {
        List<String> keys = new ArrayList<String>();
        IdentityList list = activity.getImageScrollerFragment().getAdapter().getIdentityList();
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).key.equals(MergeAdapter.ITEM_KEY_HEADER)) {
                keys.add(list.get(i).key);
            }
        }
        return keys;
    }

    static View card(LauncherActivity activity, String key) {
        return ((PhysicalScrollView) activity.getImageScrollerFragment().getView().findViewById(R.id.scroll_view)).getItemView(key);
    }

    static float[] center(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new float[]{location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }

    private static void touch(Activity activity, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Down, held for the given time, up, at one point of the window. */
    static void press(Activity activity, float x, float y, long holdMillis) {
        long downTime = SystemClock.uptimeMillis();
        touch(activity, downTime, MotionEvent.ACTION_DOWN, x, y);
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        touch(activity, downTime, MotionEvent.ACTION_UP, x, y);
        Host.settle();
    }

    static void tap(Activity activity, View view) {
        float[] c = center(view);
        press(activity, c[0], c[1], 50);
    }

    static void longPress(Activity activity, View view) {
        float[] c = center(view);
        press(activity, c[0], c[1], 1000);
    }

    /** The round button in the bottom corner, where QuickLaunchView draws it. */
    static void tapQuickLaunchButton(LauncherActivity activity) {
        QuickLaunchView quickLaunch = activity.getQuickLaunchView();
        float cellSize = ReflectionHelpers.<Float>getField(quickLaunch, "cellSize");
        float bottomMargin = ReflectionHelpers.<Float>getField(quickLaunch, "bottomMargin");
        int[] location = new int[2];
        quickLaunch.getLocationInWindow(location);
        press(activity, location[0] + quickLaunch.getWidth() - cellSize / 2,
                location[1] + quickLaunch.getHeight() - cellSize / 2 - bottomMargin, 50);
    }

    /** Pulls the feed down from near its top, far enough to refresh. */
    static void pullDown(Activity activity) {
        float x = activity.getWindow().getDecorView().getWidth() / 2f;
        long downTime = SystemClock.uptimeMillis();
        touch(activity, downTime, MotionEvent.ACTION_DOWN, x, 100);
        for (int y = 130; y <= 400; y += 30) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            touch(activity, downTime, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(activity, downTime, MotionEvent.ACTION_UP, x, 400);
        Host.settle();
    }

    /** A horizontal drag from the middle of the view toward the middle of the screen, over 60 % of its width. */
    static void swipe(Activity activity, View view) {
        float[] c = center(view);
        float distance = activity.getWindow().getDecorView().getWidth() * 0.6f;
        if (c[0] > activity.getWindow().getDecorView().getWidth() / 2f) {
            distance = -distance;
        }
        long downTime = SystemClock.uptimeMillis();
        touch(activity, downTime, MotionEvent.ACTION_DOWN, c[0], c[1]);
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            touch(activity, downTime, MotionEvent.ACTION_MOVE, c[0] + distance * i / 10, c[1]);
        }
        touch(activity, downTime, MotionEvent.ACTION_UP, c[0] + distance, c[1]);
        Host.settle();
    }
}
