/*
 * Builds the launcher's home feed screen: a PhysicalScrollView showing a header (date, weather,
 * profile photo), the current notifications and the feed items, with a widget drawer behind it. A
 * MergeAdapter combines the header view, a NotificationAdapter and a FeedAdapter, and the scroll
 * view identifies rows by string keys that map back to FlowNotificationWrapper or Item objects.
 * Data changes arrive as EventBus events and broadcasts, and each one becomes an identity-list
 * diff: the adapter is refreshed, its new IdentityList is passed with the previous one to
 * scrollView.listChanged, and the new list is stored in currentList. onCreateView sets up the
 * views, registers the bus and three broadcast receivers, and replays sticky weather events;
 * onDestroy undoes those registrations.
 */
package com.larvalabs.flow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.larvalabs.AndroidUtils;
import com.larvalabs.FlowUtils;
import com.larvalabs.flow.event.AllRefreshJobsCompleteEvent;
import com.larvalabs.flow.event.AppLaunchedEvent;
import com.larvalabs.flow.event.AppSelectedEvent;
import com.larvalabs.flow.event.AppsChangedEvent;
import com.larvalabs.flow.event.CloseDrawerEvent;
import com.larvalabs.flow.event.DataRefreshedEvent;
import com.larvalabs.flow.event.FeedItemClickedEvent;
import com.larvalabs.flow.event.ItemLikeChangedEvent;
import com.larvalabs.flow.event.ItemMarkReadUndoEvent;
import com.larvalabs.flow.event.ItemMarkedReadEvent;
import com.larvalabs.flow.event.LikeItemOnServiceEvent;
import com.larvalabs.flow.event.MeasureWidgetsEvent;
import com.larvalabs.flow.event.NotificationAddedEvent;
import com.larvalabs.flow.event.NotificationRemovedEvent;
import com.larvalabs.flow.event.OpenDrawerEvent;
import com.larvalabs.flow.event.PhoneUserProfileChanged;
import com.larvalabs.flow.event.ProfileImageChangedEvent;
import com.larvalabs.flow.event.RefreshAllRequestEvent;
import com.larvalabs.flow.event.SecondaryActionForItemOnServiceEvent;
import com.larvalabs.flow.event.ShowWidgetsChangedEvent;
import com.larvalabs.flow.event.SwipeAwayItemEvent;
import com.larvalabs.flow.event.SystemTransparencyChangedEvent;
import com.larvalabs.flow.event.ThemeChangedEvent;
import com.larvalabs.flow.event.WeatherUpdateEvent;
import com.larvalabs.flow.event.WidgetEvent;
import com.larvalabs.flow.event.WidgetsChangedEvent;
import com.larvalabs.flow.event.WorldWeatherOnlineUpdateEvent;
import com.larvalabs.flow.event.YahooWeatherUpdateEvent;
import com.larvalabs.flow.launcher.AllAppsList;
import com.larvalabs.flow.launcher.AppInfo;
import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.model.PhoneUserProfile;
import com.larvalabs.flow.model.Widget;
import com.larvalabs.flow.theme.ThemeUtils;
import com.larvalabs.flow.util.AnimationUtils;
import com.larvalabs.flow.view.CircleImageView;
import com.larvalabs.flow.weather.OpenWeatherInfo;
import com.larvalabs.flow.weather.WorldWeatherOnlineInfo;
import com.larvalabs.flow.weather.YahooWeatherUtil;
import com.larvalabs.widgets.ItemListener;
import com.larvalabs.widgets.PhysicalScrollView;
import com.larvalabs.widgets.WidgetParentView;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.EventListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ImageScrollerFragment extends Fragment {

    public static final String FRAGMENT_ITEM_DETAIL = "ItemDetailSupportFragment";

    private static final String ARG_THEME_INT = "ArgThemeInt";

    /**
     * Sums numberOfNewItems from DataRefreshedEvents that belong to a full refresh. The
     * AllRefreshJobsCompleteEvent handler reads it to decide whether to prune and redraw, then
     * resets it to zero.
     */
    private int fullRefreshLoadedItemCount = 0;

    /**
     * These three placeholder views are shown or hidden together. They are visible only when the
     * identity list holds nothing but the header entry.
     */
    private ImageView imagePlaceHolder;
    private TextView titlePlaceHolder;
    private TextView subtitlePlaceHolder;

    private PhysicalScrollView scrollView;
    private View headerRootView;
    private CircleImageView headerProfileImageView;
    /**
     * Both test receivers and clockReceiver are kept as fields so that onDestroy can unregister
     * the same instances that onCreateView registered.
     */
    private BroadcastReceiver testInsertReceiver;
    private BroadcastReceiver testDeleteReceiver;
    private NotificationAdapter notificationAdapter;
    private FeedAdapter feedAdapter;
    private MergeAdapter adapter;
    private AppSettings appSettings;
    private TextView dayTextView;
    private TextView monthTextView;
    private TextView yearTextView;
    private TextView timeTextView;
    private ImageView weatherIconImageView;
    private ClockTickReceiver clockReceiver;
    /**
     * Chosen once in onCreateView from the system's 24-hour setting and used by updateTime for the
     * clock text.
     */
    private String timeFormatter;
    /**
     * Pattern strings passed to DateFormat.format in updateTime. From the am/pm marker only the
     * first character is kept, lowercased.
     */
    private static String ampmFormatter = "a";
    private static String dowFormatter = "EEE";
    private static String monthFormatter = "MMM";
    private static String yearFormatter = "yyyy";
    private static String dayMonthFormatter = "dd";
    /**
     * Read once in onCreateView. When false, updateTime appends the single am/pm letter to the
     * time text.
     */
    private boolean use24HourTime;
    private ViewGroup rootView;
    private TextView conditionsTextView;
    private TextView tempTextView;
    private TextView tempRangeTextView;
    private View widgetDrawer;
    private WidgetParentView widgetParent;
    /**
     * Starts false and is changed only by ShowWidgetsChangedEvent. That handler does nothing when
     * the incoming value equals this one.
     */
    private boolean widgetsEnabled;
    /**
     * Guards the AppsChangedEvent handler so that loadWidgets runs at most once per fragment
     * instance. onCreate resets it to false.
     */
    private boolean widgetsLoaded = false;
    /**
     * The identity list last handed to the scroll view. Every update diffs this baseline against
     * the adapter's fresh list and then replaces it. It is null until onCreateView, and updateData
     * and insertTestItem fill it from the adapter if it is still null.
     */
    private IdentityList currentList = null;

    public void scrollToTop() {
        // The null check lets this be called before onCreateView has created the scroll view.
        Util.log("[HOME] Scroll to top, scrollview="+scrollView);
        if (scrollView != null) scrollView.fastScrollToTop();
    }

    /**
     * There is no null guard here, so this may only be called after onCreateView has run.
     */
    public boolean isScrollerAtTop() {
        return scrollView.isAtTop();
    }

    /**
     * A quick update that is triggered by notification add and remove events. It does not first
     * clear feed items.
     */
    public void reloadNotifications() {
        updateData(true);
    }

    /**
     * Opens the app the user stored for a header area, or the chooser if no app is set. Example: a
     * tap on the weather area with a stored package that is still installed launches that app. A
     * long press passes forceSelectApp=true and opens the chooser even when a package is stored.
     * AppLaunchedEvent is posted in either case. The cast requires the host activity to be a
     * LauncherActivity.
     */
    private void handleHeaderShortcutClick(AppSelectedEvent.SelectionType selectionType, String title, boolean forceSelectApp) {
        boolean shortcutStarted = false;
        AllAppsList appList = ((LauncherActivity)getActivity()).getAppsList();
        // The stored package can be null when nothing was chosen yet. A package that is no longer
        // in the app list also falls through to the chooser below.
        String currentDateAppPackage = appSettings.getHeaderShortcutPackage(selectionType);
        if (currentDateAppPackage != null && !forceSelectApp) {
            // Selected app package exists. Attempt to launch.
            AppInfo appInfo = appList.findByPackage(currentDateAppPackage);
            if (appInfo != null) {
                AndroidUtils.launchAppNewTask(getActivity(), appInfo.intent);
                shortcutStarted = true;
            }
        }
        if (!shortcutStarted) {
            // Either force was true, there was no selected app, or the app was missing.
            AppChooserActivity.launchActivity(getActivity(), title, selectionType);
        }
        EventBus.getDefault().post(new AppLaunchedEvent());
    }

    /**
     * Creates and wires the whole screen. The order matters: the header fields are looked up
     * before the sticky weather events are replayed into them, and the adapter and scroll view
     * exist before EventBus registration, so handlers that arrive right away find them set. Each
     * registration made here is undone in onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context ctx = getActivity().getApplicationContext();
        // appSettings is created here, so every method that reads settings depends on onCreateView
        // having run first.
        appSettings = new AppSettings(ctx);
        final ThemeUtils.Theme theme = appSettings.getCurrentTheme();

        Util.verbose("[MEMORY] [HOME] Creating main scroller, fragment="+ this + ", activity="+getActivity());

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_image_scroller, container, false);
        scrollView = (PhysicalScrollView) rootView.findViewById(R.id.scroll_view);
        widgetDrawer = rootView.findViewById(R.id.drawer);
        imagePlaceHolder = (ImageView) rootView.findViewById(R.id.empty_feed_image_placeholder);
        titlePlaceHolder = (TextView) rootView.findViewById(R.id.empty_feed_title_placeholder);
        subtitlePlaceHolder = (TextView) rootView.findViewById(R.id.empty_feed_subtitle_placeholder);

        // The drawer is attached to the scroll view right away. The ShowWidgetsChangedEvent
        // handler later attaches or detaches it.
        scrollView.setDrawer(widgetDrawer);
        scrollView.setUseTheme(theme);
        widgetParent = (WidgetParentView) rootView.findViewById(R.id.widgets);
        View modView = rootView.findViewById(R.id.widget_mod);
        View block = rootView.findViewById(R.id.block);
        // The mod view and block view go to widgetParent. drawerClosed below calls hideModView so
        // that the mod view does not stay open once the drawer shuts.
        widgetParent.setWidgetModView(modView, block);
        scrollView.setWidgetParentView(widgetParent);
        scrollView.setDrawerListener(new PhysicalScrollView.DrawerListener() {
            @Override
            public void drawerOpened() {
                // The empty-feed placeholder lies over the drawer's widgets.
                rootView.findViewById(R.id.btn_refresh_feed).setVisibility(View.INVISIBLE);
            }

            @Override
            public void drawerClosed() {
                widgetParent.hideModView();
                rootView.findViewById(R.id.btn_refresh_feed).setVisibility(View.VISIBLE);
            }
        });
        // Once a scroll begins, widgetParent is told to prevent long presses, so a drag that
        // starts on a widget is not also handled as a long press.
        scrollView.setScrollStartListener(new PhysicalScrollView.ScrollStartListener() {
            @Override
            public void scrollStarted() {
                widgetParent.preventLongPress();
            }
        });
        // Despite its id, this button opens the theme picker and does not start a refresh.
        View emptyStateReloadButton = rootView.findViewById(R.id.btn_refresh_feed);
        emptyStateReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThemeChooserActivity.pickTheme(getActivity());
            }
        });


        // The header layout depends on the theme. It is inflated against scrollView for layout
        // params but not attached; it enters the list through adapter.setHeader.
        int layoutId = ThemeUtils.getHeaderLayoutId(theme);
        headerRootView = inflater.inflate(layoutId, scrollView, false);

        View weatherContainer = headerRootView.findViewById(R.id.weather_container);
        // Weather area: a tap launches the stored weather app, and a long press always opens the
        // chooser so the user can change it.
        weatherContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleHeaderShortcutClick(AppSelectedEvent.SelectionType.WEATHER, getString(R.string.pick_weather_app), false);
            }
        });
        weatherContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                handleHeaderShortcutClick(AppSelectedEvent.SelectionType.WEATHER, getString(R.string.pick_weather_app), true);
                return true;
            }
        });
        View dateContainer = headerRootView.findViewById(R.id.date_container);
        // Date area: same tap and long-press pattern as the weather area, using the DATE selection
        // slot.
        dateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleHeaderShortcutClick(AppSelectedEvent.SelectionType.DATE, getString(R.string.choose_date_app), false);
            }
        });
        dateContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                handleHeaderShortcutClick(AppSelectedEvent.SelectionType.DATE, getString(R.string.choose_date_app), true);
                return true;
            }
        });
        headerProfileImageView = (CircleImageView)headerRootView.findViewById(R.id.header_profile);
        // A tap on the profile photo toggles the widget drawer and scales the photo down to 0.92
        // as feedback.
        headerProfileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
                AnimationUtils.scaleItemDown(headerProfileImageView, true, true, 0.92f, new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() instanceof LauncherActivity) {
                        }
                    }
                });
            }
        });

        // Pull-to-refresh is shown on the profile photo: the pull amount drives its animation, and
        // a started refresh posts RefreshAllRequestEvent. The refresh is ended from the
        // AllRefreshJobsCompleteEvent handler, which calls scrollView.endRefresh.
        scrollView.setRefreshListener(new PhysicalScrollView.RefreshListener() {
        @Override
        public void pulling(float amount) {
            headerProfileImageView.pull(amount);
        }

        @Override
        public void refreshStarted() {
            headerProfileImageView.startRefreshing();
            EventBus.getDefault().post(new RefreshAllRequestEvent());
        }

        @Override
        public void refreshEnded() {
            headerProfileImageView.stopRefreshing();
        }

        @Override
        public void released() {
            headerProfileImageView.release();
        }
        });

        // This runs after headerProfileImageView is assigned above, because both profile paths
        // write into that view.
        updateProfilePhotoBasedOnSettings();

        monthTextView = (TextView) headerRootView.findViewById(R.id.header_month);
        dayTextView = (TextView) headerRootView.findViewById(R.id.header_day);
        yearTextView = (TextView) headerRootView.findViewById(R.id.header_year);
        // Uses the system clock setting: "k:mm" in 24-hour mode, "h:mm" otherwise, with the am/pm
        // letter added later by updateTime.
        use24HourTime = DateFormat.is24HourFormat(getActivity());
        if (use24HourTime) {
            timeFormatter = "k:mm";
        } else {
            timeFormatter = "h:mm";
        }
        // Fills the date fields at once. Otherwise the header would stay blank until the first
        // time tick arrives.
        updateTime();

        tempTextView = (TextView) headerRootView.findViewById(R.id.header_temp);
        weatherIconImageView = (ImageView) headerRootView.findViewById(R.id.header_weather_icon);

        clockReceiver = new ClockTickReceiver();
        // ACTION_TIME_TICK is broadcast by the system once a minute. The receiver is registered on
        // the activity and must be unregistered in onDestroy.
        getActivity().registerReceiver(clockReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // The header, notification and feed adapters are merged in that order. getItemByKey on
        // this adapter resolves a row key to its object.
        adapter = new MergeAdapter();
        adapter.setHeader(headerRootView);

        notificationAdapter = new NotificationAdapter(getActivity(), false);
        adapter.addAdapter(notificationAdapter);

        feedAdapter = new FeedAdapter(getActivity(), false);
        adapter.addAdapter(feedAdapter);

        // The first identity list becomes the baseline. The scroll view gets the same list next,
        // so later listChanged diffs start from what it actually shows.
        currentList = adapter.getIdentityList();

        scrollView.setAdapter(adapter, currentList);
        notificationAdapter.setScrollView(scrollView);
        feedAdapter.setScrollView(scrollView);

        FragmentActivity activity = getActivity();
        // Swipe handling is set up only under LauncherActivity. Other methods here cast
        // getActivity() to LauncherActivity without this check, so they require that host.
        if (activity instanceof LauncherActivity) {
             ((LauncherActivity)activity).setupSwipe(scrollView);
        }

        // Pads the header for transparent system bars. SystemTransparencyChangedEvent repeats this
        // call when the setting changes.
        FlowUtils.sizeHeaderViewsForSystemBarTransparency(headerRootView, appSettings.isTransparentSystemBarsEnabled());

        // Every callback gets the row key, resolves it through adapter.getItemByKey, and handles
        // either a FlowNotificationWrapper (a system notification) or an Item (a feed entry).
        scrollView.setItemListener(new ItemListener() {
            @Override
            public void itemTapped(PhysicalScrollView view, View itemView, String key) {
                AnimationUtils.scaleItemDown(itemView, true, true);
            }

            @Override
            public void itemClicked(PhysicalScrollView view, final View itemView, final String key) {
                Util.log("Touch: item clicked: "+ System.currentTimeMillis());
                AnimationUtils.scaleItemUp(itemView, new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new FeedItemClickedEvent());
                        Object item = adapter.getItemByKey(key);
                        if (item instanceof FlowNotificationWrapper)
                        {
                            FlowNotificationWrapper flowNotificationWrapper = (FlowNotificationWrapper) item;
                            if (flowNotificationWrapper.notification.contentIntent != null) {
                                try {
                                    // An empty fill-in Intent and request code 0 are used, so the
                                    // PendingIntent fires with its own stored extras.
                                    flowNotificationWrapper.notification.contentIntent.send(getActivity(), 0, new Intent());
                                    // A bit test: it is true only when the auto-cancel bit is set
                                    // in the notification's flags.
                                    if ((flowNotificationWrapper.notification.flags & Notification.FLAG_AUTO_CANCEL) == Notification.FLAG_AUTO_CANCEL) {
                                        Util.log("Notification being launched has auto cancel flag, clearing notification.");
                                        clearNotification(flowNotificationWrapper);
                                    }
                                } catch (PendingIntent.CanceledException e) {
                                    Util.error("Sending contentIntent failed.");
                                }
                            }
                        }  else if (item instanceof Item) {
                            Log.d(Util.TAG, "Item clicked: " + key);
                            Item dataItem = (Item) item;
                            if (dataItem != null) {
                                if (appSettings.isOpenDirectlyInAppEnabled(dataItem.getServiceType())) {
                                    FlowUtils.openItemInAppWithFallback(activity, dataItem, true);
                                } else {
                                    ItemDetailActivity.launchActivity(activity, dataItem);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void itemDoubleClicked(PhysicalScrollView view, final View itemView, final String key) {
                Util.log("Touch: item double clicked: "+ System.currentTimeMillis());
                Object item = adapter.getItemByKey(key);
                if (item != null) {
                    if (item instanceof Item) {
                        final Item dataItem = (Item) item;
                        Util.log("Item double-clicked: " + key+", current like status from DB: "+dataItem.isUserLiked());
                        fadeLike(itemView, !dataItem.isUserLiked());
                        EventBus.getDefault().post(new LikeItemOnServiceEvent(dataItem, dataItem.isUserLiked() ? false : true));
                    } else if (item instanceof FlowNotificationWrapper) {
                        // Notifications have no like state, so a double tap behaves like a single
                        // click.
                        Util.log("Notification double-clicked, treating like a single tap.");
                        itemClicked(view, itemView, key);
                    }
                }
            }

            @Override
            public void itemLongPressed(PhysicalScrollView view, View itemView, String key) {
                Util.log("Touch: item long pressed: "+ System.currentTimeMillis());
                Object item = adapter.getItemByKey(key);
                if (item instanceof FlowNotificationWrapper) {
                    Log.d(Util.TAG, "Notification long-pressed: " + key);
                    clearNotification((FlowNotificationWrapper) item);
                } else if (item instanceof Item){
                    final Item dataItem = (Item) item;
                    Log.d(Util.TAG, "Data item long-pressed: " + key);
                    AndroidUtils.doStandardLongPressVibrate(getActivity());
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    // Inflated with no parent because the dialog supplies the container when
                    // setView is called.
                    View buttonLayout = inflater.inflate(R.layout.chunk_item_detail_action_buttons, null);
                    final ItemDetailActivity.ViewHolder viewHolder = new ItemDetailActivity.ViewHolder(buttonLayout);
                    // The buttons start in the item's current state. The secondary-action state is
                    // set only for services that support that action.
                    ItemDetailActivity.setItemLikeGraphicState(viewHolder, dataItem.isUserLiked(), false, false);
                    if (dataItem.getServiceType().getService().isSupportsSecondaryAction()) {
                        ItemDetailActivity.setItemSecondaryActionGraphicState(viewHolder, dataItem.isUserOptionalActionPerformed(), false, false);
                    }

                    viewHolder.openInBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlowUtils.openItemInAppWithFallback(activity, dataItem, true);
                            FlowApplication.sendAnalyticsEvent("Feed", "openInApp", "");
                        }
                    });
                    // Flips the like graphic with animation and posts the opposite of the item's
                    // current like state to the service.
                    viewHolder.likeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ItemDetailActivity.setItemLikeGraphicState(viewHolder, !dataItem.isUserLiked(), true, false);
                            EventBus.getDefault().post(new LikeItemOnServiceEvent(dataItem, dataItem.isUserLiked() ? false : true));
                            FlowApplication.sendAnalyticsEvent("Feed", "likePost", "");
                        }
                    });
                    // The reshare button appears only when the item's service supports a secondary
                    // action. Otherwise it is removed from the layout with GONE.
                    if (dataItem.getServiceType().getService().isSupportsSecondaryAction()) {
                        viewHolder.reshareBtn.setVisibility(View.VISIBLE);
                        viewHolder.reshareBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ItemDetailActivity.setItemSecondaryActionGraphicState(viewHolder, !dataItem.isUserOptionalActionPerformed(), true, false);
                                EventBus.getDefault().post(new SecondaryActionForItemOnServiceEvent(dataItem, !dataItem.isUserOptionalActionPerformed()));
                                FlowApplication.sendAnalyticsEvent("Feed", "resharePost", "");
                            }
                        });
                    } else {
                        viewHolder.reshareBtn.setVisibility(View.GONE);
                    }
                    viewHolder.shareBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dataItem.shareViaIntent(activity);
                            FlowApplication.sendAnalyticsEvent("Feed", "sharePost", "");
                        }
                    });

                    // The dialog shows only the custom button row, with no positive or negative
                    // buttons.
                    alertDialog.setView(buttonLayout);

                    alertDialog.show();
                }

            }

            @Override
            public void itemPressed(PhysicalScrollView view, View itemView, String key) {
                Util.log("Touch: item pressed: "+ System.currentTimeMillis());
                AnimationUtils.scaleItemDown(itemView, false, false);
            }

            @Override
            public void itemReleased(PhysicalScrollView view, View itemView, String key) {
                Util.log("Touch: item released: "+ System.currentTimeMillis());
                AnimationUtils.scaleItemUp(itemView, null);
            }
        });

        // The on-screen test button inserts one item, while the INSERT_TEST broadcast below
        // inserts ten.
        View testInsert = rootView.findViewById(R.id.test_insert);
        testInsert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                insertTestItem(view.getContext(), 1);
            }
        });
        View testDelete = rootView.findViewById(R.id.test_delete);
        testDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAllTestItems();
            }
        });

        // From here on the onEventMainThread methods receive bus events on the main thread. This
        // registration is matched by unregister in onDestroy.
        EventBus.getDefault().register(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.larvalabs.flow.INSERT_TEST");
        testInsertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                insertTestItem(context, 10);
            }
        };

        // Only senders that hold the TEST_ITEMS permission can reach these receivers.
        getActivity().registerReceiver(testInsertReceiver, intentFilter, "com.larvalabs.flow.permission.TEST_ITEMS", null);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("com.larvalabs.flow.DELETE_TEST");
        testDeleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleteAllTestItems();
            }
        };
        getActivity().registerReceiver(testDeleteReceiver, intentFilter2, "com.larvalabs.flow.permission.TEST_ITEMS", null);

        // Sticky events keep the last weather update posted before this fragment registered.
        // Replaying it fills the header at once instead of waiting for the next update.
        YahooWeatherUpdateEvent weatherDataEvent = EventBus.getDefault().getStickyEvent(YahooWeatherUpdateEvent.class);
        if (weatherDataEvent != null) {
            Util.log("Found sticky weather event, processing.");
            onEventMainThread(weatherDataEvent);
        } else {
            Util.log("No sticky weather event, assuming it will arrive as update shortly.");
        }
        // The same replay for the other weather event type, which has its own handler.
        WeatherUpdateEvent weatherDataEvent2 = EventBus.getDefault().getStickyEvent(WeatherUpdateEvent.class);
        if (weatherDataEvent2 != null) {
            Util.log("Found open weather sticky event, processing.");
            onEventMainThread(weatherDataEvent2);
        } else {
            Util.log("No sticky weather event, assuming it will arrive as update shortly.");
        }


        return rootView;
    }

    /**
     * Shows the placeholder only for a list of exactly one entry whose key is header_-1000.
     * Examples: null gives hidden; [header_-1000] gives shown; [header_-1000, any feed row] gives
     * hidden; a single entry with another key gives hidden.
     */
    public void updateEmptyFeedPlaceHolderVisibility(IdentityList currentList) {
        if (currentList == null || currentList.size() != 1) {
            setEmptyFeedPlaceHolderVisibility(false);
            return;
        }
        Identity identity = currentList.get(0);
        if (identity.key.equals("header_-1000")) {
            setEmptyFeedPlaceHolderVisibility(true);
            return;
        }
        setEmptyFeedPlaceHolderVisibility(false);
    }

    private void setEmptyFeedPlaceHolderVisibility(boolean visible) {
        imagePlaceHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
        titlePlaceHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
        subtitlePlaceHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void toggleDrawer() {
        scrollView.toggleDrawer();
    }

    /**
     * Notification keys clear the system notification, and Item keys are marked read. An unknown
     * key does neither, but the scroll view is invalidated in every case.
     */
    public void removeItem(String key) {
        Util.log("[REM] Remove Item for key: '"+key+"'.");
        Object item = adapter.getItemByKey(key);
        if (item instanceof  FlowNotificationWrapper) {
            Util.log("[REM] Clear notification.");
            clearNotification((FlowNotificationWrapper) item);
        } else if (item instanceof  Item) {
            deleteItem(key);
        }
        scrollView.invalidate();
    }

    /**
     * Passes true for removeFeedItemsFirst, so filtered-out feed rows leave the screen in a first
     * diff before the filtered feed is added back.
     */
    public void updateFeedFiltering(ArrayList<String> serviceIdFilter) {
        if (feedAdapter != null) {
            feedAdapter.setFeedServiceIdFilter(serviceIdFilter);
        }
        // want to remove items from the feed immediately when you filter them out so there isn't any confusion
        updateData(false, true);
        scrollView.invalidate();
    }

    /**
     * Marks the item read, saves it, and rebuilds the list so that it drops out of view. The
     * posted ItemMarkedReadEvent lets others offer undo, which the ItemMarkReadUndoEvent handler
     * reverses. The cast needs the key to map to an Item or to nothing; removeItem checks the type
     * before calling.
     */
    public void deleteItem(String key) {
        Item item = (Item) adapter.getItemByKey(key);
        if (item != null) {
            item.setRead(true);
            DatabaseManager.getInstance().updateItem(item);
            // want to remove items from the feed immediately when you read them so there isn't any confusion
            updateData(false);
            EventBus.getDefault().post(new ItemMarkedReadEvent(item));
        } else {
            Util.warn("Could not find item to delete: "+key);
        }
    }

    public void deleteAllTestItems() {
        // The baseline is re-read from the adapter before the delete, so the diff compares the
        // adapter's state just before and just after it.
        currentList = adapter.getIdentityList();
        Util.deleteTestItem();
        adapter.quietlyUpdate(false);
        IdentityList newList = adapter.getIdentityList();
        scrollView.listChanged(currentList, newList);
        currentList = newList;
    }

    /**
     * Runs Util.doSomeChanges count times, then performs the usual refresh-and-diff. Each step's
     * elapsed milliseconds are logged. The baseline is taken from the adapter only if currentList
     * is still null.
     */
    public void insertTestItem(Context context, int count) {

        long start = System.currentTimeMillis();
        if (currentList == null) {
            currentList = adapter.getIdentityList();
        }
        long delta = System.currentTimeMillis() - start;
        Util.log("Old identity list: "+delta);

        start = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            Util.doSomeChanges(context);
        }
        delta = System.currentTimeMillis() - start;
        Util.log("Create item: "+delta);

        start = System.currentTimeMillis();
        adapter.quietlyUpdate(false);
        delta = System.currentTimeMillis() - start;
        Util.log("Update adapter: "+delta);

        start = System.currentTimeMillis();
        IdentityList newList = adapter.getIdentityList();
        delta = System.currentTimeMillis() - start;
        Util.log("New identity list: "+delta);

        start = System.currentTimeMillis();
        scrollView.listChanged(currentList, newList);
        currentList = newList;
        delta = System.currentTimeMillis() - start;
        Util.log("Update scrollview: "+delta);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onViewCreated runs after onCreateView has set currentList, so the placeholder matches
        // the first list shown.
        super.onViewCreated(view, savedInstanceState);
        updateEmptyFeedPlaceHolderVisibility(currentList);
    }

    /**
     * Removal goes through the notification listener service's singleton. If that service instance
     * is null, the notification stays and a snackbar shows an error instead. That branch casts the
     * host to LauncherActivity.
     */
    public void clearNotification(final FlowNotificationWrapper item) {

        FlowNotificationListenerService flowNotificationListenerService = FlowNotificationListenerService.getInstance();
        Util.log("[REM] Clear notification");
        if (flowNotificationListenerService != null) {
            Util.log("[REM] Clear notification, instance not null");
            flowNotificationListenerService.removeNotification(item);
        } else {
            LauncherActivity activity = (LauncherActivity) getActivity();
            QuickLaunchView quickLaunchView = activity.getQuickLaunchView();
            // The snackbar listener is built around the quick-launch view from the activity.
            EventListener eventListener = FlowUtils.SnackBarEventListenerFactory.create(quickLaunchView);

            SnackbarManager.show(
                    Snackbar.with(getActivity())
                            .text(getActivity().getString(R.string.error_unable_to_remove_notification))
                            .eventListener(eventListener),
                    getActivity());
        }
    }

    public void resetTheme(ThemeUtils.Theme theme) {
        // Retheme applies the theme to rows already on screen after setUseTheme stores it.
        scrollView.setUseTheme(theme);
        scrollView.retheme();
    }

    public void updateData(boolean quickUpdate) {
        updateData(quickUpdate, false);
    }


    /**
     * Refreshes the adapter and animates the difference, updating currentList and the placeholder
     * each time. If removeFeedItemsFirst is true, a first diff moves to the adapter's clean list.
     * Example: [header, n1, f1, f2] becomes the clean list and those feed rows leave. The second
     * diff then moves from that list to the fresh full list. With a null adapter, before
     * onCreateView, nothing happens.
     */
    public void updateData(boolean quickUpdate, boolean removeFeedItemsFirst) {
        // if currentList is null, get the adapter's current identity list so this thing has a starting point
        if (currentList == null && adapter != null) {
            currentList = adapter.getIdentityList();
        }
        // if removeFeedItemsFirst == true, listChanged with removedFeedItems list so feed items disappear from screen immediately
        if (removeFeedItemsFirst && adapter != null) {
            IdentityList identityListWithoutFeedItems = adapter.getCleanIdentityList();
            // send listChanged with identityListWithoutFeedItems
            scrollView.listChanged(currentList, identityListWithoutFeedItems);
            // assign identityListWithoutFeedItems to currentList
            currentList = identityListWithoutFeedItems;
            updateEmptyFeedPlaceHolderVisibility(identityListWithoutFeedItems);
        }
        if (adapter != null) {
            adapter.quietlyUpdate(quickUpdate);
            IdentityList newList = adapter.getIdentityList();
            scrollView.listChanged(currentList, newList);
            currentList = newList;
            updateEmptyFeedPlaceHolderVisibility(newList);
        }

    }

    /**
     * Duration in milliseconds of each like-marker fade.
     */
    private static final long LIKE_FADE_TIME = 500;
    /**
     * Fades the item's liked marker in or out. Fade-in runs only when the marker view exists and
     * fadeIn is true. Every other case, including a missing marker, takes the fade-out branch,
     * which is why that branch checks for null. Fade-in makes the view visible at alpha 0 first
     * and forces alpha 1 at the end. Fade-out ends by making the view INVISIBLE.
     */
    private void fadeLike(View parent, boolean fadeIn) {
        View likedViewTmp;
        if ((likedViewTmp = parent.findViewById(R.id.liked)) != null && fadeIn) {
            likedViewTmp.setVisibility(View.VISIBLE);
            likedViewTmp.setAlpha(0);
            final View likedView = likedViewTmp;
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1.0f).setDuration(LIKE_FADE_TIME);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                    likedView.setAlpha((Float) updatedAnimation.getAnimatedValue());
                }

            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    likedView.setAlpha(1.0f);
                }
            });
            valueAnimator.start();
        } else {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(1.0f, 0).setDuration(LIKE_FADE_TIME);
            final View likedView = likedViewTmp;
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                    if (likedView != null) {
                        likedView.setAlpha((Float) updatedAnimation.getAnimatedValue());
                    }
                }

            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (likedView != null) {
                        likedView.setVisibility(View.INVISIBLE);
                    }
                }
            });
            valueAnimator.start();
        }
    }

    private void setProfileImageToUri(Uri profileUri) {
        headerProfileImageView.setImageURI(profileUri);
    }

    /**
     * The custom image is used only if the setting is on and a URI is stored. Otherwise the photo
     * from the phone's user profile is used.
     */
    private void updateProfilePhotoBasedOnSettings() {
        if (appSettings.isCustomProfileEnabled() && appSettings.getProfileImageUri() != null) {
            Util.log("Setting profile image to custom uri: "+appSettings.getProfileImageUri());
            headerProfileImageView.setImageURI(appSettings.getProfileImageUri());
        } else {
            setProfileImageToAccountPhoto();
        }
    }

    private void setProfileImageToAccountPhoto() {
        // If the database holds no phone profile, or the header view is not created yet, the
        // current image is left unchanged.
        PhoneUserProfile phoneUserProfile = DatabaseManager.getInstance().getPhoneUserProfile();
        if (phoneUserProfile != null) {
            if (headerProfileImageView != null) {
                headerProfileImageView.setImageURI(phoneUserProfile.getProfileUriAsUri());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Util.verbose("[HOME] On create image fragment, fragment=" + this + ", savedState=" + savedInstanceState);
        // Reset before the view is built so that a new instance loads widgets again on the first
        // AppsChangedEvent.
        widgetsLoaded = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These unregistrations undo the ones made in onCreateView, using the same receiver
        // instances, and need the activity to still be attached.
        EventBus.getDefault().unregister(this);
        getActivity().unregisterReceiver(testInsertReceiver);
        getActivity().unregisterReceiver(testDeleteReceiver);
        getActivity().unregisterReceiver(clockReceiver);
    }

    /**
     * While a full refresh is running, new-item counts are only added up, so the list is not
     * rebuilt for each job. Any other refresh updates the list at once.
     */
    public void onEventMainThread(DataRefreshedEvent ev) {
        Date date = Calendar.getInstance().getTime();
        Crashlytics.log(Log.DEBUG, "FRAGMENT", "Data Refresh received by ImageScrollerFragment: " + this + " at " + date + ".");
        // only refresh if this isn't a full refresh
        if (ev.partOfFullRefresh) {
            fullRefreshLoadedItemCount += ev.numberOfNewItems;
        } else {
            updateData(false);
        }
    }

    /**
     * Ends the pull-to-refresh animation. The database is pruned and the list rebuilt only if the
     * full refresh brought new items. Example: jobs reporting 2, 0 and 5 give 7, so both steps
     * run; all zeros give neither. The counter is reset in both cases.
     */
    public void onEventMainThread(AllRefreshJobsCompleteEvent ev) {
        scrollView.endRefresh();
        if (fullRefreshLoadedItemCount > 0) {
            DatabaseManager.getInstance().deleteOldItems(1000);
            updateData(false);
        }
        fullRefreshLoadedItemCount = 0;
    }

    public void onEventMainThread(PhoneUserProfileChanged ev) {
        updateProfilePhotoBasedOnSettings();
    }

    public void onEventMainThread(ProfileImageChangedEvent ev) {
        // A null URI means the custom image was removed, so the account photo from the phone
        // profile is shown.
        if (ev.imageUri == null) {
            setProfileImageToAccountPhoto();
        } else {
            setProfileImageToUri(ev.imageUri);
        }
    }

    public void onEventMainThread(ItemLikeChangedEvent ev) {
        Util.log("Item like notification received - eventually will refresh relevant item here.");
        String key = ev.item.getKey();
    }

    /**
     * Shows Celsius unless the Fahrenheit setting is on. Example: currentTempC 21 gives "21°". The
     * icon is tinted opaque white. Any exception is logged and reported, so bad weather data does
     * not break the screen.
     */
    public void onEventMainThread(YahooWeatherUpdateEvent event) {
        try {
            YahooWeatherUtil.WeatherInfo currentConditions = event.currentConditions;
            Util.log("Weather got current temperature of " + currentConditions.currentTempF);
            if (tempTextView != null) {
                String newTemp = currentConditions.currentTempC + "\u00B0";
                if (appSettings.isUsingFarhenheitUnits()) {
                    newTemp = currentConditions.currentTempF + "\u00B0";
                }
                tempTextView.setText(newTemp);
            }
            if (weatherIconImageView != null) {
                weatherIconImageView.setColorFilter(Color.argb(255, 255, 255, 255));
                ThemeUtils.Theme theme = appSettings.getCurrentTheme();
                Util.log("Current weather conditions: " + currentConditions.conditionCode + " : ");
                weatherIconImageView.setImageResource(WeatherUtils.getIcon(currentConditions.conditionCode, ""));
            }
        } catch (Exception e) {
            Util.error("Error updating weather.", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * The temperature is rounded before display. Example: 21.6 gives "22°". The unit follows the
     * same setting as the other handler, and the icon uses both the weather code and the icon URL.
     */
    public void onEventMainThread(WorldWeatherOnlineUpdateEvent event) {
        try {
            WorldWeatherOnlineInfo currentConditions = event.currentConditions;
            Util.log("Weather got current temperature of " + currentConditions.getTempF());
            if (tempTextView != null) {
                String newTemp = Math.round(currentConditions.getTempC()) + "\u00B0";
                if (appSettings.isUsingFarhenheitUnits()) {
                    newTemp = Math.round(currentConditions.getTempF()) + "\u00B0";
                }
                tempTextView.setText(newTemp);
            }
            if (weatherIconImageView != null) {
                weatherIconImageView.setColorFilter(Color.argb(255, 255, 255, 255));
                ThemeUtils.Theme theme = appSettings.getCurrentTheme();
                String conditionDesc = currentConditions.getWeatherDesc();
                Util.log("Current weather conditions: " + conditionDesc + " : " + currentConditions.getWeatherCode() + " : " + currentConditions.getWeatherIconUrl());
                weatherIconImageView.setImageResource(WeatherUtils.getIcon(currentConditions.getWeatherCode(), currentConditions.getWeatherIconUrl()));
            }
        } catch (Exception e) {
            Util.error("Error updating weather.", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Only the first weather entry is used. An empty array throws, and the exception is caught
     * below. The temperature is rounded with no unit switch here, and the location name goes into
     * tempRangeTextView. Any of these text views that is null is skipped.
     */
    public void onEventMainThread(WeatherUpdateEvent event) {
        try {
            OpenWeatherInfo.CurrentConditions currentConditions = event.currentConditions;
            Util.log("Weather got current temperature of "+currentConditions.main.temp+" for "+currentConditions.name);
            if (conditionsTextView != null) {
                conditionsTextView.setText(currentConditions.weather[0].main);
            }
            if (tempTextView != null) {
                String newTemp = Math.round(currentConditions.main.temp)+"\u00B0";
                tempTextView.setText(newTemp);
            }
            if (tempRangeTextView != null) {
                tempRangeTextView.setText(currentConditions.name);
            }
            if (weatherIconImageView != null) {
                weatherIconImageView.setColorFilter(Color.argb(255, 255, 255, 255));
                ThemeUtils.Theme theme = appSettings.getCurrentTheme();
                String conditionDesc = currentConditions.weather[0].main;
                Util.log("Current weather conditions: " + conditionDesc+" : "+currentConditions.weather[0].id+" : "+currentConditions.weather[0].icon);
                weatherIconImageView.setImageResource(WeatherUtils.getIcon(currentConditions.weather[0].id, currentConditions.weather[0].icon));
            }
        } catch (Exception e) {
            Util.error("Error updating weather.", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Reverses deleteItem: the item is marked unread, saved, and the list rebuilt so the item
     * returns.
     */
    public void onEventMainThread(ItemMarkReadUndoEvent ev) {
        Util.log("Item undo mark read.");
        ev.item.setRead(false);
        DatabaseManager.getInstance().updateItem(ev.item);
        updateData(false);
    }

    public void onEventMainThread(SwipeAwayItemEvent ev) {
        removeItem(ev.key);
    }

    /**
     * Re-pads the header and asks both views for a new layout. It then re-posts the current theme
     * so that listeners to ThemeChangedEvent apply it again.
     */
    public void onEventMainThread(SystemTransparencyChangedEvent ev) {
        FlowUtils.sizeHeaderViewsForSystemBarTransparency(headerRootView, ev.transparent);
        rootView.requestLayout();
        scrollView.requestLayout();
        EventBus.getDefault().post(new ThemeChangedEvent(appSettings.getCurrentTheme()));
    }

    public void onEventMainThread(NotificationRemovedEvent ev) {
        reloadNotifications();
    }

    public void onEventMainThread(NotificationAddedEvent ev) {
        reloadNotifications();
    }

    /**
     * The fragment passes itself so that the loaded widgets can be added to it. The flag keeps
     * later app changes from loading them again.
     */
    public void onEventMainThread(AppsChangedEvent ev) {
        if (!widgetsLoaded) {
            // load the widgets only once
            ((LauncherActivity) getActivity()).loadWidgets(this);
            widgetsLoaded = true;
        }
    }

    public MergeAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Util.log("RESULT "+requestCode+" / "+intent);
    }

    /**
     * Formats the current moment into the header fields, skipping any that are null. Example: "dd"
     * gives "07", "MMM" gives an uppercased locale month name, and in 12-hour mode the time gets
     * the first am/pm letter, as in "3:05" plus "p". Errors are logged and reported instead of
     * being thrown.
     */
    public void updateTime() {
        try {
            Calendar c = Calendar.getInstance();
            if (dayTextView != null) {
                String day = DateFormat.format(dayMonthFormatter, c).toString();
                String dow = DateFormat.format(dowFormatter, c).toString().toUpperCase();
                dayTextView.setText(day);
            }
            if (monthTextView != null) {
                String month = DateFormat.format(monthFormatter, c).toString().toUpperCase();
                monthTextView.setText(month);
            }
            if (yearTextView != null) {
                String year = DateFormat.format(yearFormatter, c).toString().toUpperCase();
                yearTextView.setText(year);
            }
            if (timeTextView != null) {
                String timeText = DateFormat.format(timeFormatter, c).toString();
                timeTextView.setText(timeText);
                String ampm = DateFormat.format(ampmFormatter, c).toString().toLowerCase().substring(0, 1);
                if (!use24HourTime) {
                    timeTextView.setText(timeTextView.getText() + ampm);
                }
                int hour = c.get(Calendar.HOUR_OF_DAY);
            }
            // headerRootView must already exist, which holds because onCreateView calls this only
            // after inflating the header.
            headerRootView.invalidate();
        } catch (Exception e) {
            Util.error("Error updating time.", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Adds or removes one widget host view, then tells the scroll view that the drawer's content
     * changed so it can measure it again.
     */
    public void onEventMainThread(WidgetEvent event) {
        AppWidgetHostView view = event.view;
        if (event.addOrRemove) {
            addWidget(view);
        } else {
            widgetParent.removeView(view);
        }
        scrollView.drawerChanged();
    }

    /**
     * Puts a widget at the top of the drawer with a height rounded up to whole units of
     * widget_size_minimum. Example with a 100px unit: a resizable widget with stored size 0 and
     * minHeight 150 gives 150, which rounds to 200; stored size 60 is raised to 100, which stays
     * 100. A fixed widget with minHeight 150 and padding 8+8 gives 166, which rounds to 200.
     * Resizable widgets need a Widget row in the database.
     */
    public void addWidget(AppWidgetHostView view) {
        if (view.getParent() != null) {
            // A view can only have one parent, so detach it from the old one first.
            ViewGroup oldParent = (ViewGroup) view.getParent();
            Util.log("[WIDGETLIFE] Removing widget from an old parent: " + view.getParent() + ", Fragment: " + this);
            oldParent.removeView(view);
        }
        Util.log("[WIDGETLIFE] Adding widget to parent: " + widgetParent + ", Fragment: " + this);
        AppWidgetProviderInfo info = view.getAppWidgetInfo();
        Rect padding = AppWidgetHostView.getDefaultPaddingForWidget(getActivity(), info.provider, null);
        int minHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.widget_size_minimum);
        int id = view.getAppWidgetId();
        Widget widgetObj = DatabaseManager.getInstance().getWidget(id);
        int height = 0;
        // Only vertical or both-axis resize modes count as resizable. For those, the stored size
        // overrides the provider's minimum height.
        boolean resizable = info.resizeMode == AppWidgetProviderInfo.RESIZE_VERTICAL || info.resizeMode == AppWidgetProviderInfo.RESIZE_BOTH;
        if (resizable) {
            if (widgetObj.getSize() == 0) {
                height = info.minHeight;
            } else {
                height = widgetObj.getSize();
            }
            if (height < minHeight) {
                height = minHeight;
            }
        } else {
            height = info.minHeight + padding.top + padding.bottom;
        }
        // Round the height up to a whole multiple of the minimum widget size.
        float pheight = height / (float) minHeight;
        int units = (int) Math.ceil(pheight);
        height = units * minHeight;
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // updateAppWidgetSize exists from API 16. Pixels are divided by density, so 200px at
        // density 2 gives 100dp. The width is widgetParent's current width, which is 0 before that
        // view is laid out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The sizes are given in dp.
            float density = getResources().getDisplayMetrics().density;
            view.updateAppWidgetSize(null, (int) (widgetParent.getWidth() / density), (int) (height / density), (int) (widgetParent.getWidth() / density), (int) (height / density));
        }
        // Index 0 puts the newest widget above the existing ones.
        widgetParent.addView(view, 0, params);
    }

    public void onEventMainThread(CloseDrawerEvent event) {
        scrollView.closeDrawer();
    }

    public void onEventMainThread(OpenDrawerEvent event) {
        scrollView.openDrawer();
    }

    public void onEventMainThread(MeasureWidgetsEvent event) {
        scrollView.drawerResized();
    }

    public void onEventMainThread(WidgetsChangedEvent event) {
        scrollView.drawerChanged();
    }

    public void onEventMainThread(ShowWidgetsChangedEvent event) {
        // The handler acts only on a real change. It shows or hides the drawer and attaches or
        // detaches it, then makes the scroll view re-measure and reinitialize.
        if (event.showWidgets != widgetsEnabled) {
            widgetsEnabled = event.showWidgets;
            if (widgetsEnabled) {
                widgetDrawer.setVisibility(View.VISIBLE);
                scrollView.setDrawer(widgetDrawer);
            } else {
                widgetDrawer.setVisibility(View.GONE);
                scrollView.setDrawer(null);
            }
            scrollView.drawerChanged();
            scrollView.reinitialize();
        }
    }


    /**
     * An inner class, so it can call the fragment's updateTime. The action check accepts a tick, a
     * time change or a time-zone change.
     */
    public class ClockTickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK) || intent.getAction().equals(Intent.ACTION_TIME_CHANGED) || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                updateTime();
            }
        }
    }
}
