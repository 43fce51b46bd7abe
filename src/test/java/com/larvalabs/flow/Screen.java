package com.larvalabs.flow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.larvalabs.widgets.PhysicalScrollView;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the launcher's screen (touches at view coordinates) and what they see. */
public class Screen {

    public static void touch(View view, int action, float x, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger down at x, y, held for holdMillis of main looper time, then lifted. */
    public static void press(View view, float x, float y, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down);
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        touch(view, MotionEvent.ACTION_UP, x, y, down);
    }

    public static void tap(View view, float x, float y) {
        press(view, x, y, 50);
    }

    /** The shown cell of a grid (app grid or search results) with this label. */
    public static View cell(PhysicalScrollView grid, String label) {
        for (View cell : cells(grid)) {
            if (label.equals(((TextView) cell.findViewById(R.id.appitem_label)).getText().toString())) {
                return cell;
            }
        }
        throw new AssertionError("No cell " + label + " in " + labels(grid));
    }

    /** Taps a grid cell, or holds it for holdMillis; then lets the press animation finish. */
    public static void pressCell(PhysicalScrollView grid, String label, long holdMillis) {
        View cell = cell(grid, label);
        press(grid, cell.getLeft() + cell.getWidth() / 2f,
                cell.getTop() + cell.getTranslationY() + cell.getHeight() / 2f, holdMillis);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The labels of a grid's shown cells in reading order. */
    public static List<String> labels(PhysicalScrollView grid) {
        List<String> labels = new ArrayList<String>();
        for (View cell : cells(grid)) {
            labels.add(((TextView) cell.findViewById(R.id.appitem_label)).getText().toString());
        }
        return labels;
    }

    private static List<View> cells(PhysicalScrollView grid) {
        List<View> cells = new ArrayList<View>();
        if (grid.isShown()) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View child = grid.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && child.findViewById(R.id.appitem_label) != null) {
                    cells.add(child);
                }
            }
        }
        Collections.sort(cells, new Comparator<View>() {
            @Override
            public int compare(View a, View b) {
                float dy = (a.getTop() + a.getTranslationY()) - (b.getTop() + b.getTranslationY());
                return dy != 0 ? (dy < 0 ? -1 : 1) : a.getLeft() - b.getLeft();
            }
        });
        return cells;
    }

    /** The centre of the closed quick launch button. */
    public static float[] button(QuickLaunchView quickLaunch) {
        Point top = quickLaunch.getTopOfButton();
        return new float[] {top.x, top.y + quickLaunch.getResources().getDimensionPixelSize(R.dimen.ql_closed_radius)};
    }

    /** The titles of the quick launch ring's apps, in ring order. */
    public static List<String> ring(QuickLaunchView quickLaunch) {
        List<String> titles = new ArrayList<String>();
        List<QuickLaunchView.Icon> icons = ReflectionHelpers.getField(quickLaunch, "quickLaunchIcons");
        for (QuickLaunchView.Icon icon : icons) {
            if (icon.appInfo != null) {
                titles.add(icon.appInfo.title.toString());
            }
        }
        return titles;
    }

    /** The next activity the app started, leaving out the onboarding it opens on every resume. */
    public static Intent launched(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(IntroActivity.class.getName()));
        return intent;
    }
}
