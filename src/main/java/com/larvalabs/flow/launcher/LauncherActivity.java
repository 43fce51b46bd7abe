/*
 * The launcher's home screen. It hosts a two-page pager, with the image/feed scroller on page 0
 * and the app grid on page 1, together with the quick-launch ring, a full-screen app search
 * overlay, a feed-filter drawer and a step-by-step tutorial. Installed apps are queried on a
 * background HandlerThread in loadAllApps, and the finished lists are swapped in on the UI thread,
 * after which AppsChangedEvent refreshes the ring and the search adapter. Most coordination runs
 * through the default EventBus: the activity registers in onCreate, unregisters in onDestroy, and
 * reacts in its many onEventMainThread handlers. Feed-filter state lives in parallel lists indexed
 * by position in feedFilters, and tutorial progress is a state machine whose ordinal is saved on
 * every dispatchTutorial call.
 */
package com.larvalabs.flow.launcher;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.larvalabs.AccountUtils;
import com.larvalabs.AndroidUtils;
import com.larvalabs.FlowUtils;
import com.larvalabs.UserProfileLoader;
import com.larvalabs.flow.AppScrollerFragment;
import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.DataService;
import com.larvalabs.flow.DatabaseManager;
import com.larvalabs.flow.FeedsActivity;
import com.larvalabs.flow.FlowApplication;
import com.larvalabs.flow.IdentityList;
import com.larvalabs.flow.ImageScrollerFragment;
import com.larvalabs.flow.IntroActivity;
import com.larvalabs.flow.PreferenceActivity;
import com.larvalabs.flow.QuickLaunchView;
import com.larvalabs.flow.R;
import com.larvalabs.flow.SwipeAwayLayout;
import com.larvalabs.flow.TwitterUtil;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.event.AppHiddenChangeEvent;
import com.larvalabs.flow.event.AppLaunchedEvent;
import com.larvalabs.flow.event.AppSelectedEvent;
import com.larvalabs.flow.event.AppsChangedEvent;
import com.larvalabs.flow.event.CloseDrawerEvent;
import com.larvalabs.flow.event.EmptyQuickLaunchTappedEvent;
import com.larvalabs.flow.event.FeedFilterUpdateEvent;
import com.larvalabs.flow.event.FeedItemClickedEvent;
import com.larvalabs.flow.event.FeedServiceEnabledToggleEvent;
import com.larvalabs.flow.event.HandednessChangedEvent;
import com.larvalabs.flow.event.IconPackSelectedEvent;
import com.larvalabs.flow.event.ItemMarkReadUndoEvent;
import com.larvalabs.flow.event.ItemMarkedReadEvent;
import com.larvalabs.flow.event.JumpedToHomeEvent;
import com.larvalabs.flow.event.MainPagerChangingPageEvent;
import com.larvalabs.flow.event.MainPagerPageChangedEvent;
import com.larvalabs.flow.event.OpenDrawerEvent;
import com.larvalabs.flow.event.PhoneUserProfileChanged;
import com.larvalabs.flow.event.QuickLaunchStateChangeEvent;
import com.larvalabs.flow.event.RefreshAllRequestEvent;
import com.larvalabs.flow.event.ReorderShortCutEvent;
import com.larvalabs.flow.event.RequestRemoveShortcutEvent;
import com.larvalabs.flow.event.ServiceConnectionStateEvent;
import com.larvalabs.flow.event.ShortcutChangeEvent;
import com.larvalabs.flow.event.SystemTransparencyChangedEvent;
import com.larvalabs.flow.event.ThemeChangedEvent;
import com.larvalabs.flow.event.WallpaperImageChangedEvent;
import com.larvalabs.flow.event.WallpaperInvalidatedEvent;
import com.larvalabs.flow.event.WidgetEvent;
import com.larvalabs.flow.favorites.AppModel;
import com.larvalabs.flow.favorites.Favorites;
import com.larvalabs.flow.favorites.FavoritesLoader;
import com.larvalabs.flow.instagram.InstagramUtils;
import com.larvalabs.flow.model.AppShortcut;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.model.PhoneUserProfile;
import com.larvalabs.flow.model.Widget;
import com.larvalabs.flow.pager.ViewPagerBlurParallax;
import com.larvalabs.flow.theme.ThemeUtils;
import com.larvalabs.flow.util.AnimationUtils;
import com.larvalabs.widgets.HomerAppWidgetHost;
import com.larvalabs.widgets.ItemListener;
import com.larvalabs.widgets.PhysicalScrollView;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.EventListener;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * Implements the loader callbacks for the user-profile loader started with id 0 in onCreate; the
 * loaded profile is stored as a PhoneUserProfile and announced on the event bus.
 */
public class LauncherActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<AccountUtils.UserProfile> {

	private static final String TAG = "flow";

	/**
	 * Holds ComponentName.toString() forms of the apps seeded into the ring on first launch, when
	 * no favorites are found; loadAllApps matches them exactly against
	 * appInfo.componentName.toString(), so each entry must keep the "ComponentInfo{package/class}"
	 * shape.
	 */
	private static final HashSet<String> INITIAL_QUICK_LAUNCH_APPS = new HashSet<String>();
	static {
		// Note that only extremely "common" apps that are very intuitive should be added here.
		INITIAL_QUICK_LAUNCH_APPS.add("ComponentInfo{com.google.android.gm/com.google.android.gm.ConversationListActivityGmail}"); // Gmail
		INITIAL_QUICK_LAUNCH_APPS.add("ComponentInfo{com.google.android.dialer/com.google.android.dialer.extensions.GoogleDialtactsActivity}"); // Phone
        // Two phone entries are listed; whichever matches an installed activity is seeded, and if
        // both match, both are added.
        INITIAL_QUICK_LAUNCH_APPS.add("ComponentInfo{com.android.dialer/com.android.dialer.DialtactsActivity}"); // Phone
		INITIAL_QUICK_LAUNCH_APPS.add("ComponentInfo{com.google.android.talk/com.google.android.talk.SigningInActivity}"); // Hangouts
	}

	/**
	 * Request codes routed in onActivityResult: a pick result goes to addAppWidget, and a
	 * create/configure result goes to completeAddAppWidget.
	 */
	private static final int REQUEST_CREATE_APPWIDGET = 5;
	private static final int REQUEST_PICK_APPWIDGET = 9;
	private static final boolean DEBUG_LOADERS = true;
    /**
     * Host id handed to HomerAppWidgetHost; every widget id allocated in pickWidget comes from
     * this host.
     */
    static final int APPWIDGET_HOST_ID = 2049;
    /**
     * EXTRA_CUSTOM_WIDGET and SEARCH_WIDGET form the key/value pair in the custom extras of the
     * pick intent; addAppWidget checks for them to recognise the custom entry and release its id.
     */
    static final String EXTRA_CUSTOM_WIDGET = "custom_widget";
    static final String SEARCH_WIDGET = "search_widget";
    private SwipeAwayLayout rootView;

    private AppsSearchAdapter appSearchAdapter;
    private View appSearchContainer;
    private PhysicalScrollView appSearchGrid;
    private EditText searchField;
    private ImageView searchBackImg;
    private ImageView searchClearImg;
    /**
     * True while the search overlay is shown; it is set in showAppSearchAndGainFocus and cleared
     * in clearAndCloseAppSearch, and onBackPressed and the JumpedToHomeEvent handler check it.
     */
    private boolean isSearchActive;
    private CharSequence origSearchText;
    /**
     * Shared by appSearchAdapter and appSearchGrid, both of which are given this same instance in
     * initAppSearchViews.
     */
    private IdentityList identityList;
	private AppWidgetManager appWidgetManager;
	private HomerAppWidgetHost appWidgetHost;

	private ViewPagerBlurParallax mPager;
	private LauncherPagerAdapter mPagerAdapter;
	private WallpaperChangedReceiver mWallpaperChangedReceiver;
	/**
	 * Set just before the theme's default wallpaper is applied, so that WallpaperChangedReceiver
	 * treats the next wallpaper broadcast as the app's own change rather than a user-chosen custom
	 * wallpaper.
	 */
	private boolean mPendingSetDefaultWallpaper;

	/**
	 * Boxed flag for whether the feed-filter drawer is open; initFeedFilterViews sets it to false,
	 * and setFeedFilterVisible updates it only when a request to open is not refused.
	 */
	private Boolean isFeedFilterVisible;

	/**
	 * Two parallel app lists: one uses mAppFilter and the other uses HideHiddenAppFilter.
	 * getAppsList picks between them by the show-hidden setting, and loadAllApps replaces both
	 * together on the UI thread.
	 */
	private AllAppsList mBgAllAppsList;
	private AllAppsList mBgVisibleAppsList;
	private AppFilter mAppFilter;
	private AppFilter mVisibleAppFilter;
	/**
	 * Label cache keyed by component, shared between ShortcutNameComparator and every AppInfo
	 * built in loadAllApps, so each label is loaded from the package manager at most once while
	 * the cache lives.
	 */
	private HashMap<Object, CharSequence> mLabelCache;
	private IconCache mIconCache;
	/**
	 * Posts to the "APP_LOADER" thread created in onCreate; app reloads and loadSettingsRunnable
	 * run there, and onDestroy quits its looper.
	 */
	private Handler backgroundHandler;

	/** View that allows apps to be launched. */
	private QuickLaunchView quickLaunchView;
	private PackageChangeReceiver packageChangeReceiver;
	private AppSettings settings;

	private View feedFilterOverlay;
	private View feedFilterContainer;
	private FloatingActionButton twitterFeedFilterButton;
	private FloatingActionButton tumblrFeedFilterButton;
	private FloatingActionButton feedlyFeedFilterButton;
	private FloatingActionButton redditFeedFilterButton;
	private FloatingActionButton instagramFeedFilterButton;
	private FloatingActionButton doneFeedFilterButton;
	private TextView mFeedFilterTitle;
	/**
	 * feedFilterButtons, feedFilterLabels and feedFilterEnabledFlags are parallel to feedFilters:
	 * index i in each refers to the same service, so any reordering has to be made in all of them
	 * and in the index switches of the event handlers.
	 */
	private ArrayList<FloatingActionButton> feedFilterButtons;
	private ArrayList<TextView> feedFilterLabels;
	/**
	 * Service ids whose positions 0 to 4 fix the indexes used by the click listeners, by
	 * initFeedFilterFlags and by the dataType-to-index switches.
	 */
	private final String[] feedFilters = {
			"twitter",
			"tumblr",
			"feedly",
			"reddit",
			"instagram"
	};
	private ArrayList<Boolean> feedFilterEnabledFlags;
    /**
     * Service ids currently selected, in the order they were toggled on rather than in feedFilters
     * order; this list is what gets saved and broadcast.
     */
    private ArrayList<String> mFeedFilterSelectedItems = new ArrayList<>();
    /**
     * Copy of the selection taken when the drawer opens. refreshFilteredFeeds compares the two
     * arrays element by element, so the same set in a new order counts as a change: opening with
     * [twitter, reddit], then turning twitter off and on, gives [reddit, twitter], which is saved
     * and posted.
     */
    private ArrayList<String> mFeedFilterSelectedItemsOnOpen = new ArrayList<>();
	/**
	 * Tracks the soft-keyboard state guessed by the layout listener in onCreate, so that each show
	 * or hide is acted on only once.
	 */
	private boolean keyboardVisible = false;

	/**
	 * Pager fragments keyed by position, filled in instantiateItem and cleared in destroyItem; the
	 * fragment getters return null while a page has no fragment.
	 */
	private SparseArray<Fragment> registeredFragments = new SparseArray<>();

	private View tutorialContainer;

	/**
	 * Current tutorial step; dispatchTutorial stores its ordinal in AppSettings, and initTutorial
	 * reads it back at startup.
	 */
	private TutorialState mTutorialState;
	private TourGuide mCurrentTourGuide;

	/**
	 * The declaration order must stay as it is, because the persisted value is the ordinal and
	 * fromInteger maps 0 to 5 back in this same order.
	 */
	private static enum TutorialState {
		BEGIN,
		QUICK_LAUNCH,
		QUICK_LAUNCH_DISMISSED,
		APP_DRAWER,
		SETTINGS,
		END;

		/**
		 * Turns a stored ordinal back into a step; any value outside 0 to 5 yields null.
		 */
		public static TutorialState fromInteger(int x) {
			TutorialState state = null;
			switch(x) {
				case 0:
					state = BEGIN;
					break;
				case 1:
					state = QUICK_LAUNCH;
					break;
				case 2:
					state = QUICK_LAUNCH_DISMISSED;
					break;
				case 3:
					state = APP_DRAWER;
					break;
				case 4:
					state = SETTINGS;
					break;
				case 5:
					state = END;
					break;
			}
			return state;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.verbose("[LIFECYCLE] onCreate " + this + ", App:" + getApplication());
		Util.verbose("[HOME] onCreate " + this + ", App:" + getApplication() + ", Activity=" + this + ", savedState=" + savedInstanceState);

		// Read first because updateAppSearchTopPadding, called from initAppSearchViews later in
		// onCreate and from every onResume, skips all work while this is 0.
		mStatusBarHeight = getStatusBarHeight();
		((FlowApplication) getApplication()).registerActivity(this);

		appWidgetManager = AppWidgetManager.getInstance(this);
		appWidgetHost = new HomerAppWidgetHost(this, APPWIDGET_HOST_ID);
		try {
			appWidgetHost.startListening();
		} catch (RuntimeException e) {
			// The widget host can fail to start listening; carry on without it.
			Log.w(TAG, "appWidgetHost failed startListening. " + e.getMessage());
		}
		settings = new AppSettings(this);
		// The platform requires window features to be requested before setContentView, so these
		// two calls must stay in this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_launcher);

		mLabelCache = new HashMap<Object, CharSequence>();
		mIconCache = new IconCache(this);
		mAppFilter = AppFilter.loadByName("");
		mBgAllAppsList = new AllAppsList(mIconCache, mAppFilter);
		mVisibleAppFilter = new HideHiddenAppFilter();
		mBgVisibleAppsList = new AllAppsList(mIconCache, mVisibleAppFilter);

		// The thread is started before its looper is taken; the Handler built on that looper then
		// runs app reloads and loadSettingsRunnable off the main thread.
		HandlerThread handlerThread = new HandlerThread("APP_LOADER");
		handlerThread.start();
		backgroundHandler = new Handler(handlerThread.getLooper());

		settings.getCurrentTheme();

		quickLaunchView = (QuickLaunchView) findViewById(R.id.quick_launch);
		quickLaunchView.setActivity(this);
		quickLaunchView.setLeftHanded(settings.isLeftHanded());
		// The ring starts in LOADING mode; reset() at the end of onCreate and later mode changes
		// from page events take it out of that mode.
		quickLaunchView.setMode(QuickLaunchView.Mode.LOADING);
		quickLaunchView.setListener(new QuickLaunchView.QuickLauncherListener() {
			@Override
			public void transition(QuickLaunchView.Mode mode, QuickLaunchView.State state) {
				Util.log("QL transition " + mode + ", " + state);
			}

			@Override
			public void mainIconTapped(QuickLaunchView.Mode mode, QuickLaunchView.State state) {
				// UNDO mode is entered by the ItemMarkedReadEvent handler, which also saves
				// undoItem; tapping the main icon posts the undo for that item, returns to LAUNCH
				// mode and dismisses the snackbar.
				if (mode == QuickLaunchView.Mode.UNDO) {
					EventBus.getDefault().post(new ItemMarkReadUndoEvent(undoItem));
					quickLaunchView.setMode(QuickLaunchView.Mode.LAUNCH);
                    SnackbarManager.dismiss();
                } else if (mode == QuickLaunchView.Mode.SEARCH && state == QuickLaunchView.State.CLOSED) {
                    showAppSearchAndGainFocus();
                } else if (mode == QuickLaunchView.Mode.SEARCH && state == QuickLaunchView.State.OPEN) {
                    clearAndCloseAppSearch();
                }
			}

            @Override
            public void mainIconLongPress(QuickLaunchView.Mode mode) {
                showAppSearchAndGainFocus();
            }

			@Override
			public void appTapped(AppInfo shortcutInfo) {
                // The launch count is keyed by package name and incremented before the launch; the
                // search grid's click path does the same.
                String packageName = AppShortcut.getPackageNameFromAppData(shortcutInfo);
                int launchCount = DatabaseManager.getInstance().incrementLaunchCount(packageName);
                Util.log("Launch count now " + launchCount + " for " + packageName);
                AndroidUtils.launchAppNewTask(LauncherActivity.this, shortcutInfo.intent);
				// The AppLaunchedEvent handler closes the app search overlay, so launching from
				// the ring also leaves search.
				EventBus.getDefault().post(new AppLaunchedEvent());
			}

			@Override
			public void appDragStart(AppInfo shortcutInfo) {
			}

			@Override
			public void appDragEnd(AppInfo icon) {
			}
        
			@Override
			public void removeShortcut(AppInfo shortcutInfo) {
				LauncherActivity.this.removeShortcut(shortcutInfo);
			}

			@Override
			public void shortcutsReordered(ArrayList<QuickLaunchView.Icon> icons) {
				DatabaseManager dm = DatabaseManager.getInstance();
				for (int i=1; i < icons.size(); i++) {
					QuickLaunchView.Icon icon = icons.get(i);
					AppShortcut shortcut = dm.getAppShortcut(icon.appInfo);
					if (shortcut != null) {
						shortcut.setPosition(icon.getIndex() - 1);
						dm.updateAppShortcut(shortcut);
					} else {
						Util.warn("DIDN'T FIND SHORTCUT FOR " + icon.appInfo.componentName);
					}
				}
			}

			@Override
			public void onFling(float velocityX, float velocityY, QuickLaunchView.State state) {
				// A fling that is mostly horizontal and leftward goes to the app grid; for example
				// velocity (-900, 200) selects page 1. Any other fling on page 0 with the ring
				// closed toggles the feed-filter drawer.
				if (Math.abs(velocityX) > Math.abs(velocityY) && velocityX < 0) {
					mPager.setCurrentItem(1);
				} else if (mPager.getCurrentItem() == 0 && state == QuickLaunchView.State.CLOSED)
				{
					setFeedFilterVisible(!isFeedFilterVisible);
				}
			}
		});
        mPager = (ViewPagerBlurParallax) findViewById(R.id.pager);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			int currentPage;
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Passes the partial page offset to the ring and refreshes the app scroller on
				// every scroll frame.
				quickLaunchView.setScrollPosition(positionOffset);
				getAppScrollerFragment().updateScroller();
			}

			@Override
			public void onPageSelected(int position) {
				EventBus.getDefault().post(new MainPagerPageChangedEvent(position));
				currentPage = position;
                SnackbarManager.dismiss();

				// Reaching page 1 while the app-drawer tip is showing clears its overlay and moves
				// to SETTINGS. dispatchTutorial shows the settings tip only on page 0, so that tip
				// appears when the user comes back to page 0.
				if(position == 1 && mTutorialState == TutorialState.APP_DRAWER) {
					if(mCurrentTourGuide.getOverlay() != null) {
						mCurrentTourGuide.cleanUp();
					}
					mTutorialState = TutorialState.SETTINGS;
					dispatchTutorial();
				} else if(position == 0 && mTutorialState == TutorialState.SETTINGS) {
					dispatchTutorial();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_SETTLING || state == ViewPager.SCROLL_STATE_IDLE)
				{
					if (currentPage == 1)
					{

					}
				}
			}
		});
        // Fragments come only from this adapter; each instantiated page is recorded in
        // registeredFragments for getAppScrollerFragment and getImageScrollerFragment.
        mPagerAdapter = new LauncherPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        packageChangeReceiver = new PackageChangeReceiver();
        // Must follow the construction of packageChangeReceiver, because registerReceivers passes
        // that field to registerReceiver; the wallpaper receiver is created inside
        // registerReceivers.
        registerReceivers();

		// From here the onEventMainThread handlers can receive events; the matching unregister is
		// in onDestroy.
		EventBus.getDefault().register(this);

		// Loader id 0 with an empty bundle; onCreateLoader builds a UserProfileLoader, and
		// onLoadFinished stores the result.
		getSupportLoaderManager().initLoader(0, Bundle.EMPTY, this);

		rootView = (SwipeAwayLayout) findViewById(R.id.root_view);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout()
			{
				// Compares the full window height with this layout's height; when the soft
				// keyboard resizes the layout the difference grows. For example, 1920 minus 1100
				// is 820, which is over 100, so the keyboard counts as visible. When it falls back
				// to 100 or less, the ring is closed once.
				int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
				if (heightDiff > 100)
				{
					if (!keyboardVisible)
					{
						Util.log("KEYBOARD visible.");
						keyboardVisible = true;
					}
				}
				else
				{
					if (keyboardVisible)
					{
						Util.log("KEYBOARD hidden");
						quickLaunchView.close();
						keyboardVisible = false;
					}
				}
			}
		});
		// The swipe layout gets the pager here; setupSwipe later supplies the scroll view it works
		// with.
		rootView.setViewPager(mPager);
		quickLaunchView.reset();
		sendLauncherUriAuthority();
		Util.verbose("[HOME] END OF onCreate " + this + ", App:" + getApplication() + ", Activity=" + this + ", savedState=" + savedInstanceState);
		// These three run last: app search needs mStatusBarHeight and settings, the feed filter
		// needs the ring's handedness, and the tutorial may show tips over views that exist by
		// now. initFeedFilterViews also gives isFeedFilterVisible its first value, which onFling
		// reads.
		initAppSearchViews();
		initFeedFilterViews();
		initTutorial();
	}

	/**
	 * Shows the tutorial container only if the tutorial hasn't been finished, and dispatches at
	 * once only at BEGIN. An APP_DRAWER step is shown again from onResume, and the other steps
	 * move on through pager and ring events.
	 */
	private void initTutorial() {
		tutorialContainer = findViewById(R.id.tooltips_container);
		tutorialContainer.setVisibility(View.GONE);

		int tutorialStateInt = getAppSettings().getTutorialState();
		mTutorialState = TutorialState.fromInteger(tutorialStateInt);

		if (getAppSettings().hasSeenTutorial()) {
			tutorialContainer.setVisibility(View.GONE);
		} else {
			tutorialContainer.setVisibility(View.VISIBLE);
			if (mTutorialState == TutorialState.BEGIN) {
				dispatchTutorial();
			}
		}
	}

	/**
	 * Builds the widgets for the current hand side, then the flags from the saved listing, then
	 * the listeners. Running each flag through updateFeedFilterServiceState colours the buttons
	 * and rebuilds mFeedFilterSelectedItems, which starts empty, in feedFilters order.
	 */
	private void initFeedFilterViews() {
		ArrayList<String> feedFilterPref = getAppSettings().getFeedFilterListing();
		initFeedFilterWidgets(quickLaunchView.isLeftHanded());
		initFeedFilterFlags(feedFilterPref);
		initFeedFilterClickListeners();
		initFeedFilterLongClickListeners();
		for (int i = 0; i < feedFilters.length; i++) {
			boolean flag = feedFilterEnabledFlags.get(i);
			updateFeedFilterServiceState(i, flag);
		}
		isFeedFilterVisible = false;
		feedFilterContainer.setVisibility(View.GONE);
	}

	/**
	 * Flags follow feedFilters order; a saved listing of ["reddit", "twitter"] gives [true, false,
	 * false, true, false].
	 */
	private void initFeedFilterFlags(ArrayList<String> feedFilterPref) {
		feedFilterEnabledFlags = new ArrayList<>();
		feedFilterEnabledFlags.add(feedFilterPref.contains("twitter"));
		feedFilterEnabledFlags.add(feedFilterPref.contains("tumblr"));
		feedFilterEnabledFlags.add(feedFilterPref.contains("feedly"));
		feedFilterEnabledFlags.add(feedFilterPref.contains("reddit"));
		feedFilterEnabledFlags.add(feedFilterPref.contains("instagram"));
	}

	/**
	 * Picks the left or right container by handedness and hides the other one. All button, label
	 * and title fields and both lists are pointed at the chosen container, which is why the
	 * HandednessChangedEvent handler calls this again and rebinds the listeners.
	 */
	private void initFeedFilterWidgets(boolean leftHanded) {
		View leftFilterContainer = findViewById(R.id.feed_filter_container_left);
		View rightFilterContainer = findViewById(R.id.feed_filter_container_right);
		if (leftHanded) {
			feedFilterContainer = leftFilterContainer;
			rightFilterContainer.setVisibility(View.GONE);
		} else {
			feedFilterContainer = rightFilterContainer;
			leftFilterContainer.setVisibility(View.GONE);
		}
		feedFilterOverlay = feedFilterContainer.findViewById(R.id.feed_filter_overlay);
		twitterFeedFilterButton = (FloatingActionButton) feedFilterContainer.findViewById(R.id.twitter_filter_button);
		tumblrFeedFilterButton = (FloatingActionButton) feedFilterContainer.findViewById(R.id.tumblr_filter_button);
		feedlyFeedFilterButton = (FloatingActionButton) feedFilterContainer.findViewById(R.id.feedly_filter_button);
		redditFeedFilterButton = (FloatingActionButton) feedFilterContainer.findViewById(R.id.reddit_filter_button);
		instagramFeedFilterButton = (FloatingActionButton) feedFilterContainer.findViewById(R.id.instagram_filter_button);
		doneFeedFilterButton = (FloatingActionButton) feedFilterContainer.findViewById(R.id.done_filter_button);
		feedFilterButtons = new ArrayList<>();
		feedFilterButtons.add(twitterFeedFilterButton);
		feedFilterButtons.add(tumblrFeedFilterButton);
		feedFilterButtons.add(feedlyFeedFilterButton);
		feedFilterButtons.add(redditFeedFilterButton);
		feedFilterButtons.add(instagramFeedFilterButton);
		feedFilterLabels = new ArrayList<>();
		feedFilterLabels.add((TextView) feedFilterContainer.findViewById(R.id.twitter_filter_label));
		feedFilterLabels.add((TextView) feedFilterContainer.findViewById(R.id.tumblr_filter_label));
		feedFilterLabels.add((TextView) feedFilterContainer.findViewById(R.id.feedly_filter_label));
		feedFilterLabels.add((TextView) feedFilterContainer.findViewById(R.id.reddit_filter_label));
		feedFilterLabels.add((TextView) feedFilterContainer.findViewById(R.id.instagram_filter_label));
		mFeedFilterTitle = (TextView) feedFilterContainer.findViewById(R.id.feed_filter_title);
	}

    private void refreshFilteredFeeds() {
        refreshFilteredFeeds(false);
    }

	/*
	 * Saves and broadcasts the feed filter if it changed since the filter drawer was opened, or if forced.
	 * */
	private void refreshFilteredFeeds(boolean force) {
		if ((!Arrays.equals(mFeedFilterSelectedItems.toArray(), mFeedFilterSelectedItemsOnOpen.toArray()) || force) && getAppSettings() != null) {
			getAppSettings().setFeedFilterListings(mFeedFilterSelectedItems);
			EventBus.getDefault().post(new FeedFilterUpdateEvent(mFeedFilterSelectedItems));
		}
	}

	/**
	 * The Done button and the dimmed overlay both close the drawer; each service button flips only
	 * its own index in feedFilterEnabledFlags.
	 */
	private void initFeedFilterClickListeners() {
        View.OnClickListener closeDrawer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFeedFilterVisible(false);
            }
        };
        doneFeedFilterButton.setOnClickListener(closeDrawer);
        feedFilterOverlay.setOnClickListener(closeDrawer);
		twitterFeedFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateFeedFilterServiceState(0, !feedFilterEnabledFlags.get(0));
			}
		});
		tumblrFeedFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateFeedFilterServiceState(1, !feedFilterEnabledFlags.get(1));
			}
		});
		feedlyFeedFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateFeedFilterServiceState(2, !feedFilterEnabledFlags.get(2));
			}
		});
		redditFeedFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateFeedFilterServiceState(3, !feedFilterEnabledFlags.get(3));
			}
		});
		instagramFeedFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateFeedFilterServiceState(4, !feedFilterEnabledFlags.get(4));
			}
		});
	}

	/**
	 * A long press on a service makes it the only selection; a long press on Done selects every
	 * service. Returning true consumes the press, so the click listener does not also toggle.
	 */
	private void initFeedFilterLongClickListeners() {
		twitterFeedFilterButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				handleFeedFilterLongClick("twitter");
				return true;
			}
		});
		tumblrFeedFilterButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				handleFeedFilterLongClick("tumblr");
				return true;
			}
		});
		feedlyFeedFilterButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				handleFeedFilterLongClick("feedly");
				return true;
			}
		});
		redditFeedFilterButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				handleFeedFilterLongClick("reddit");
				return true;
			}
		});
		instagramFeedFilterButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				handleFeedFilterLongClick("instagram");
				return true;
			}
		});
		doneFeedFilterButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				handleDoneFeedFilterLongClick();
				return true;
			}
		});
	}

	/**
	 * Keeps flag, button look and selection list in step. A service id is added only when it is
	 * absent, so the list never holds duplicates, and disabling a service that isn't selected
	 * leaves the list unchanged.
	 */
	private void updateFeedFilterServiceState(int index, boolean enabled) {
		feedFilterEnabledFlags.set(index, enabled);
		String serviceId = feedFilters[index];
		updateFeedFilterServiceUI(index, enabled);
		if (mFeedFilterSelectedItems.contains(serviceId)) {
			if (!enabled) {
				// remove from active selection
				mFeedFilterSelectedItems.remove(serviceId);
			}
		} else if (enabled) {
			// add to active selection
			mFeedFilterSelectedItems.add(serviceId);
		}
	}

	/**
	 * Turns on all five services, then closes the drawer 35 ms later through the ring's message
	 * queue; closing runs refreshFilteredFeeds, which saves the selection if it changed.
	 */
	private void handleDoneFeedFilterLongClick() {
		AndroidUtils.doStandardLongPressVibrate(this);
		for (int i = 0; i < feedFilters.length; i++) {
			updateFeedFilterServiceState(i, true);
		}
		quickLaunchView.postDelayed(new Runnable() {
			@Override
			public void run() {
				setFeedFilterVisible(false);
			}
		}, 35);
	}

	/**
	 * Exclusive selection: for "feedly", index 2 becomes true and the others false, so the
	 * selection ends as ["feedly"] whatever it held before.
	 */
	private void handleFeedFilterLongClick(String serviceId) {
		AndroidUtils.doStandardLongPressVibrate(this);
		for (int i = 0; i < feedFilters.length; i++) {
			updateFeedFilterServiceState(i, feedFilters[i].equals(serviceId));
		}
		quickLaunchView.postDelayed(new Runnable() {
			@Override
			public void run() {
				setFeedFilterVisible(false);
			}
		}, 35);
	}

	/**
	 * Disabled buttons get the disabled colour, a gray label and 0.6 alpha. Enabled ones get full
	 * alpha, a white label and a colour chosen by the button's view id; an unmatched id keeps the
	 * disabled colour. The tint is a one-entry colour list carrying backgroundColor.
	 */
	private void updateFeedFilterServiceUI(int index, boolean enabled) {
		FloatingActionButton button = feedFilterButtons.get(index);
		TextView label = feedFilterLabels.get(index);
		int backgroundColor = getResources().getColor(R.color.feed_filter_disabled);
		int labelColor = getResources().getColor(android.R.color.darker_gray);
		float alpha = 0.6f;
		if (enabled) {
			alpha = 1f;
			labelColor = getResources().getColor(android.R.color.white);
			switch (button.getId()) {
				case R.id.twitter_filter_button:
					backgroundColor = getResources().getColor(R.color.twitter_blue);
					break;
				case R.id.tumblr_filter_button:
					backgroundColor = getResources().getColor(R.color.tumblr);
					break;
				case R.id.feedly_filter_button:
					backgroundColor = getResources().getColor(R.color.feedly);
					break;
				case R.id.reddit_filter_button:
					backgroundColor = getResources().getColor(R.color.reddit);
					break;
				case R.id.instagram_filter_button:
					backgroundColor = getResources().getColor(R.color.instagram);
					break;
			}
		}
		button.setAlpha(alpha);
		label.setAlpha(alpha);
		label.setTextColor(labelColor);
		button.setBackgroundTintList(new ColorStateList(new int[][] { { 0 } }, new int[] { backgroundColor }));
	}

	/**
	 * Opening saves a copy of the selection, hides the ring and fades the drawer in; closing
	 * scales and fades it out, restores the ring and saves the selection if it changed. Button
	 * visibility is recomputed on each call, before anything else.
	 */
	private void setFeedFilterVisible(boolean visible) {
        // When no service is both connected and enabled, opening returns before doing anything.
        // Closing always goes ahead.
        int numVisibleFeeds = refreshFeedFilterSelectedItemsVisibility();
        if (visible && numVisibleFeeds == 0) {
            return;
        }
		isFeedFilterVisible = visible;
		if (visible) {
            // The bottom margin of the Done button is recomputed on every open as the ring's
            // transparent-bar offset plus 12.5 dp, so it does not build up over repeated opens;
            // the +0 terms leave the other margins unchanged.
            if (doneFeedFilterButton.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                float doneFeedButtonBottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.5f, getResources().getDisplayMetrics());
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) doneFeedFilterButton.getLayoutParams();
                p.setMargins(p.leftMargin + 0, p.topMargin + 0, p.rightMargin + 0, (int) (quickLaunchView.getSystemTransparentBottomOffset() + doneFeedButtonBottomMargin) + 0);
                doneFeedFilterButton.requestLayout();
            }
			// The ring is hidden while the drawer is open and shown again in the closing branch.
			quickLaunchView.setVisibility(View.GONE);
            // Snapshot of the selection at open time, which the closing call to
            // refreshFilteredFeeds compares against.
            mFeedFilterSelectedItemsOnOpen.clear();
            for (String s : mFeedFilterSelectedItems) {
                mFeedFilterSelectedItemsOnOpen.add(s);
            }

			feedFilterContainer.setVisibility(View.VISIBLE);
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			fadeIn.setDuration(200);
			feedFilterOverlay.setAnimation(fadeIn);
			mFeedFilterTitle.setAnimation(fadeIn);
			// Button fades are staggered by 25 ms per index, so instagram (index 4) starts 100 ms
			// after twitter. Hidden buttons are skipped but keep their index-based delay, and each
			// shown button's state is applied again to refresh its colours.
			for (int i = 0; i < feedFilterButtons.size(); i++) {
                if (feedFilterButtons.get(i).getVisibility() != View.GONE) {
                    updateFeedFilterServiceState(i, feedFilterEnabledFlags.get(i));
                    int offset = i * 25;
                    Animation buttonFadeIn = new AlphaAnimation(0, 1);
                    buttonFadeIn.setInterpolator(new DecelerateInterpolator());
                    buttonFadeIn.setDuration(200);
                    buttonFadeIn.setStartOffset(offset);
                    feedFilterButtons.get(i).setAnimation(buttonFadeIn);
                }
			}
			// Scales the Done button from 1.2 to 1 around a pivot 50 pixels from its left and top
			// edges; the closing branch runs the reverse.
			Animation doneFilterButtonAnimation = new ScaleAnimation(1.2f, 1f, 1.2f, 1f, 50, 50);
			doneFilterButtonAnimation.setInterpolator(new DecelerateInterpolator());
			doneFilterButtonAnimation.setDuration(200);
			doneFeedFilterButton.setAnimation(doneFilterButtonAnimation);
		} else {
			Animation doneFilterButtonAnimation = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, 50, 50);
			doneFilterButtonAnimation.setInterpolator(new DecelerateInterpolator());
			doneFilterButtonAnimation.setDuration(200);
			doneFeedFilterButton.setAnimation(doneFilterButtonAnimation);

			// The container stays visible until the fade-out ends, and only then becomes GONE, so
			// the fade can be seen.
			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setInterpolator(new DecelerateInterpolator());
			fadeOut.setDuration(200);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					feedFilterContainer.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			feedFilterContainer.setAnimation(fadeOut);

            quickLaunchView.setVisibility(View.VISIBLE);

            refreshFilteredFeeds();
		}
	}

		/*
		 * Sets visibility of each feed filter and returns the number of enabled feeds with connected services*/
    private int refreshFeedFilterSelectedItemsVisibility() {
        int numVisibleFeeds = 0;
        // The index into feedFilterButtons and feedFilterLabels is the service id's position in
        // feedFilters; types without a filter button (Facebook, news) are skipped.
        for (DataService.DataType type : DataService.DataType.values()) {
            // The button index is the service id's position in feedFilters, found by indexOf.
            int feedFilterIndex = Arrays.asList(feedFilters).indexOf(type.getServiceId());
            if (feedFilterIndex < 0) continue;
            boolean visible;
            switch (type) {
                case TWITTER:
                    visible = TwitterUtil.isTwitterConnected(PreferenceManager.getDefaultSharedPreferences(this));
                    break;
                case TUMBLR:
                    visible = settings.hasServiceKey(FeedsActivity.FeedType.TUMBLR.getFeedService().getType());
                    break;
                case FEEDLY:
                    visible = settings.hasServiceKey(FeedsActivity.FeedType.FEEDLY.getFeedService().getType());
                    break;
                case REDDIT:
                    visible = settings.hasServiceKey(FeedsActivity.FeedType.REDDIT.getFeedService().getType());
                    break;
                case INSTAGRAM:
                    visible = (InstagramUtils.getAccessToken(this) != null);
                    break;
                default:
                    visible = false;
                    break;
            }
            if (settings.isDataTypeEnabled(type) && visible) {
                feedFilterButtons.get(feedFilterIndex).setVisibility(View.VISIBLE);
                feedFilterLabels.get(feedFilterIndex).setVisibility(View.VISIBLE);
                numVisibleFeeds++;
            } else {
                feedFilterButtons.get(feedFilterIndex).setVisibility(View.GONE);
                feedFilterLabels.get(feedFilterIndex).setVisibility(View.GONE);
            }
        }
        return numVisibleFeeds;
    }

    public AppSettings getAppSettings() {
        return settings;
    }

    /**
     * Orders resolved activities by trimmed label using the locale's Collator. Labels are cached
     * by component, so a sort loads each label once. The one-argument constructor uses its own
     * cache; the other shares the activity's mLabelCache with AppInfo construction.
     */
    public static class ShortcutNameComparator implements Comparator<ResolveInfo> {
		private HashMap<Object, CharSequence> mLabelCache;
		private Collator mCollator;
		private PackageManager mPackageManager;
		ShortcutNameComparator(PackageManager pm) {
			mPackageManager = pm;
			mLabelCache = new HashMap<Object, CharSequence>();
			mCollator = Collator.getInstance();
		}
		ShortcutNameComparator(PackageManager pm, HashMap<Object, CharSequence> labelCache) {
			mPackageManager = pm;
			mLabelCache = labelCache;
			mCollator = Collator.getInstance();
		}
		public final int compare(ResolveInfo a, ResolveInfo b) {
			ComponentName keyA = IconCache.getComponentNameFromResolveInfo(a);
			ComponentName keyB = IconCache.getComponentNameFromResolveInfo(b);
			CharSequence labelA, labelB;
			if (mLabelCache.containsKey(keyA)) {
				labelA = mLabelCache.get(keyA);
			} else {
				labelA = a.loadLabel(mPackageManager).toString().trim();

				mLabelCache.put(keyA, labelA);
			}
			if (mLabelCache.containsKey(keyB)) {
				labelB = mLabelCache.get(keyB);
			} else {
				labelB = b.loadLabel(mPackageManager).toString().trim();

				mLabelCache.put(keyB, labelB);
			}
			return mCollator.compare(labelA, labelB);
		}
	};

    /**
     * Removes the stored shortcut by package name and rebuilds the ring. The ShortcutChangeEvent
     * handler in this class then rebuilds the ring again. An app whose package can't be found is
     * only logged.
     */
    private void removeShortcut(AppInfo appInfo) {
        String packageName = AppShortcut.getPackageNameFromAppData(appInfo);
        if (packageName != null) {
            DatabaseManager dm = DatabaseManager.getInstance();
            dm.removeAppShortcut(packageName);

            updateQuickLauncher();
            EventBus.getDefault().post(new ShortcutChangeEvent(false));
        } else {
            Util.warn("Couldn't find shortcut for app info.");
        }
    }

	public void setupSwipe(PhysicalScrollView scrollView) {
		rootView.setScrollView(scrollView);
	}


	/**
	 * alreadyOnHome is true when the intent lacks FLAG_ACTIVITY_BROUGHT_TO_FRONT, meaning the
	 * activity was already in front. An open item dialog is dismissed first and takes priority.
	 * Otherwise a HOME intent received while already home closes the ring, closes the drawer if
	 * the image scroller is at its top, and posts JumpedToHomeEvent to return to page 0.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		boolean alreadyOnHome = ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) !=
				Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		boolean foundHome = false;
		if(intent.getCategories() != null)
		{
			for(String category : intent.getCategories())
			{
				// The literal equals Intent.CATEGORY_HOME; the loop stops at the first match.
				if(category.equals("android.intent.category.HOME")){
					foundHome = true;
					break;
				}
			}
		}
		Util.log("[HOME] AlreadyOnHome=" + alreadyOnHome + ", foundHome=" + foundHome);
		FragmentManager fm = getSupportFragmentManager();
		Util.log("Fragment back stack: " + fm.getBackStackEntryCount());
		// Dismiss an open item detail dialog, if any.
		Fragment dialog = fm.findFragmentByTag("ItemDetailSupportFragment");
		if (dialog != null && dialog instanceof DialogFragment) {
			((DialogFragment)dialog).dismissAllowingStateLoss();
		} else if (alreadyOnHome && foundHome) {
			Util.log("[HOME] Already on home and received new Home intent");
			quickLaunchView.close();
			if(getImageScrollerFragment() != null && getImageScrollerFragment().isScrollerAtTop())
			{
				EventBus.getDefault().post(new CloseDrawerEvent());
			}
			EventBus.getDefault().post(new JumpedToHomeEvent());
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.verbose("[LIFECYCLE] onPause " + this + ", App:" + getApplication());
		// The ring is closed on pause only when the feed page is showing.
		if (mPager != null && mPager.getCurrentItem() == 0) {
			quickLaunchView.close();
		}

		// Removes the app-drawer tip's overlay on pause; onResume builds it again for the same
		// step.
		if(mTutorialState == TutorialState.APP_DRAWER && mCurrentTourGuide.getOverlay() != null) {
			mCurrentTourGuide.cleanUp();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.verbose("[LIFECYCLE] onResume " + this + ", App:" + getApplication());

		// System bar transparency is applied on every resume, since the setting can change while
		// the activity is away; updateAppSearchTopPadding changes the padding only when the
		// transparency state differs from last time.
		if (AndroidUtils.isTransparentSystemBarsCapable() && settings.isTransparentSystemBarsEnabled()) {
			AndroidUtils.enableTransparentSystemBars(this);
			updateAppSearchTopPadding(true);
		} else {
			AndroidUtils.disableTransparentSystemBars(this);
			updateAppSearchTopPadding(false);
		}

        quickLaunchView.requestLayout();
		if (!settings.isUserHasAccess()) {
		}
        // Sends the user to the first-run intro on every resume until it has been completed.
        if (!IntroActivity.hasCompletedFirstRun(getApplicationContext())) {
            IntroActivity.openFirstRun(LauncherActivity.this);
        }


		// getWallpaperInfo returns null for a static image wallpaper, so the pager is told whether
		// a live wallpaper is active.
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
		mPager.onLiveWallpaperLiveDetected(wallpaperInfo != null);

		// For the APP_DRAWER step, any old overlay is removed and the tip is dispatched again from
		// a posted task, which runs after this onResume returns.
		if(mTutorialState == TutorialState.APP_DRAWER) {
			if(mCurrentTourGuide != null && mCurrentTourGuide.getOverlay() != null) {
				mCurrentTourGuide.cleanUp();
			}
			quickLaunchView.post(new Runnable() {
				@Override
				public void run() {
					dispatchTutorial();
				}
			});
		}
	}

	/**
	 * Maps the service to its feedFilters index; data types without a filter button are ignored. A
	 * known service is enabled or disabled to match its connection state, and a forced refresh
	 * saves and broadcasts the selection even if it did not change.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(ServiceConnectionStateEvent event) {
		int index = -1;
		switch (event.dataType) {
			case TWITTER:
				index = 0;
				break;
			case TUMBLR:
				index = 1;
				break;
			case FEEDLY:
				index = 2;
				break;
			case REDDIT:
				index = 3;
				break;
			case INSTAGRAM:
				index = 4;
				break;
		}
		if (index != -1) {
			updateFeedFilterServiceState(index, event.connected);
            refreshFilteredFeeds(true);
		}
	}

	/**
	 * Shows the UI for the current step, then saves the step's ordinal on every call, so a restart
	 * resumes the same step. A SETTINGS dispatch off page 0 shows nothing but still saves. A null
	 * step from fromInteger reaches the switch unchecked.
	 */
	private void dispatchTutorial()
	{
		Util.log("Dispatching tutorial on step " + mTutorialState);
		switch(mTutorialState) {
			case BEGIN:
				showQuickLaunchToolTip();
				break;
			case QUICK_LAUNCH:
				showQuickLaunchOpenToolTip();
				break;
            // This step only removes the current tip; the callers move straight on to APP_DRAWER
            // when the ring closes.
            case QUICK_LAUNCH_DISMISSED:
                if(mCurrentTourGuide != null){
                    mCurrentTourGuide.cleanUp();
                }
                break;
			case APP_DRAWER:
				showAppDrawerToolTip();
				break;
			case SETTINGS:
				if(mPager.getCurrentItem() == 0) {
					showSettingsToolTip();
				}
				break;
			// Marking the tutorial as seen makes initTutorial keep the container hidden on later
			// launches.
			case END:
				tutorialContainer.setVisibility(View.GONE);
				getAppSettings().setHasSeenTutorial(true);
				break;
		}
		AppSettings settings = getAppSettings();
		if (settings != null) {
			settings.setTutorialState(mTutorialState.ordinal());
		}
	}

	/**
	 * Plays a click tip on the quick-launch target with an overlay that blocks clicks elsewhere.
	 * Tapping the target removes the tip, opens the ring and moves to QUICK_LAUNCH.
	 */
	private void showQuickLaunchToolTip() {
		View quickLaunchToolTip = findViewById(R.id.quick_launch_tooltip);
		mCurrentTourGuide = TourGuide.init(this)
				.with(TourGuide.Technique.Click)
				.setPointer(new Pointer())
				.setToolTip(new ToolTip()
						.setTitle("Hey there!")
						.setDescription("This is the Quick Launch Button. Tap to toggle.")
						.setGravity(Gravity.TOP | Gravity.LEFT))
				.setOverlay(new Overlay()
						.disableClick(true)
						.setBackgroundColor(Color.parseColor("#AA000000")))
				.playOn(quickLaunchToolTip);

		quickLaunchToolTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentTourGuide.cleanUp();
                quickLaunchView.open();
				mTutorialState = TutorialState.QUICK_LAUNCH;

				dispatchTutorial();
			}
		});
	}

	/**
	 * Hides the container and slides a tip up 100 px over 500 ms without an overlay, so the ring
	 * stays usable. The step moves on in the QuickLaunchStateChangeEvent and ReorderShortCutEvent
	 * handlers, not here.
	 */
	private void showQuickLaunchOpenToolTip() {
		tutorialContainer.setVisibility(View.GONE);

		TranslateAnimation a = new TranslateAnimation(0, 0, 100, 0);
		a.setDuration(500);
		a.setFillAfter(true);
		a.setInterpolator(new DecelerateInterpolator());
		View quickLaunchToolTip = findViewById(R.id.quick_launch_open_tooltip);
		mCurrentTourGuide = TourGuide.init(this)
				.with(TourGuide.Technique.Click)
				.setToolTip(new ToolTip()
						.setTitle("Your favorite apps are now here.")
						.setDescription("You can drag them around and adjust to your liking.")
						.setGravity(Gravity.TOP)
						.setEnterAnimation(a))
				.playOn(quickLaunchToolTip);
	}

	/**
	 * The container is made visible while the swipe tip is attached and hidden again right after.
	 * The step moves on to SETTINGS when page 1 is selected in onPageSelected.
	 */
	private void showAppDrawerToolTip() {
		tutorialContainer.setVisibility(View.VISIBLE);
		TranslateAnimation a = new TranslateAnimation(0, 0, 100, 0);
		a.setDuration(1000);
		a.setFillAfter(true);
		a.setInterpolator(new DecelerateInterpolator());
		View appDrawerToolTip = findViewById(R.id.app_drawer_tooltip);
		mCurrentTourGuide = TourGuide.init(this)
				.with(TourGuide.Technique.HorizontalLeft)
				.setPointer(new Pointer().setGravity(Gravity.RIGHT))
				.setToolTip(new ToolTip()
						.setTitle("Looking for other apps?")
						.setDescription("Swipe this way to see the traditional grid of apps.")
						.setGravity(Gravity.TOP)
						.setEnterAnimation(a))
				.playOn(appDrawerToolTip);

		tutorialContainer.setVisibility(View.GONE);
	}

	/**
	 * Tapping the settings target ends the tutorial, asks for the drawer through OpenDrawerEvent,
	 * and dispatches END, which hides the container and saves the seen flag.
	 */
	private void showSettingsToolTip() {
		tutorialContainer.setVisibility(View.VISIBLE);

		TranslateAnimation a = new TranslateAnimation(0, 0, 100, 0);
		a.setDuration(1000);
		a.setFillAfter(true);
		a.setInterpolator(new DecelerateInterpolator());
		View appSettingsToolTip = findViewById(R.id.app_settings_tooltip);
		mCurrentTourGuide = TourGuide.init(this)
				.with(TourGuide.Technique.Click)
				.setPointer(new Pointer())
				.setToolTip(new ToolTip()
						.setTitle("Open widgets drawer.")
						.setDescription("You can also access settings and theme chooser.")
						.setGravity(Gravity.BOTTOM)
						.setEnterAnimation(a))
				.setOverlay(new Overlay()
						.disableClick(true)
						.setBackgroundColor(Color.parseColor("#AA000000")))
				.playOn(appSettingsToolTip);
		appSettingsToolTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTutorialState = TutorialState.END;
				mCurrentTourGuide.cleanUp();
				EventBus.getDefault().post(new OpenDrawerEvent());

				dispatchTutorial();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Util.verbose("[LIFECYCLE] onStart " + this + ", App:" + getApplication());
		Util.log("INTENT: " + getIntent() + ", flags: " + getIntent().getFlags());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Util.verbose("[LIFECYCLE] onStop " + this + ", App:" + getApplication());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.verbose("[LIFECYCLE] onDestroy " + this + ", App:" + getApplication());
		// This drops pending background work, including a queued app reload and
		// loadSettingsRunnable, and ends the loader thread.
		backgroundHandler.removeCallbacksAndMessages(null);
		backgroundHandler.getLooper().quit();
		// Widget updates stop, both receivers from registerReceivers are removed, and the bus
		// subscription from onCreate ends; each of these pairs with a call made in onCreate.
		appWidgetHost.stopListening();
		unregisterReceivers();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * A successful pick goes to addAppWidget, and a successful create/configure goes to
	 * completeAddAppWidget; any other successful request code is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PICK_APPWIDGET:
				addAppWidget(data);
				break;
			case REQUEST_CREATE_APPWIDGET:
				completeAddAppWidget(data);
				break;
			}
		}
		else if ((requestCode == REQUEST_PICK_APPWIDGET) && (resultCode == RESULT_CANCELED) && (data != null)) {
			int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			if (appWidgetId != -1) {
				appWidgetHost.deleteAppWidgetId(appWidgetId);
			}
		}

	}



	/**
	 * Returns the full list when hidden apps are shown and the filtered list otherwise, and
	 * records that choice on the application as the last loaded list.
	 */
	public AllAppsList getAppsList() {
		if(settings.showHiddenApps()) {
			((FlowApplication)getApplication()).setLastLoadedAppsList(mBgAllAppsList);
			return mBgAllAppsList;
		} else {
			((FlowApplication)getApplication()).setLastLoadedAppsList(mBgVisibleAppsList);

			return mBgVisibleAppsList;
		}
	}

    public QuickLaunchView getQuickLaunchView() {
        return quickLaunchView;
    }


    @Override
    public Loader<AccountUtils.UserProfile> onCreateLoader(int i, Bundle bundle) {
        return new UserProfileLoader(this);
    }

    /**
     * The first possible name is used, or "Unknown Name" when there is none; the name and possible
     * photo are stored as the phone user profile, and PhoneUserProfileChanged is posted.
     */
    @Override
    public void onLoadFinished(Loader<AccountUtils.UserProfile> userProfileLoader, AccountUtils.UserProfile user_profile) {
        List<String> possible_emails = user_profile.possibleEmails();
        List<String> possible_names = user_profile.possibleNames();

        Util.log("Account loader done, possible names: ");
        for (String possible_name : possible_names) {
            Util.log("  " + possible_name);
        }

        String name = "Unknown Name";
        if (possible_names != null && possible_names.size() > 0) {
            name = possible_names.get(0);
        }

        user_profile.possiblePhoneNumbers();
        user_profile.primaryEmail();
        user_profile.primaryPhoneNumber();

        Uri mainUserProfilePhoto = user_profile.possiblePhoto();
        PhoneUserProfile profile = new PhoneUserProfile(name, mainUserProfilePhoto);
        DatabaseManager.getInstance().setPhoneUserProfileInfo(profile);

        EventBus.getDefault().post(new PhoneUserProfileChanged());
    }

    @Override
    public void onLoaderReset(Loader<AccountUtils.UserProfile> userProfileLoader) {
    }

    /**
     * State-saving pager adapter with two fixed pages. Registration happens in instantiateItem,
     * which returns both newly made and restored fragments, so the position-keyed getters also
     * work after a state restore.
     */
    private class LauncherPagerAdapter extends FragmentStatePagerAdapter {

        public LauncherPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Util.verbose("[HOME] Get pager item: " + position);
            Fragment fragment = null;
            if (position == 0) {
				Crashlytics.log(Log.DEBUG, "FRAGMENT", "Making a new ImageScrollerFragment, activity is " + LauncherActivity.this);
                fragment = new ImageScrollerFragment();
            } else {
                fragment = new AppScrollerFragment();
            }
            return fragment;
        }

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			final Fragment fragment = (Fragment) super.instantiateItem(container, position);
			registeredFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}
    }

	/**
	 * The cast matches getItem, which builds an AppScrollerFragment for position 1; null until
	 * that page is instantiated.
	 */
	public AppScrollerFragment getAppScrollerFragment() {
		return (AppScrollerFragment) registeredFragments.get(1);
	}


	public ImageScrollerFragment getImageScrollerFragment() {
		return (ImageScrollerFragment) registeredFragments.get(0);
	}


	/**
	 * Back closes, in this priority, the feed filter, then the search overlay, then any page other
	 * than 0; on page 0 it closes the ring and the drawer. super is never called, so Back never
	 * finishes the launcher.
	 */
	@Override
	public void onBackPressed() {
		if (isFeedFilterVisible) {
			setFeedFilterVisible(false);
		} else if (isSearchActive) {
            clearAndCloseAppSearch();
        } else if (mPager.getCurrentItem() > 0) {
            clearAndCloseAppSearch();
            mPager.setCurrentItem(0);
        } else {
            quickLaunchView.close();
            EventBus.getDefault().post(new CloseDrawerEvent());
        }
	}

    /**
     * A long press of Back toggles the drawer on the image scroller page; other keys get the
     * default handling.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Util.log("Long press on back button.");
			getImageScrollerFragment().toggleDrawer();
			return true;
		} else {
			return super.onKeyLongPress(keyCode, event);
		}
    }

	/**
	 * Package broadcasts carry a package: URI, so the filter needs the "package" data scheme to
	 * match them. Both receivers registered here are removed in unregisterReceivers.
	 */
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		registerReceiver(packageChangeReceiver, filter);
		IntentFilter mWallpaperFilter = new IntentFilter();
		mWallpaperFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
		mWallpaperChangedReceiver = new WallpaperChangedReceiver();
		registerReceiver(mWallpaperChangedReceiver, mWallpaperFilter);
	}

	private void unregisterReceivers() {
		unregisterReceiver(packageChangeReceiver);
		unregisterReceiver(mWallpaperChangedReceiver);
	}

	/**
	 * Looks up the framework's status_bar_height dimension by name and returns 0 when it isn't
	 * found; a 0 result turns updateAppSearchTopPadding into a no-op.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/*
	 * Advances the tutorial when the quick launch view closes.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(QuickLaunchStateChangeEvent e) {
		// From QUICK_LAUNCH, closing the ring runs two steps in a row, first removing the tip and
		// then showing the app-drawer tip, and each dispatch saves its step.
		if(!e.opening) {
			if (mTutorialState == TutorialState.QUICK_LAUNCH) {
				mTutorialState = TutorialState.QUICK_LAUNCH_DISMISSED;
				dispatchTutorial();
				mTutorialState = TutorialState.APP_DRAWER;
				dispatchTutorial();
			} else if(mTutorialState == TutorialState.QUICK_LAUNCH_DISMISSED) {
				mTutorialState = TutorialState.APP_DRAWER;
				dispatchTutorial();
			}
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(ReorderShortCutEvent e) {
		if (mTutorialState == TutorialState.QUICK_LAUNCH) {
			mTutorialState = TutorialState.QUICK_LAUNCH_DISMISSED;
			dispatchTutorial();
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(WallpaperInvalidatedEvent e) {
		mPager.invalidateWallpaper();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(SubscriberExceptionEvent e) {
		Util.error("Error in event bus caused by " + e.causingSubscriber, e.throwable);
		Crashlytics.log("Error in event bus caused by " + e.causingSubscriber);
		Crashlytics.logException(e.throwable);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(FeedFilterUpdateEvent feedFilterUpdateEvent) {
		if(getImageScrollerFragment() != null) {
			getImageScrollerFragment().updateFeedFiltering(feedFilterUpdateEvent.feedFilters);
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(EmptyQuickLaunchTappedEvent emptyQuickLaunchTappedEvent) {
		mPager.setCurrentItem(1);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(ThemeChangedEvent e) {
		getImageScrollerFragment().resetTheme(e.newTheme);
		if (!settings.isCustomWallpaperSet()) {
			EventBus.getDefault().post(new WallpaperImageChangedEvent());
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(FeedServiceEnabledToggleEvent event) {
		int index = -1;
		switch (event.dataType) {
			case TWITTER:
				index = 0;
				break;
			case TUMBLR:
				index = 1;
				break;
			case FEEDLY:
				index = 2;
				break;
			case REDDIT:
				index = 3;
				break;
			case INSTAGRAM:
				index = 4;
				break;
		}
		if (index != -1) {
			updateFeedFilterServiceState(index, event.enabled);
		}
        refreshFilteredFeeds(true);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(HandednessChangedEvent event) {
        quickLaunchView.setLeftHanded(event.leftHanded);
        initFeedFilterWidgets(event.leftHanded);
        initFeedFilterClickListeners();
        initFeedFilterLongClickListeners();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(JumpedToHomeEvent e) {
		Util.log("[HOME] Scroll to top, activity=" + this + ", image fragment=" + getImageScrollerFragment());
		if (isFeedFilterVisible) {
			setFeedFilterVisible(false);
		}
		if (isSearchActive) {
			clearAndCloseAppSearch();
		}
		if (getImageScrollerFragment() != null) {
			getImageScrollerFragment().scrollToTop();
		}
		if (mPager != null) {
			mPager.setCurrentItem(0, true);
			quickLaunchView.reset();
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(MainPagerPageChangedEvent ev) {
		Util.log("Page change to " + ev.newPage);
		if (ev.newPage == 0) {
			EventBus.getDefault().post(new MainPagerChangingPageEvent());
			quickLaunchView.setSearchActive(false);
			quickLaunchView.setMode(QuickLaunchView.Mode.LAUNCH);
		} else if (ev.newPage == 1) {
			quickLaunchView.setMode(QuickLaunchView.Mode.SEARCH);
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(MainPagerChangingPageEvent ev) {
		quickLaunchView.setSearchActive(false);
		quickLaunchView.close();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(AppLaunchedEvent ev) {
        clearAndCloseAppSearch();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(FeedItemClickedEvent ev) {
		quickLaunchView.close();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(AppsChangedEvent ev) {
		quickLaunchView.appsChanged();
		appsChanged();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(AppHiddenChangeEvent ev) {
		Util.log("App visibility changed for " + ev.packageName + ", reloading apps (can probably improve this later).");
		reloadAppsInBackground();
	}

	/**
	 * Only the most recently marked item can be undone; each ItemMarkedReadEvent replaces it.
	 */
	private Item undoItem;
	@SuppressWarnings("unused")
	public void onEventMainThread(ItemMarkedReadEvent ev) {
		undoItem = ev.item;
		quickLaunchView.setMode(QuickLaunchView.Mode.UNDO);
	}


	@SuppressWarnings("unused")
	public void onEventMainThread(SystemTransparencyChangedEvent ev) {
		quickLaunchView.refreshSnackBarListener(ev.transparent);
		quickLaunchView.requestLayout();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(AppSelectedEvent ev) {
		QuickLaunchView quickLaunchView = getQuickLaunchView();
		EventListener eventListener = FlowUtils.SnackBarEventListenerFactory.create(quickLaunchView);
		SnackbarManager.show(Snackbar.with(this)
				.text(getString(R.string.msg_app_selected))
				.eventListener(eventListener), this);
		Util.log("Setting header shortcut for " + ev.type + " to " + ev.packageName);
		settings.setHeaderShortcutPackage(ev.type, ev.packageName);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(IconPackSelectedEvent ev) {
		Util.log("Iconpack selected, resetting icons.");
		mIconCache.resetIconPack();
		loadAllApps();
		updateQuickLauncher();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(WallpaperImageChangedEvent ev) {
		mPendingSetDefaultWallpaper = true;
		ThemeUtils.Theme currentTheme = new AppSettings(this).getCurrentTheme();
		int wallpaperResourceId = currentTheme.getThemeDefinition().getDefaultWallpaperBackgroundDrawableId();
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		try {
			wallpaperManager.setResource(wallpaperResourceId);
		} catch (IOException e) {
			e.printStackTrace();
		}
		settings.setCustomWallpaperSet(false);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(RequestRemoveShortcutEvent ev) {
		removeShortcut(ev.appInfo);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(ShortcutChangeEvent ev) {
		updateQuickLauncher(); // Done on main thread.
	}

	/**
	 * Rebuilds the ring from the stored shortcuts in position order. It resolves them against
	 * mBgAllAppsList whatever the hidden-apps setting, so hidden apps can still appear; shortcuts
	 * with no matching app are skipped here and deleted by loadAllApps.
	 */
	private void updateQuickLauncher() {
		DatabaseManager db = DatabaseManager.getInstance();
		List<AppShortcut> shortcuts = db.getAllAppShortcutsOrderByPosition();
		quickLaunchView.clearQuickLaunchIcons();
		Util.log("Shortcuts: " + shortcuts.size());
		for (int i = 0; i < shortcuts.size(); i++) {
			AppShortcut appShortcut = shortcuts.get(i);
			AppInfo appInfo = appShortcut.getAppInfoForShortcut(mBgAllAppsList);
			if (appInfo != null) {
				quickLaunchView.addQuickLaunchIcon(appInfo, true);
			}
		}
		quickLaunchView.updateQuickLaunchIcons();
	}

	/**
	 * The ShortcutChangeEvent is posted from the loader thread after loadAllApps has queued its
	 * list swap; its handler is a main-thread handler, so the ring rebuild runs on the main
	 * thread.
	 */
	public void reloadAppsInBackground() {
		// We reload the apps all on a background thread and then notify the main thread.
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				loadAllApps();
				EventBus.getDefault().post(new ShortcutChangeEvent(true));
			}
		});
	}

	/**
	 * Queries launcher activities, builds both lists sorted by label, deletes shortcuts of
	 * uninstalled apps, seeds the ring on first launch, then swaps the lists in on the UI thread
	 * and posts AppsChangedEvent. An empty query leaves the existing lists in place and posts
	 * nothing.
	 */
	private void loadAllApps() {
		long start = SystemClock.uptimeMillis();

		PackageManager manager = getPackageManager();

		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		// Both lists are built from scratch. They replace mBgAllAppsList and mBgVisibleAppsList
		// only once filled, so readers never see a half-built list. The two lists hold separate
		// AppInfo objects made from the same ResolveInfo.
		AllAppsList newList = new AllAppsList(mIconCache, mAppFilter);
		AllAppsList newVisibleList = new AllAppsList(mIconCache, mVisibleAppFilter);

    	long t = SystemClock.uptimeMillis();
		List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
		Log.d(TAG, "queryIntentActivities took " + (SystemClock.uptimeMillis() - t) + "ms");
		Log.d(TAG, "queryIntentActivities got " + apps.size() + " apps");
		if (apps != null && !apps.isEmpty()) {
			// Sort the apps by label.
			t = SystemClock.uptimeMillis();
			// Sorts by label with the shared label cache, and each list then also applies its own
			// sortApps ordering.
			Collections.sort(apps, new ShortcutNameComparator(manager, mLabelCache));
			Log.d(TAG, "sort took " + (SystemClock.uptimeMillis() - t) + "ms");

    		int i;
    		for (i = 0; i < apps.size(); i++) {
    			ResolveInfo app = apps.get(i);

    			newList.add(new AppInfo(manager, app, mIconCache, mLabelCache));
				newVisibleList.add(new AppInfo(manager, app, mIconCache, mLabelCache));
    		}
    		newList.sortApps();
			newVisibleList.sortApps();
    		// Reset the added lists
    		ArrayList<AppInfo> added = newList.added;
    		newList.added = new ArrayList<AppInfo>();
			newVisibleList.added = new ArrayList<AppInfo>();

            // Remove shortcuts of apps that have been uninstalled.
            DatabaseManager dm = DatabaseManager.getInstance();
            // A stored shortcut is deleted when its app isn't in the new full list; the shortcuts
            // list read here still includes it, so the first-launch check below counts it.
            List<AppShortcut> shortcuts = dm.getAllAppShortcutsOrderByPosition();
            for (AppShortcut shortcut : shortcuts) {
                AppInfo appInfo = shortcut.getAppInfoForShortcut(newList);
                if (appInfo == null) {
                    Log.d(TAG, "Removing app shortcut, as app is gone.");
                    dm.removeAppShortcut(shortcut.getPackageName());
                }
            }

            // First launch?  Create default quick launch shortcuts.
            AppSettings settings = new AppSettings(this);
            // The first-launch flag is cleared before seeding, so seeding is tried only once even
            // if some adds fail. It seeds only when no shortcuts were stored.
            if (settings.isFirstLaunch()) {
                settings.setFirstLaunch(false);
                if (shortcuts.size() == 0) {
                    // Look for the favorite apps of the previous launcher and use them
                    // as the initial shortcuts.
                    ArrayList<String> favoriteList = getFavoriteAppsComponentNames();
                    if (!favoriteList.isEmpty()) {
                        // Swaps older component names for their current forms where the current
                        // form is installed, before the favorites become shortcuts.
                        validateAppPackageNames(favoriteList, newList);
                        int count = 0;
                        for (String favorite : favoriteList) {
                            // We max no more than 15 apps.
                            if (++count > 15) break;

                            try {
                                // The shortcut is built from the flattened component string,
                                // whereas the default branch passes a package name. A
                                // full-shortcuts exception is caught for each item, and the loop
                                // carries on.
                                dm.addAppShortcut(new AppShortcut(favorite));
                            } catch (DatabaseManager.AtMaximumAppShortcutsException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // No favorites found; fall back to the default apps.
                        int n = newList.size();
                        // Falls back to the built-in set, matching each installed app's
                        // componentName.toString() against INITIAL_QUICK_LAUNCH_APPS.
                        for (i = 0; i < n; i++) {
                            AppInfo appInfo = newList.get(i);
                            if (INITIAL_QUICK_LAUNCH_APPS.contains(appInfo.componentName.toString())) {
                                String packageName = AppShortcut.getPackageNameFromAppData(appInfo);
                                try {
                                    dm.addAppShortcut(new AppShortcut(packageName));
                                } catch (DatabaseManager.AtMaximumAppShortcutsException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }

			// The loader thread may run this; the lists and the ring are read on the main thread,
			// so they change there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Assigning both lists here, before the ring is rebuilt and the event posted,
					// means that every reader sees the pair from the same reload.
					mBgAllAppsList = newList;
					mBgVisibleAppsList = newVisibleList;

					updateQuickLauncher();
					Util.log("Apps changed, posting event to event bus.");
					EventBus.getDefault().post(new AppsChangedEvent());
				}
			});
			Log.d(TAG, "Icons processed in "
	        		+ (SystemClock.uptimeMillis()-start) + "ms");
    	}
	}

    /**
     * Loads favorites from FavoritesLoader, logs them, and returns the flattened components of up
     * to 15 favorite apps; entries whose intent names no component are skipped.
     */
    private ArrayList<String> getFavoriteAppsComponentNames() {
        Favorites favorites = new FavoritesLoader(getApplicationContext()).load();
        favorites.logFavoriteContents();
        ArrayList<String> componentNameList = new ArrayList<String>();
        for (AppModel app : favorites.getFavoriteApps(15)) {
            ComponentName component = app.getIntent().getComponent();
            if (component != null) {
                componentNameList.add(component.flattenToString());
            }
        }
        return componentNameList;
    }

    /**
     * Builds a set of installed flattened components, then for each old/new pair swaps the old
     * name for the new one when the old is a favorite and the new is installed. The new name is
     * appended, so order changes: [A, oldMail, B] becomes [A, B, newMail]. remove() drops the
     * first occurrence only.
     */
    private void validateAppPackageNames(ArrayList<String> favorites, AllAppsList allAppsList) {
        HashSet<String> allAppsSet = new HashSet<String>();
        for (AppInfo appInfo : allAppsList.data) {
            allAppsSet.add(appInfo.getIntent().getComponent().flattenToString());
        }
        final String[] oldPackages = new String[]{
                "com.google.android.gm/com.google.android.gm.GmailActivity",
                "com.google.android.gallery3d/com.android.camera.CameraLauncher",
                "com.google.android.gallery3d/com.android.gallery3d.app.Gallery",
                "com.google.android.dialer/com.android.dialer.DialtactsActivity",
        };
        final String[] newPackages = new String[]{
                "com.google.android.gm/com.google.android.gm.ConversationListActivityGmail",
                "com.google.android.GoogleCamera/com.android.camera.CameraLauncher",
                "com.google.android.apps.photos/com.google.android.apps.photos.home.HomeActivity",
                "com.google.android.dialer/com.google.android.dialer.extensions.GoogleDialtactsActivity",
        };
        for (int i = 0; i < oldPackages.length; i++) {
            if (favorites.contains(oldPackages[i]) && allAppsSet.contains(newPackages[i])) {
                favorites.remove(oldPackages[i]);
                favorites.add(newPackages[i]);
            }
        }
    }

    /**
     * Runs on backgroundHandler's thread and starts IntroActivity from there; onDestroy drops a
     * pending run.
     */
    Runnable loadSettingsRunnable = new Runnable() {
        @Override
        public void run() {
            Intent i = new Intent(getApplicationContext(), IntroActivity.class);
            startActivity(i);
        }
    };

    /**
     * Debounced: a pending run is removed before posting again, so repeated calls start one
     * activity, delay ms after the last call. loadSettings(500) at 0 ms and at 300 ms starts it at
     * 800 ms.
     */
    public void loadSettings(int delay) {
        backgroundHandler.removeCallbacks(loadSettingsRunnable);
        backgroundHandler.postDelayed(loadSettingsRunnable, delay);
    }

    /**
     * Allocates a widget id before opening the system picker and adds one custom entry whose
     * extras carry SEARCH_WIDGET. The result comes back through REQUEST_PICK_APPWIDGET, where
     * addAppWidget releases the id if the custom entry was chosen.
     */
    public void pickWidget(View view) {
        int appWidgetId = this.appWidgetHost.allocateAppWidgetId();
        Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // add the search widget
        ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(getPackageName(), "XXX.YYY");
        info.label = "Widget, yo";
        info.icon = android.R.drawable.ic_menu_search;
        customInfo.add(info);
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
        ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
        Bundle b = new Bundle();
        b.putString(EXTRA_CUSTOM_WIDGET, SEARCH_WIDGET);
        customExtras.add(b);
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
        // start the pick activity
        startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
    }

    /**
     * Stores the widget id and flattened provider component, shows the widget through the event
     * bus since no fragment is passed, and reports the new widget count to analytics.
     */
    private void completeAddAppWidget(Intent data) {
        Bundle extras = data.getExtras();
        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetProviderInfo appWidget = appWidgetManager.getAppWidgetInfo(appWidgetId);
        ComponentName componentName = appWidget.provider;
        Util.log("dumping extras content=" + extras.toString());

        Widget widget = DatabaseManager.getInstance().addWidget(appWidgetId, componentName.flattenToString());
        doAddWidget(widget, null);
        FlowApplication.sendAnalyticsEvent("Launcher", "widgetCount", DatabaseManager.getInstance().getWidgetCount());
    }

    /**
     * Linear search of the installed widget providers for one whose provider equals the component;
     * returns null when none matches.
     */
    static AppWidgetProviderInfo findAppWidgetProviderInfoWithComponent(Context context,
                                                                        ComponentName component) {
        List<AppWidgetProviderInfo> widgets =
                AppWidgetManager.getInstance(context).getInstalledProviders();
        for (AppWidgetProviderInfo info : widgets) {
            if (info.provider.equals(component)) {
                return info;
            }
        }
        return null;
    }

    /**
     * When the manager still knows the widget id, a host view is created and handed to the given
     * fragment, or posted as a WidgetEvent when the fragment is null. When it doesn't, the stored
     * widget row is deleted.
     */
    private void doAddWidget(Widget widget, ImageScrollerFragment fragment) {
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(widget.getWidgetId());
        if (appWidgetInfo == null && widget.getComponent() != null) {
        }

        if (appWidgetInfo != null) {
            Util.warn("Widget added: " + widget.getWidgetId());
            AppWidgetHostView view = appWidgetHost.createView(this, widget.getWidgetId(), appWidgetInfo);
            if (view != null) {
                if (fragment == null) {
                    Util.log("[WIDGETLIFE] Posting add widget to event bus from activity: " + this);
                    EventBus.getDefault().post(new WidgetEvent(view, true));
                } else {
                    Util.log("[WIDGETLIFE] Directly adding widget to fragment: " + fragment + " from activity: " + this);
                    fragment.addWidget(view);
                }
            }
        } else {
            Util.warn("Widget disappeared: " + widget.getWidgetId());
            DatabaseManager.getInstance().removeWidget(widget.getWidgetId());
        }
    }

    /**
     * The custom search entry only releases its id. A widget with a configure activity is sent
     * there under REQUEST_CREATE_APPWIDGET; any other widget is passed straight to
     * onActivityResult as a successful create, which leads to completeAddAppWidget with the same
     * data.
     */
    private void addAppWidget(Intent data) {
        int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        String customWidget = data.getStringExtra(EXTRA_CUSTOM_WIDGET);
        if (SEARCH_WIDGET.equals(customWidget)) {
            // just delete that old id
            appWidgetHost.deleteAppWidgetId(appWidgetId);
        } else {
            AppWidgetProviderInfo appWidget = appWidgetManager.getAppWidgetInfo(appWidgetId);
            if (appWidget != null && appWidget.configure != null) {
                // Launch over to configure widget, if needed
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                intent.setComponent(appWidget.configure);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
            } else {
                // Otherwise just add it
                onActivityResult(REQUEST_CREATE_APPWIDGET, Activity.RESULT_OK, data);
            }
        }
    }

    /**
     * Loads all the widgets from database
     *
     */
    public void loadWidgets(ImageScrollerFragment fragment) {
        List<Widget> widgets = DatabaseManager.getInstance().getWidgets();

        for (Widget widget : widgets) {
            doAddWidget(widget, fragment);
        }
    }

    /**
     * These click handlers have the public void (View) shape that layout onClick attributes
     * require; each also sends an analytics event.
     */
    public void clickedAddWidget( View view )
	{
        pickWidget(view);
        FlowApplication.sendAnalyticsEvent("Launcher", "addWidget", "");
	}

    public void clickedRefreshFeed(View view)
	{
		EventBus.getDefault().post(new RefreshAllRequestEvent());
        FlowApplication.sendAnalyticsEvent("Launcher", "refreshFeed", "");
	}

    public void clickedSettings(View view)
	{
		Intent i = new Intent(this, PreferenceActivity.class);
		startActivity(i);
        FlowApplication.sendAnalyticsEvent("Launcher", "settings", "");
	}

    /**
     * Runs the check once per install, using this activity's private preferences. The flag is
     * written even when no authority is found, so the check is not repeated.
     */
    public void sendLauncherUriAuthority()
	{
		String KEY = "launcher_authority";
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		Boolean sentUriAuthority = sp.getBoolean(KEY, false);
		if(!sentUriAuthority) {
			String authority = getLauncherAuthority(this);
			if(authority != null) {
				FlowApplication.sendAnalyticsEvent("LauncherAuthority", authority, "");
			}
			spe.putBoolean(KEY, true);
			spe.apply();
		}
	}

    /**
     * Walks the installed packages' content providers and returns the first authority whose read
     * or write permission is the launcher READ_SETTINGS permission, in the package manager's
     * order; returns null when none is found.
     */
    public String getLauncherAuthority(Context context) {
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packs != null) {
            for (PackageInfo pack : packs) {
               ProviderInfo[] providers = pack.providers;
                if (providers != null) {
                    for (ProviderInfo provider : providers) {
                        if (provider != null) {
                            if ("com.android.launcher.permission.READ_SETTINGS".equals(provider.readPermission)
                                    || "com.android.launcher.permission.READ_SETTINGS".equals(provider.writePermission)) {
                                return provider.authority;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

	/**
	 * The overlay starts invisible. The adapter gets the current getAppsList result, and
	 * appsChanged swaps in the new list after each reload.
	 */
	private void initAppSearchViews() {
		appSearchContainer = rootView.findViewById(R.id.app_search_container);
		appSearchGrid = (PhysicalScrollView)rootView.findViewById(R.id.app_scroller);
		searchField = (EditText)rootView.findViewById(R.id.search_view);
		searchBackImg = (ImageView)rootView.findViewById(R.id.search_back);
		searchClearImg = (ImageView)rootView.findViewById(R.id.search_clear);

		appSearchContainer.setVisibility(View.INVISIBLE);

		// Captured before the first padding update, because transparent mode adds the status-bar
		// height on top of this base value.
		mAppSearchTopPadding = appSearchContainer.getPaddingTop();
		updateAppSearchTopPadding(AndroidUtils.isTransparentSystemBarsCapable() && settings.isTransparentSystemBarsEnabled());

		AllAppsList appsList = getAppsList();
		identityList = new IdentityList();
		appSearchAdapter = new AppsSearchAdapter(this, appsList, identityList);

		origSearchText = searchField.getHint();

		appSearchGrid.setDoubleTapSupported(false);
		appSearchGrid.setAdapter(appSearchAdapter, identityList);
		appSearchGrid.setSquishFactor(5.0f);
		searchBackImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchDismissed();
			}
		});

		searchClearImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cleanSearchQueryText();
			}
		});

		appSearchGrid.setItemListener(new ItemListener() {
			@Override
			public void itemTapped(PhysicalScrollView view, View item, String key) {

			}

			@Override
			public void itemPressed(PhysicalScrollView view, View item, String key) {
				AnimationUtils.scaleItemDown(item, true, false, 0.92f, null);
				item.invalidate();
			}

			@Override
			public void itemReleased(PhysicalScrollView view, View item, String key) {
				AnimationUtils.scaleItemUp(item, null);
				item.invalidate();
			}

			@Override
			public void itemClicked(PhysicalScrollView view, View item, final String key) {
				// The app is looked up through key, index and AppInfo, and launched only after the
				// scale-up animation finishes; the launch count is incremented first.
				AnimationUtils.scaleItemUp(item, new Runnable() {
					@Override
					public void run() {
						int index = appSearchAdapter.getIndexForKey(key);
						AppInfo appInfo = appSearchAdapter.getItem(index);
						String packageName = AppShortcut.getPackageNameFromAppData(appInfo);
						int launchCount = DatabaseManager.getInstance().incrementLaunchCount(packageName);
						Util.log("Launch count now " + launchCount + " for " + packageName);
						launchApp(appInfo);
					}
				});
			}

			@Override
			public void itemDoubleClicked(PhysicalScrollView view, View item, String key) {
				Util.log("Item double-clicked: " + key);
			}

			@Override
			public void itemLongPressed(final PhysicalScrollView view, final View item, final String key) {
				AnimationUtils.scaleItemDown(item, true, false, 0.92f, new Runnable() {
					@Override
					public void run() {
						AndroidUtils.doStandardLongPressVibrate(getLauncherActivity());

						int index = appSearchAdapter.getIndexForKey(key);
						AppInfo appInfo = appSearchAdapter.getItem(index);
						AppScrollerFragment.showAppLongPressDialog(getLauncherActivity(), appInfo);
					}
				});
			}
		});

		// The keyboard's search action launches the top filtered result when the query isn't
		// empty, then closes search.
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onSearchDone();
					handled = true;
				}
				return handled;
			}
		});
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters on every text change, including the change to "" made by
				// cleanSearchQueryText, which restores the full list.
				appSearchAdapter.filterAppList(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private int mAppSearchTopPadding;
	private int mStatusBarHeight;
	private boolean mIsTransparencyTopPaddingAdded;
	/**
	 * With a base top padding of 16 and a status bar of 24, transparent bars give 40 and opaque
	 * bars give 16; left, right and bottom padding are kept. A status-bar height of 0 skips all
	 * changes.
	 */
	private void updateAppSearchTopPadding(boolean isSystemBarTransparent) {
		// Only update the padding when the transparency state changes
		if (mStatusBarHeight == 0 || mIsTransparencyTopPaddingAdded == isSystemBarTransparent) {
			return;
		}

		mIsTransparencyTopPaddingAdded = isSystemBarTransparent;
		int left = appSearchContainer.getPaddingLeft();
		int right = appSearchContainer.getPaddingRight();
		int bottom = appSearchContainer.getPaddingBottom();

		if (isSystemBarTransparent) {
			appSearchContainer.setPadding(left, mAppSearchTopPadding + mStatusBarHeight, right, bottom);
		} else {
			appSearchContainer.setPadding(left, mAppSearchTopPadding, right, bottom);
		}
	}

	/**
	 * A null app is ignored; otherwise the app is launched in a new task and AppLaunchedEvent
	 * closes search.
	 */
	private void launchApp(AppInfo appInfo)	{
		if(appInfo != null) {
			AndroidUtils.launchAppNewTask(getLauncherActivity(), appInfo.intent);
			EventBus.getDefault().post(new AppLaunchedEvent());
		}
	}

	/**
	 * Set when search was opened from page 0, which switches to page 1, so that closing search
	 * returns to page 0.
	 */
	private boolean mAppSearchLaunchedFromMain;
	private void onSearchDone()
	{
		// The top result is index 0 of the filtered adapter; an empty query only closes search.
		if(!TextUtils.isEmpty(searchField.getText().toString())) {
			AppInfo appInfo = appSearchAdapter.getItem(0);
			launchApp(appInfo);
		}
		onSearchDismissed();
	}

	private void onSearchDismissed()
	{
		clearAndCloseAppSearch();
	}

	private Activity getLauncherActivity()
	{
		return this;
	}

	/**
	 * INVISIBLE keeps both pages' layouts in place while the search overlay covers them; a page
	 * whose view doesn't exist yet is skipped.
	 */
	private void setPagerVisibility(boolean visible)
	{
		Fragment appScrollerFragment = getAppScrollerFragment();
		Fragment imageScrollerFragment = getImageScrollerFragment();
		if(appScrollerFragment.getView() != null)
		{
			appScrollerFragment.getView().setVisibility(visible? View.VISIBLE : View.INVISIBLE);
		}

		if(imageScrollerFragment.getView() != null)
		{
			imageScrollerFragment.getView().setVisibility(visible? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Showing the ring again also closes it and clears its search state, so it comes back in its
	 * resting form.
	 */
	private void setQuickLaunchViewVisibility(boolean visible)
	{
		quickLaunchView.setVisibility(visible?View.VISIBLE : View.INVISIBLE);

		if(visible)
		{
			quickLaunchView.close();
			quickLaunchView.setSearchActive(false);
		}
	}

	private void setSearchContainerVisibility(boolean visible)
	{
		appSearchContainer.setVisibility(visible? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Search and the normal screen are mutually exclusive: showing search hides the ring and both
	 * pages, and hiding it does the reverse.
	 */
	private void setAppSearchVisibility(boolean visible)
	{
		setQuickLaunchViewVisibility(!visible);
		setPagerVisibility(!visible);
		setSearchContainerVisibility(visible);
	}

	/**
	 * From page 0 it first switches to page 1, whose page-change handler puts the ring in SEARCH
	 * mode, then shows the overlay, focuses the field and raises the keyboard.
	 */
	private void showAppSearchAndGainFocus()
	{
        if (mPager.getCurrentItem() == 0) {
            mPager.setCurrentItem(1);
            mAppSearchLaunchedFromMain = true;
        }
		setAppSearchVisibility(true);
		searchField.requestFocus();
		AndroidUtils.showKeyboard(searchField);
		isSearchActive = true;
	}

	/**
	 * Hides the overlay, clears the query, which also refilters the list, closes the keyboard, and
	 * returns to page 0 only when search was opened from there.
	 */
	private void clearAndCloseAppSearch()
	{
		setAppSearchVisibility(false);
		cleanSearchQueryText();
		AndroidUtils.closeKeyboard(searchField);
		isSearchActive = false;
		if(mAppSearchLaunchedFromMain)
		{
			if (mPager.getCurrentItem() != 0)
			{
				mPager.setCurrentItem(0);
			}
			mAppSearchLaunchedFromMain = false;
		}
	}

	private void cleanSearchQueryText() {
		searchField.setText("");
	}

	/**
	 * Calls getAppsList again so that the hidden-apps setting decides which list the search
	 * adapter shows.
	 */
	private void appsChanged() {
		AllAppsList appsList = getAppsList();
		appSearchAdapter.replaceAppsList(appsList);
	}

	/**
	 * Three cases: the app's own wallpaper change only clears the pending flag; with custom
	 * wallpaper enabled, the wallpaper is marked as set; otherwise, if none is marked as set,
	 * custom wallpaper is enabled and marked as set. Each broadcast then posts
	 * WallpaperInvalidatedEvent, which makes the pager invalidate its wallpaper.
	 */
	private class WallpaperChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(mPendingSetDefaultWallpaper) {
				mPendingSetDefaultWallpaper = false;
			} else if(settings.isCustomWallpaperEnabled()) {
				settings.setCustomWallpaperSet(true);
			} else {
				if(!settings.isCustomWallpaperSet()) {
					settings.setCustomWallpaperEnabled(true);
					settings.setCustomWallpaperSet(true);
				}
			}
			EventBus.getDefault().post(new WallpaperInvalidatedEvent());
		}
	}

	/**
	 * Any added, removed or changed package leads to a full background reload of both app lists
	 * and a ring rebuild.
	 */
	private class PackageChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (Intent.ACTION_PACKAGE_CHANGED.equals(action) ||
					Intent.ACTION_PACKAGE_REMOVED.equals(action) ||
					Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				Util.log("Received app changed notification, reloading apps.");
				reloadAppsInBackground();
			}
		}
	}
}
