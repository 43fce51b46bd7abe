package com.larvalabs.flow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.larvalabs.flow.carousel.ThemeCarouselPickerFragment;
import com.larvalabs.flow.event.ThemeChangedEvent;
import com.larvalabs.flow.theme.ThemeUtils;

import de.greenrobot.event.EventBus;

/**
 * Full-screen theme picker (the theme carousel outside onboarding). A pick is stored under
 * "prefkey_theme", announced with a ThemeChangedEvent and returned to the caller as the theme's
 * preference value in EXTRA_THEME_PREFKEY.
 */
public class ThemeChooserActivity extends FragmentActivity implements ThemeCarouselPickerFragment.ThemeCarouselPickerFragmentListener {

    public static final int REQUEST_PICK_THEME = 4101;
    public static final String EXTRA_THEME_PREFKEY = "themePrefKey";

    public static void pickTheme(Activity activity) {
        Intent intent = new Intent(activity, ThemeChooserActivity.class);
        activity.startActivityForResult(intent, REQUEST_PICK_THEME);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ThemeCarouselPickerFragment.newInstance(false))
                    .commit();
        }
    }

    /**
     * As in onboarding: the event is posted only once the value is written, so subscribers
     * reading "prefkey_theme" see the new theme.
     */
    @Override
    public void onThemeSet(ThemeUtils.Theme theme) {
        String prefKey = theme.getPrefKey();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.edit().putString(AppSettings.KEY_THEME, prefKey).commit()) {
            EventBus.getDefault().post(new ThemeChangedEvent(theme));
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_THEME_PREFKEY, prefKey));
        } else {
            Util.warn("SharedPreferences.Editor commit failed, theme setting ignored.");
        }
    }

    @Override
    public void onThemeCarouselPickerDismiss() {
        finish();
    }
}
