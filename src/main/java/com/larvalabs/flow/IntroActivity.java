/*
 * Runs the first-run onboarding as a chain of fragments in one content container: welcome, intro,
 * feeds and theme picker, then notification access when the device supports it. Each fragment's
 * dismiss callback moves to the next step through replaceFragment, which pushes onto the back
 * stack so that Back returns to the previous step. Finishing posts a refresh request and records
 * completion in the default shared preferences. It then opens LauncherActivity in test mode, or
 * otherwise launches Flow as the home screen. A chosen theme is saved to preferences and broadcast
 * over EventBus.
 */
package com.larvalabs.flow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.carousel.ThemeCarouselPickerFragment;
import com.larvalabs.flow.event.RefreshAllRequestEvent;
import com.larvalabs.flow.event.ThemeChangedEvent;
import com.larvalabs.flow.fragments.FeedsFragment;
import com.larvalabs.flow.fragments.IntroFragment;
import com.larvalabs.flow.fragments.NotificationsFragment;
import com.larvalabs.flow.fragments.WelcomeFragment;
import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.theme.ThemeUtils;

import de.greenrobot.event.EventBus;

public class IntroActivity extends FeedsActivity implements
        WelcomeFragment.WelcomeFragmentListener, IntroFragment.IntroFragmentListener,
        ThemeCarouselPickerFragment.ThemeCarouselPickerFragmentListener, NotificationsFragment.NotificationsFragmentListener {

    public static final int REAUTH_ACTIVITY_CODE = 100;

    private static final String EXTRA_OPEN_FIRST_RUN = "ExtraOpenFirstRun";

    private IntroFragment mIntroFragment;

    private ThemeCarouselPickerFragment mThemePicker;

    private WelcomeFragment mWelcomeFragment;

    /**
     * When true, onOnboardingFinished opens LauncherActivity instead of launching the home screen.
     */
    public static boolean testMode = false;

    private static final String KEY_COMPLETED_FIRST_RUN = "KeyCompletedFirstRun";

    private static final String TAG = IntroActivity.class.getSimpleName();

    private boolean isNotificationsCapable;

    private NotificationsFragment mNotificationsFragment;

    /**
     * Reads the flag that setCompletedFirstRun writes; it is false until onboarding finishes.
     */
    public static boolean hasCompletedFirstRun(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_COMPLETED_FIRST_RUN, false);
    }

    public static void openFirstRun(Activity activity) {
        Intent intent = new Intent(activity, IntroActivity.class);
        intent.putExtra(EXTRA_OPEN_FIRST_RUN, true);
        activity.startActivity(intent);
    }
    
    public static void launch(Activity activity) {
    	Intent intent = new Intent(activity, IntroActivity.class);
    	activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments and the capability flag are set before super.onCreate, so they are ready
        // if the base class calls init or other overrides during creation.
        initOnboardingFragments();
        isNotificationsCapable = AndroidUtils.isNotificationCapable();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initFeedsFragment() {
        // The feeds fragment built here becomes the onboarding step shown after the intro.
        mFeedsFragment = FeedsFragment.newInstance(false);
    }

    @Override
    protected void init() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The welcome fragment is added without a back-stack entry, so pressing Back on it leaves
        // the activity.
        ft.add(R.id.content, mWelcomeFragment, "welcome");
        ft.commit();
    }


    @Override
    public void onResume() {
        super.onResume();
        AndroidUtils.disableTransparentSystemBars(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // Action Bar

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // The settings item is consumed without any action.
        case R.id.action_settings:
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pops the fragment back stack first; only leaves the activity when it is empty.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onNotificationBtnClick() {
        AndroidUtils.launchNotificationSettings(this);
    }

    @Override
    public void onIntroFragmentDismiss() {
        // Intro leads to feeds.
        replaceFragment(mFeedsFragment);
    }

    @Override
    public void onWelcomeFragmentDismiss() {
        // Welcome leads to intro.
        replaceFragment(mIntroFragment);
    }

    @Override
    public void onFeedsFragmentDismiss() {
        // Feeds leads to the theme picker.
        replaceFragment(mThemePicker);
    }

    @Override
    public void onNotificationsDismiss() {
        onOnboardingFinished();
    }

    @Override
    public void onThemeSet(ThemeUtils.Theme selectedTheme) {
        // A ThemeChangedEvent is posted only after the synchronous commit succeeds, so subscribers
        // never see a theme that was not stored. If the commit fails, the choice is only logged.
        String prefKey = selectedTheme.getPrefKey();
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putString("prefkey_theme", prefKey);
        if (edit.commit()) {
            AppSettings appSettings = new AppSettings(this);
            // Notify EventBus subscribers of change
            EventBus.getDefault().post(new ThemeChangedEvent(appSettings.getThemeForPrefValue(prefKey)));
        } else {
            Log.w(TAG, "SharedPreferences.Editor commit failed, theme setting ignored.");
        }
    }

    @Override
    public void onThemeCarouselPickerDismiss() {
        // Devices without notification capability skip the notifications step and finish straight
        // away.
        if (isNotificationsCapable) {
            replaceFragment(mNotificationsFragment);
        } else {
            onOnboardingFinished();
        }
    }

    public void onOnboardingFinished() {
        Util.log("Trying to run update.");
        // Start update in the background.
        EventBus.getDefault().post(new RefreshAllRequestEvent());
        // Completion is stored before leaving, so hasCompletedFirstRun returns true from the next
        // start onward.
        setCompletedFirstRun(getApplicationContext(), true);
        if (testMode) {
        	// Launch the Flow launcher.
            Intent intent = new Intent(this, LauncherActivity.class);
            startActivity(intent);
        } else {
        	// Activate Flow.
        	Util.launchAsHomescreen(this);
        }
    }

    /**
     * Replaces the current fragment with another
     * 
     * @param fragment
     *            The fragment that's going to be shown
     */
    private void replaceFragment(Fragment fragment) {
        // A null fragment, or one already added, is ignored, so a repeated dismiss callback cannot
        // add the same step twice.
        if (fragment != null && !fragment.isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.right_to_left_in, R.anim.right_to_left_full, R.anim.left_to_right_in,
                    R.anim.left_to_right_out);
            ft.replace(R.id.content, fragment);
            ft.addToBackStack(null);
            // Allowing state loss lets the step change run even after the activity state was
            // saved, but the change may then be lost on restore.
            ft.commitAllowingStateLoss();
        }
    }

    private boolean setCompletedFirstRun(Context ctx, boolean flag) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // commit writes synchronously and returns whether the write succeeded.
        return prefs.edit().putBoolean(KEY_COMPLETED_FIRST_RUN, flag).commit();
    }

    private void initOnboardingFragments() {
        mWelcomeFragment = WelcomeFragment.newInstance();

        mIntroFragment = IntroFragment.newInstance();

        mThemePicker = ThemeCarouselPickerFragment.newInstance(true);

        mNotificationsFragment = NotificationsFragment.newInstance();
    }




}
