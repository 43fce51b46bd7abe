/*
 * Builds the launcher's scrolling app grid by wiring a PhysicalScrollView to an AppsAdapter and an
 * IdentityList, both filled from the host LauncherActivity's AllAppsList. Touch callbacks from the
 * grid scale items down and back up. A click turns the item key into an AppInfo, bumps its launch
 * count, launches it and posts AppLaunchedEvent. A long press opens a dialog for uninstalling,
 * hiding the app or toggling its shortcut. The fragment listens on the EventBus from onCreate to
 * onDestroy: app-list and hidden-app events rebuild the adapter, and transparency events move the
 * grid's top margin.
 */
package com.larvalabs.flow;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.larvalabs.AndroidUtils;
import com.larvalabs.DelayedJobHandler;
import com.larvalabs.FlowUtils;
import com.larvalabs.flow.event.AppHiddenChangeEvent;
import com.larvalabs.flow.event.AppLaunchedEvent;
import com.larvalabs.flow.event.AppsChangedEvent;
import com.larvalabs.flow.event.RequestRemoveShortcutEvent;
import com.larvalabs.flow.event.ShortcutChangeEvent;
import com.larvalabs.flow.event.ShowHiddenAppsChangedEvent;
import com.larvalabs.flow.event.SystemTransparencyChangedEvent;
import com.larvalabs.flow.launcher.AllAppsList;
import com.larvalabs.flow.launcher.AppInfo;
import com.larvalabs.flow.launcher.AppsAdapter;
import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.model.AppShortcut;
import com.larvalabs.flow.model.AppUsageData;
import com.larvalabs.flow.util.AnimationUtils;
import com.larvalabs.widgets.ItemListener;
import com.larvalabs.widgets.PhysicalScrollView;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.EventListener;

import de.greenrobot.event.EventBus;

/**
 * Fragment which hosts the scrolling list of all apps as well as the program logic for that part of the UI.
 *
 * Main components are:
 * * PhysicalScrollView
 * * AppsAdapter
 * * IdentityList (the holder for the views used in the GridView)
 */
public class AppScrollerFragment extends Fragment {

    /**
     * Fade-back duration in milliseconds, since ValueAnimator durations are in ms; used only by
     * fadeTouchOut.
     */
    private static final long TOUCH_FADE_TIME = 500;

    /**
     * Read in onCreateView to decide whether the grid needs a top margin for transparent system
     * bars.
     */
    private AppSettings appSettings;
    private PhysicalScrollView appGrid;
    private AppsAdapter appAdapter;
    /**
     * Handed to the grid together with the adapter; appsChanged refills this same instance, so it
     * must stay the one the grid was given.
     */
    private IdentityList identityList;
    /**
     * Runs the delayed fade jobs; it is created in onCreate, so fadeTouch can only work after
     * that.
     */
    private DelayedJobHandler jobHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_app_scroller, container, false);

        // The application context keeps AppSettings from holding on to the activity.
        Context ctx = getActivity().getApplicationContext();

        appSettings = new AppSettings(ctx);

        appGrid = (PhysicalScrollView) rootView.findViewById(R.id.app_scroller);

        // Double-tap detection is turned off on the grid; the itemDoubleClicked handler below only
        // logs.
        appGrid.setDoubleTapSupported(false);

        // The host must be a LauncherActivity, otherwise this cast throws ClassCastException.
        LauncherActivity launcherActivity = (LauncherActivity) getActivity();
        AllAppsList appsList = launcherActivity.getAppsList();
        appAdapter = new AppsAdapter(launcherActivity, appsList);
        identityList = new IdentityList();
        appGrid.setAdapter(appAdapter, identityList);
        appGrid.setSquishFactor(5.0f);

        // Add top margin if transparent system bars are enabled
        if (appSettings.isTransparentSystemBarsEnabled()) {
            // Pushes the grid down by the system bar's height so the first row starts below the
            // bar.
            float systemBarHeight = AndroidUtils.getSystemBarHeight(getActivity());
            appGrid.setTopMargin(systemBarHeight);
        }

        appGrid.setItemListener(new ItemListener() {
            @Override
            public void itemTapped(PhysicalScrollView physicalScrollView, View view, String key) {

            }

            @Override
            public void itemPressed(PhysicalScrollView physicalScrollView, View view, String key) {
                // On press the icon shrinks to 92% of its size, and itemReleased scales it back;
                // invalidate forces a redraw of the changed view.
                AnimationUtils.scaleItemDown(view, true, false, 0.92f, null);
                view.invalidate();
            }

            @Override
            public void itemReleased(PhysicalScrollView physicalScrollView, View view, String key) {
                AnimationUtils.scaleItemUp(view, null);
                view.invalidate();
            }

            @Override
            public void itemClicked(PhysicalScrollView physicalScrollView, View view, String key) {
                // The launch work runs in scaleItemUp's completion Runnable, so the app starts
                // only after the icon has grown back; the key is mapped to an adapter index and
                // then to its AppInfo.
                AnimationUtils.scaleItemUp(view, new Runnable() {
                    @Override
                    public void run() {
                        int index = appAdapter.getIndexForKey(key);
                        AppInfo appInfo = appAdapter.getItem(index);
                        String packageName = AppShortcut.getPackageNameFromAppData(appInfo);
                        // The launch count is incremented and logged before the app is started.
                        int count = DatabaseManager.getInstance().incrementLaunchCount(packageName);
                        Util.log("Launch count now " + count + " for " + packageName);
                        AndroidUtils.launchAppNewTask(getActivity(), appInfo.intent);
                        // Posted after the launch intent is sent so other subscribers can react to
                        // a launch from the grid.
                        EventBus.getDefault().post(new AppLaunchedEvent());
                    }
                });
            }

            @Override
            public void itemDoubleClicked(PhysicalScrollView physicalScrollView, View view, String key) {
                Util.log("Item double-clicked: " + key);
            }

            @Override
            public void itemLongPressed(PhysicalScrollView physicalScrollView, View view, String key) {
                // Long press shrinks the icon to 92%, and only after that animation does it
                // vibrate and open the options dialog for the pressed app.
                AnimationUtils.scaleItemDown(view, true, false, 0.92f, new Runnable() {
                    @Override
                    public void run() {
                        AndroidUtils.doStandardLongPressVibrate(getActivity());
                        int index = appAdapter.getIndexForKey(key);
                        AppInfo appInfo = appAdapter.getItem(index);
                        AppScrollerFragment.showAppLongPressDialog(getActivity(), appInfo);
                    }
                });
            }
        });

        // The grid starts with the activity's current list; the background reload is requested
        // only after the adapter and listener are in place.
        launcherActivity.reloadAppsInBackground();

        return rootView;
    }

    /**
     * Slowly animates the icon from faded back to fully shown.
     *
     * @param view   view to transition
     * @param force if the animation should run even when the icon is already fully shown
     */
    private void fadeTouchOut(final View view, final boolean force) {
        // Alpha goes from 0.33 to 1 over TOUCH_FADE_TIME with no delay; force lets it replay even
        // if the icon is already at full alpha.
        fadeTouch(view, 0.33f, 1, TOUCH_FADE_TIME, 0, force);
    }

    /**
     * @param view   view to transition
     * @param immediatelyFade if the fade in should take immediate effect
     */
    private void fadeTouchIn(final View view, final boolean immediatelyFade) {
        // Alpha drops from 1 to 0.33 over 1 ms, so the change looks instant; it starts after 0 ms
        // or 200 ms, and it is skipped when the icon is already at 0.33.
        fadeTouch(view, 1f, 0.33f, 1, immediatelyFade ? 0 : 200, false);
    }

    /**
     * Finds the item's ImageView and submits a job to jobHandler after the delay. The job does
     * nothing when the alpha already equals end and force is false; otherwise it animates alpha
     * from start to end. Example: fadeTouchIn(view, false) waits 200 ms, then either finds alpha
     * at 0.33 and stops, or animates 1 to 0.33.
     */
    private void fadeTouch(View view, final float start, final float end, long duration, long delay, boolean force) {
        final ImageView imageView = (ImageView) view.findViewById(R.id.appitem_imageview);
        jobHandler.submit(new DelayedJobHandler.Job() {
            @Override
            public void run(final DelayedJobHandler.Status status) {
                // Exact float comparison: an alpha left at end by an earlier finished animation
                // matches it.
                if (imageView.getAlpha() == end && !force) {
                    return;
                }
                final ValueAnimator animator = ValueAnimator.ofFloat(start, end);
                animator.setDuration(duration);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // The job's status is checked on every frame, so a cancelled job stops the
                        // animator.
                        if (status.cancelled) {
                            animator.cancel();
                        }
                        final float alpha = (Float) valueAnimator.getAnimatedValue();
                        imageView.setAlpha(alpha);
                    }
                });
                animator.start();
            }
        }, delay);
    }

    /**
     * Update the scroller, such as when the data underneath it has changed.
     */
    public void updateScroller() {
        // Only redraws the grid; it does not reload the list, which is what appsChanged does.
        appGrid.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration lasts from here to onDestroy, where it is undone.
        EventBus.getDefault().register(this);

        jobHandler = new DelayedJobHandler();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering stops the bus from delivering events to a destroyed fragment.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The onEventMainThread name makes greenrobot EventBus deliver on the main thread, which the
     * adapter and view calls need.
     */
    public void onEventMainThread(AppsChangedEvent ev) {
        Util.log("Received apps changed event in AppScrollerFragment, reloading apps list.");
        appsChanged();
    }

    /**
     * Toggling hidden-app visibility is handled exactly like a change to the installed apps.
     */
    public void onEventMainThread(ShowHiddenAppsChangedEvent ev) {
        Util.log("Received show visible apps event in AppScrollerFragment, reloading apps list.");
        appsChanged();
    }

    /**
     * Convenience method to stuff to do when apps change.
     */
    public void appsChanged() {
        // Order matters: swap in the new list, rebuild the identity list from it, tell the adapter
        // its data changed, then schedule a redraw.
        LauncherActivity launcherActivity = (LauncherActivity) getActivity();
        AllAppsList appsList = launcherActivity.getAppsList();
        appAdapter.replaceAppsList(appsList);
        appAdapter.refillIdentityList(identityList);
        appAdapter.notifyDataSetChanged();
        // postInvalidate queues the redraw instead of drawing straight away.
        appGrid.postInvalidate();
    }

    /**
     * Shows the long press dialog for picking from a set of options: uninstall, hide, shortcut.
     */
    public static void showAppLongPressDialog(final Activity activity, final AppInfo appInfo) {
        // If the app is added to shortcuts or is in the hidden list, we will check those options.
        final String packageName = AppShortcut.getPackageNameFromAppData(appInfo);
        // The stored shortcut and usage records decide which options start checked.
        DatabaseManager dm = DatabaseManager.getInstance();
        final AppShortcut appShortcut = dm.getAppShortcut(packageName);
        final AppUsageData appUsageData = dm.getAppUsageData(packageName);
        Resources res = activity.getResources();
        // The uninstall action sits on the neutral button, and its callback passes the app's
        // component name and flags.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(appInfo.title)
                .setNeutralButton(res.getString(R.string.launcher_uninstall),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AndroidUtils.startApplicationUninstallActivity(activity,
                                        appInfo.componentName, appInfo.flags);
                            }
                        })
                .setIcon(R.drawable.ic_cube);

        // Indices match R.array.app_options: 0 is hidden, 1 is shortcut. For example, an app with
        // no usage data and no shortcut opens with both boxes unchecked.
        boolean[] selected = new boolean[2];
        selected[0] = appUsageData != null && appUsageData.isHidden();
        selected[1] = appShortcut != null;

        builder.setMultiChoiceItems(R.array.app_options, selected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // A snackbar listener tied to the quick launch view is built on each click, which
                // again needs a LauncherActivity host.
                QuickLaunchView quickLaunchView = ((LauncherActivity) activity).getQuickLaunchView();
                EventListener eventListener = FlowUtils.SnackBarEventListenerFactory.create(quickLaunchView);

                Util.log("Checked: " + which + ": " + isChecked);
                if (which == 0) {
                    // The checkbox was hidden status
                    Util.log("Changing app " + packageName + " to hidden status " + isChecked);
                    // The hidden flag is stored before the event is posted, so subscribers read
                    // the new value.
                    DatabaseManager.getInstance().setAppHidden(packageName, isChecked);
                    EventBus.getDefault().post(new AppHiddenChangeEvent(packageName));

                    if (isChecked) {
                        SnackbarManager.show(Snackbar.with(activity.getApplicationContext()) // context
                                .text(activity.getString(R.string.launcher_hide_app))
                                .eventListener(eventListener), activity);
                    } else {
                        SnackbarManager.show(Snackbar.with(activity.getApplicationContext()) // context
                                .text(activity.getString(R.string.launcher_reveal_app))
                                .eventListener(eventListener), activity);
                    }

                } else if (which == 1) {
                    // The checkbox was add to shortcuts
                    if (isChecked) {
                        try {
                            // A zero count from addAppShortcut is only logged; the change event
                            // and confirmation snackbar still follow.
                            int numCreated = dm.addAppShortcut(new AppShortcut(packageName));
                            if (numCreated == 0) {
                                Util.error("Unable to create shortcut!");
                            }

                            EventBus.getDefault().post(new ShortcutChangeEvent(true));
                            Util.log("Now have " + dm.getAllAppShortcutsOrderByPosition().size() + " shortcuts.");
                            SnackbarManager.show(Snackbar.with(activity.getApplicationContext()) // context
                                    .text(activity.getString(R.string.launcher_shortcut_added))
                                    .eventListener(eventListener), activity);
                        } catch (DatabaseManager.AtMaximumAppShortcutsException e) {
                            // At the shortcut limit, addAppShortcut throws, so no event is posted
                            // and only the limit message is shown.
                            SnackbarManager.show(Snackbar.with(activity.getApplicationContext()) // context
                                    .text(activity.getString(R.string.launcher_at_max_shortcuts))
                                    .eventListener(eventListener), activity);
                        }
                    } else {
                        Util.log("Found app shortcut, removing.");
                        // Unchecking does not delete the shortcut here; it posts a removal request
                        // for a subscriber to handle.
                        EventBus.getDefault().post(new RequestRemoveShortcutEvent(appInfo));
                        Util.log("Now have " + dm.getAllAppShortcutsOrderByPosition().size() + " shortcuts.");
                        SnackbarManager.show(Snackbar.with(activity.getApplicationContext()) // context
                                .text(R.string.launcher_shortcut_removed)
                                .eventListener(eventListener), activity);
                    }
                }
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Closing the dialog with OK also dismisses any snackbar it showed.
                SnackbarManager.dismiss();
            }
        });

        builder.show();
    }

    public void onEventMainThread(SystemTransparencyChangedEvent ev) {
        // Follows the same rule as onCreateView: with transparent bars the margin is the bar
        // height, otherwise zero.
        if (ev.transparent) { // add top margin
            int systemBarHeight = AndroidUtils.getSystemBarHeight(getActivity());
            appGrid.setTopMargin(systemBarHeight);
        } else { // no top margin
            appGrid.setTopMargin(0.0f);
        }
    }

}
