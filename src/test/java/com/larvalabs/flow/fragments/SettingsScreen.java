package com.larvalabs.flow.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.larvalabs.flow.DataService;
import com.larvalabs.flow.Host;
import com.larvalabs.flow.PreferenceActivity;
import com.larvalabs.flow.launcher.LauncherActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen driven as a user drives it: opened with the launcher's Settings button,
 * preferences tapped, their dialogs answered; the launcher stays stopped behind it.
 */
public class SettingsScreen {

    public final ActivityController<LauncherActivity> launcher;
    public final ActivityController<PreferenceActivity> controller;
    public final PrefsFragment fragment;

    private SettingsScreen(ActivityController<LauncherActivity> launcher, ActivityController<PreferenceActivity> controller) {
        this.launcher = launcher;
        this.controller = controller;
        this.fragment = (PrefsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    public static SettingsScreen open(ActivityController<LauncherActivity> launcher) {
        LauncherActivity home = launcher.get();
        shadowOf(home).clearNextStartedActivities();
        find(home.getWindow().getDecorView(), "Settings").performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        launcher.pause().stop();
        SettingsScreen screen = new SettingsScreen(launcher,
                Robolectric.buildActivity(PreferenceActivity.class, intent).setup());
        Host.settle();
        return screen;
    }

    /** The preference with this key, else the first one with this title. */
    public Preference pref(String keyOrTitle) {
        Preference pref = fragment.findPreference(keyOrTitle);
        return pref != null ? pref : byTitle(fragment.getPreferenceScreen(), keyOrTitle);
    }

    private static Preference byTitle(Preference pref, String title) {
        if (pref.getTitle() != null && title.equals(pref.getTitle().toString())) {
            return pref;
        }
        if (pref instanceof PreferenceGroup) {
            for (int i = 0; i < ((PreferenceGroup) pref).getPreferenceCount(); i++) {
                Preference found = byTitle(((PreferenceGroup) pref).getPreference(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the preference, as its row in the list does. */
    public void tap(String keyOrTitle) {
        pref(keyOrTitle).performClick(fragment.getPreferenceScreen());
        Host.settle();
    }

    /** Opens a list preference and taps the entry with this value. */
    public void choose(String key, String value) {
        ListPreference pref = (ListPreference) pref(key);
        tap(key);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(pref.findIndexOfValue(value));
        Host.settle();
    }

    /** The activity the settings screen started last. */
    public Intent started() {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /** The open dialog's OK button. */
    public static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /** Leaves settings; the launcher comes back to the front. */
    public void close() {
        controller.pause().stop().destroy();
        launcher.restart().start().resume();
        Host.settle();
    }

    /** The index-th view of this type under root, in drawing order, or null. */
    public static View find(View root, Class<?> type, int index) {
        List<View> found = new ArrayList<View>();
        collect(root, type, found);
        return found.size() > index ? found.get(index) : null;
    }

    private static void collect(View root, Class<?> type, List<View> found) {
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
    }

    /** The first view under root whose content description or text is this. */
    public static View find(View root, String text) {
        if (text.equals(String.valueOf(root.getContentDescription()))
                || (root instanceof TextView && text.equals(((TextView) root).getText().toString()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the TextViews with this id that are shown under root, in drawing order. */
    public static List<String> shownTexts(View root, int id) {
        List<String> texts = new ArrayList<String>();
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root.getId() == id && root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return texts;
    }

    /**
     * Does what the system does with the app's startService calls: DataService is created (once)
     * and handed each start intent.
     */
    public static DataService runDataService(DataService service) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (!DataService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(DataService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, 1);
        }
        Host.settle();
        return service;
    }

    public interface Condition {
        boolean met();
    }

    public static void waitForText(final TextView view, final String text) {
        settleUntil(new Condition() {
            public boolean met() {
                return text.equals(view.getText().toString());
            }
        });
        if (!text.equals(view.getText().toString())) {
            throw new AssertionError("expected " + text + " but was " + view.getText());
        }
    }

    /** Lets the app work until the condition holds (at most about 20 s of waiting). */
    public static void settleUntil(Condition condition) {
        for (int i = 0; i < 40 && !condition.met(); i++) {
            Host.settle();
        }
    }
}
