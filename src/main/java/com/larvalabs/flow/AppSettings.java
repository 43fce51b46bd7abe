/*
 * Wraps the app's SharedPreferences in typed getters and setters, so callers never handle raw
 * preference keys or defaults themselves. Many settings are stored per service, under a fixed
 * prefix followed by the DataType's service id; header shortcuts are stored under a prefix
 * followed by the selection type's ordinal. Service credentials (token, refresh token, secret and
 * extras) share a key scheme so they can be cleared as a group, and storing the first token or
 * clearing them posts a connection-state event on the default EventBus. It also builds
 * SystemAlarmReceiver intents and hands them to Util to schedule repeating refresh alarms, reading
 * the per-service frequencies from the same preferences.
 */
package com.larvalabs.flow;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.IntegerRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.larvalabs.flow.DataService.DataType;
import com.larvalabs.flow.event.AppSelectedEvent;
import com.larvalabs.flow.event.ServiceConnectionStateEvent;
import com.larvalabs.flow.fragments.PrefsFragment;
import com.larvalabs.flow.theme.ThemeUtils.PostType;
import com.larvalabs.flow.theme.ThemeUtils.Theme;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AppSettings {
    
    public static final String EXTRA_SERVICE = "service";
    public static final String CELSIUS = "celsius";
    public static final String FAHRENHEIT = "fahrenheit";
    public static final String PREFKEY_RSS = "prefkey_rss";
    public static final String PREFKEY_REMOVERSS = "prefkey_removerss";
    public static final String REDDIT_LISTING_HOT = "hot";
    public static final String REDDIT_LISTING_NEW = "new";
    public static final String REDDIT_LISTING_TOP = "top";
    public static final String REDDIT_LISTING_CONTROVERSIAL = "controversial";
    public static final String DEFAULT_ICONS = "default";
    /**
     * Default value for the stored RSS feed set. getFeeds returns this static instance itself when
     * nothing is stored, so callers must copy it before changing it, as setRSSFeeds does.
     */
    private static final Set<String> feeds= new HashSet<String>();
    
    static {
        feeds.add("http://www.reddit.com/.rss");
    }
    
    public static final String KEY_PROFILE_IMAGE_URI = "profileImageUri";
    public static final String KEY_WALLPAPER_IMAGE_URI = "wallpaperImageUri";
    public static final String KEY_CUSTOM_WALLPAPER_SET = "prefkey_custom_wallpaper_set";
    public static final String KEY_CUSTOM_WALLPAPER_ENABLED = "prefkey_custom_wallpaper_enabled";
    public static final String KEY_CUSTOM_PROFILE_ENABLED = "prefkey_customprofileenabled";


    public static final String KEY_CHOOSE_CUSTOM_HEADER = "prefkey_chooseheader";
    public static final String KEY_REFRESH_FREQ_GLOBAL = "globalServiceRefreshFreqMillis";
    public static final String KEY_CHOOSE_TEMP_UNITS = "prefkey_choosetempunits";
    public static final String KEY_CHOOSE_REDDIT_LISTINGS = "prefkey_choose_reddit_listings";
    public static final String KEY_FEED_FILTER_LISTINGS = "prefkey_feed_filter_listings";

    public static final String KEY_CHOOSE_ICON_PACK = "prefkey_chooseiconpack";
    public static final String KEY_UPDATE_ONLY_WIFI = "prefkey_updateOnlyWifi";
    public static final String KEY_LEFT_HANDED = "prefkey_lefthanded";
    public static final String KEY_TRANSPARENT_SYSTEM_BARS = "prefkey_transparentsystembars";

    public static final String KEY_THEME = "prefkey_theme";


    /**
     * Prefixes from here down are completed with a DataType's service id, so "serviceEnabled_"
     * plus an id of "x" becomes "serviceEnabled_x"; changing a prefix or an id orphans the values
     * already stored under the old key.
     */
    private static final String KEY_SERVICE_ENABLED = "serviceEnabled_";
    private static final String KEY_POST_TYPE_PREFIX = "servicePostType_";
    private static final String KEY_SERVICE_LINK_REQUIRED_TEXT_POST = "textPostLinksRequired_";
    private static final String KEY_SERVICE_SWIPE_AWAY_ACTION_ENABLED = "swipeAwayActionEnabled_";
    private static final String KEY_REFRESH_FREQ_PREFIX = "serviceRefreshFreqMillis_";
    public static final String KEY_HEAP_DUMPS_ENABLED = "heapDumpsEnabled";
    public static final String KEY_SHOW_HIDDEN_APPS = "showHiddenApps";
    private static final String KEY_TUTORIAL_STATE = "tutorialState";
    private static final String KEY_HAS_SEEN_TUTORIAL = "hasSeenTutorial";
    private static final String KEY_HAS_SEEN_FEED_WELCOME = "hasSeenFeedWelcome";
    private static final String KEY_HAS_SEEN_APPS_WELCOME = "hasSeenAppsWelcome";
    private static final String KEY_HAS_SEEN_SWIPE_AWAY_MSG = "hasSeenSwipeAwayMsg";
    private static final String KEY_FIRST_LAUNCH = "firstLaunch";
    private static final String KEY_USER_HAS_ACCESS = "userHasAccess";
    public static final String KEY_CRASH_DETECTION_ENABLED = "crashDetectionEnabled";
    private static final String KEY_OPEN_DIRECTLY_IN_APP = "openDirectlyInApp";

    public static final String KEY_HEADER_SHORTCUT_PACKAGE_NAME_PREFIX = "headerShortcut_";
    public static final String KEY_SERVICE_TOKEN_PREFIX = "key_servicetoken_";
    public static final String KEY_SERVICE_EXTRA_PREFIX = "key_serviceextra_";
    public static final String KEY_REFRESH_TOKEN_PREFIX = "key_refreshtoken_";
    public static final String KEY_SERVICE_SECRET_PREFIX = "key_servicesecret_";

    public static final int DEFAULT_THEME_INDEX = 4;
    
    /**
     * Every getter and setter in the class reads or writes this one preferences instance, chosen
     * once in the constructor.
     */
    private SharedPreferences prefs;

    private String defaultTempUnits = "celsius";
    private String defaultRedditListing =  "hot";
    
    /**
     * Picks the preference file and the locale-based temperature default; both are fixed for the
     * life of this object.
     */
    public AppSettings(Context ctx) {
        // Under tests the values go to a separate private file named "TESTPREFS" (mode 0 is
        // MODE_PRIVATE), so unit tests never touch the app's default preferences.
        if (!Constants.RUNNING_IN_TESTS) {
        	// Use default prefs in production
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        } else {
        	// Use some test prefs in unit tests
            prefs = ctx.getSharedPreferences("TESTPREFS", 0);
        }
        defaultTempUnits = CELSIUS;
        // The country code is compared case-insensitively, so "US" gives Fahrenheit and every
        // other country, or an empty country, keeps Celsius.
        if(Locale.getDefault() != null && Locale.getDefault().getCountry().toLowerCase().equals("us")) {
            defaultTempUnits = FAHRENHEIT;
        }

    }

    public boolean isCrashDetectionEnabled() {
        return prefs.getBoolean(KEY_CRASH_DETECTION_ENABLED, true);
    }

    /**
     * The key builders below are public so preference screens can bind to the same keys these
     * getters read; each one is its prefix plus the service id.
     */
    public String getDataTypeEnabledPrefKey(DataService.DataType dataType) {
        return KEY_SERVICE_ENABLED+dataType.getServiceId();
    }

    public String getDataTypeSwipeAwayEnabledPrefKey(DataType dataType) {
        return KEY_SERVICE_SWIPE_AWAY_ACTION_ENABLED + dataType.getServiceId();
    }

    public String getTextPostLinkRequiredPrefKey(DataType dataType) {
        return KEY_SERVICE_LINK_REQUIRED_TEXT_POST + dataType.getServiceId();
    }

    public String getEnabledPostTypesPrefKey(DataType dataType) {
        return KEY_POST_TYPE_PREFIX + dataType.getServiceId();
    }

    public static String getUpdateFreqPrefKey(DataType dataType) {
        return KEY_REFRESH_FREQ_PREFIX + dataType.getServiceId();
    }

    /**
     * A service counts as enabled until it is explicitly switched off, because a missing key
     * defaults to true.
     */
    public boolean isDataTypeEnabled(DataService.DataType dataType) {
        return prefs.getBoolean(getDataTypeEnabledPrefKey(dataType), true);
    }

    public String getOpenDirectlyInAppKey(DataService.DataType dataType) {
        return getServiceExtraKey(dataType, KEY_OPEN_DIRECTLY_IN_APP);
    }
    
    /**
     * When the user has not chosen, the default comes from the service object itself, so it can
     * differ from one service to the next.
     */
    public boolean isOpenDirectlyInAppEnabled(DataService.DataType dataType) {
        return prefs.getBoolean(getOpenDirectlyInAppKey(dataType), dataType.getService().isOpenDirectlyInAppDefault());
    }

    public void setKeyServiceEnabled(DataService.DataType dataType, boolean enabled) {
        prefs.edit().putBoolean(getDataTypeEnabledPrefKey(dataType), enabled).commit();
    }
    
    public boolean isSwipeAwayActionEnabled(DataType dataType) {
        return prefs.getBoolean(getDataTypeSwipeAwayEnabledPrefKey(dataType), true);
    }

    public boolean isLinkRequiredInTextPost(DataType dataType) {
        return prefs.getBoolean(getTextPostLinkRequiredPrefKey(dataType), true); 
    }

    /**
     * Checks membership by the post type's string form, since preferences store string sets rather
     * than enum values.
     */
    public boolean isPostTypeEnabled(DataType dataType, PostType postType) {
        return getEnabledPostTypes(dataType).contains(postType.getPostTypeString());
    }

    /**
     * With nothing stored, the result is a fresh set of photo, text and article from getPostTypes,
     * so all three count as enabled by default.
     */
    public Set<String> getEnabledPostTypes(DataType dataType) {
        return prefs.getStringSet(getEnabledPostTypesPrefKey(dataType), getPostTypes());
    }

    /**
     * A new HashSet is built on every call, so the caller may modify the result without affecting
     * later defaults.
     */
    public Set<String> getPostTypes() {
        HashSet<String> defaultVals = new HashSet<String>();
        defaultVals.add(PostType.PHOTO.getPostTypeString());
        defaultVals.add(PostType.TEXT.getPostTypeString());
        defaultVals.add(PostType.ARTICLE.getPostTypeString());
        return defaultVals;
    }

    public Set<String> getRedditPostTypes() {
        HashSet<String> defaultVals = new HashSet<String>();
        defaultVals.add(PostType.PHOTO.getPostTypeString());
        defaultVals.add(PostType.TEXT.getPostTypeString());
        return defaultVals;
    }

    /**
     * Example: nothing stored, disable TEXT; the copy of the default {photo, text, article} loses
     * text, and {photo, article} is written with commit().
     */
    public void setPostTypeEnabled(DataType dataType, PostType postType, boolean enabled) {
        // Copy, since the set returned by SharedPreferences must not be modified
        Set<String> curEnabled = new HashSet<String>(getEnabledPostTypes(dataType));
        if (enabled) {
            curEnabled.add(postType.getPostTypeString());
        } else {
            curEnabled.remove(postType.getPostTypeString());
        }
        // commit() writes synchronously, so the change is on disk before this method returns; the
        // apply() calls elsewhere write asynchronously instead.
        prefs.edit().putStringSet(getEnabledPostTypesPrefKey(dataType), curEnabled).commit();
    }

    public Theme getCurrentTheme() {
        // Falls back twice: the default preference value when the key is absent, and
        // THEME_MATERIAL_DOUBLE again below when the stored value maps to no theme.
        String currThemeVal = prefs.getString(KEY_THEME, Theme.THEME_MATERIAL_DOUBLE.getPrefKey());
        Theme theme = getThemeForPrefValue(currThemeVal);
        if (theme == null) {
          theme = Theme.THEME_MATERIAL_DOUBLE;
        }
        return theme;
    }

    public Theme getThemeForPrefValue(String prefValue) {
        return Theme.fromPrefkey(prefValue);
    }

    public boolean showHiddenApps() {
        return prefs.getBoolean(KEY_SHOW_HIDDEN_APPS, false);
    }

    public void showHiddenApps(boolean showHidden) {
        prefs.edit().putBoolean(KEY_SHOW_HIDDEN_APPS, showHidden).commit();
    }

    public boolean hasSeenTutorial() {
        return prefs.getBoolean(KEY_HAS_SEEN_TUTORIAL, false);
    }

    public void setHasSeenTutorial(boolean hasSeen) {
        prefs.edit().putBoolean(KEY_HAS_SEEN_TUTORIAL, hasSeen).commit();
    }

    public int getTutorialState() {
        return prefs.getInt(KEY_TUTORIAL_STATE, 0);
    }

    public void setTutorialState(int state) {
        prefs.edit().putInt(KEY_TUTORIAL_STATE, state).commit();
    }

    /**
     * Unlike the other "has seen" flags, this one defaults to true, so the feed welcome shows only
     * after something has explicitly set it to false.
     */
    public boolean hasSeenWelcomeFeedMessage() {
        return prefs.getBoolean(KEY_HAS_SEEN_FEED_WELCOME, true);
    }

    public void setHasSeenWelcomeFeedMessage(boolean hasSeen) {
        prefs.edit().putBoolean(KEY_HAS_SEEN_FEED_WELCOME, hasSeen).commit();
    }

    public boolean hasSeenWelcomeAppsMessage() {
        return prefs.getBoolean(KEY_HAS_SEEN_APPS_WELCOME, false);
    }

    public void setHasSeenWelcomeAppsMessage(boolean hasSeenWelcomeAppsMessage) {
        prefs.edit().putBoolean(KEY_HAS_SEEN_APPS_WELCOME, hasSeenWelcomeAppsMessage).commit();
    }

    public boolean hasSeenSwipeAwayMessage() {
        return prefs.getBoolean(KEY_HAS_SEEN_SWIPE_AWAY_MSG, false);
    }

    public void setHasSeenSwipeAwayMessage(boolean hasSeenSwipeAwayMessage) {
        prefs.edit().putBoolean(KEY_HAS_SEEN_SWIPE_AWAY_MSG, hasSeenSwipeAwayMessage).commit();
    }

    public boolean isFirstLaunch() {
        return prefs.getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        prefs.edit().putBoolean(KEY_FIRST_LAUNCH, firstLaunch).commit();
    }


	/**
	 * Joins the entries with a trailing comma after each one, e.g. [reddit, twitter] becomes
	 * "reddit,twitter,"; an empty list stores "".
	 */
	public void setFeedFilterListings(ArrayList<String> filterList) {
		StringBuilder filterString = new StringBuilder();
		for (int i = 0; i < filterList.size(); i++) {
			filterString.append(filterList.get(i)).append(",");
		}
		// Written with apply(), so the disk write happens in the background, although in-memory
		// reads see the new value at once.
		prefs.edit().putString(KEY_FEED_FILTER_LISTINGS, filterString.toString()).apply();
	}
    /**
     * Returns the stored feed set, or the static default set when none is stored; every entry is
     * logged before the set is read again and returned.
     */
    public Set<String> getFeeds(){

        Set<String> RSS_Feeds = prefs.getStringSet(PREFKEY_RSS, feeds);
        for (String s : RSS_Feeds) {
            Util.log("********"+s);
        }
        return prefs.getStringSet(PREFKEY_RSS, feeds);
    }
    public void getRSSFeeds(){

    }
    /**
     * Adding a feed that is already present leaves the set unchanged, since it is a set, but the
     * set is still written back.
     */
    public void setRSSFeeds(String newFeed){
        // Copy, so neither the stored set nor the static defaults get modified
        Set<String> RSS_Feeds = new HashSet<String>(getFeeds());
        RSS_Feeds.add(newFeed);
        prefs.edit().putStringSet(PREFKEY_RSS,RSS_Feeds).commit();
    }
    /**
     * Returns null both when no URI is stored and when parsing throws; parse failures are logged
     * rather than passed to the caller.
     */
    public Uri getWallpaperImageUri() {
        Uri uri = null;
        String tempUri = prefs.getString(KEY_WALLPAPER_IMAGE_URI, null);
        if (tempUri != null) {
            try {
                uri = Uri.parse(tempUri);
            } catch (Exception e) {
                Util.error("Error parsing header URI", e);
            }
        }
        return uri;
    }

    /**
     * The Uri must not be null, because toString() is called on it; getProfileImageUri parses the
     * stored string back.
     */
    public void setProfileImageUri(Uri profileImgUri) {
        prefs.edit().putString(KEY_PROFILE_IMAGE_URI, profileImgUri.toString()).commit(); // toString returns an encoded Uri String
    }

    public boolean isCustomProfileEnabled() {
        return prefs.getBoolean(KEY_CUSTOM_PROFILE_ENABLED, false);
    }
    /**
     * This flag is stored separately from the image URI, so a URI can stay saved while the custom
     * profile is switched off.
     */
    public void setCustomProfileEnabled(boolean enabled)
    {
        prefs.edit().putBoolean(KEY_CUSTOM_PROFILE_ENABLED, enabled).commit();
    }

    public Uri getProfileImageUri(){
        Uri uri = null;
        String tempUri = prefs.getString(KEY_PROFILE_IMAGE_URI, null);
        if(tempUri != null) {
            try {
                uri = Uri.parse(tempUri);
            } catch (Exception e) {
                Util.error("Error parsing header URI", e);
            }
        }
        return uri;

    }
    /**
     * The Uri must be non-null for the same reason as setProfileImageUri; getWallpaperImageUri
     * reads the stored value back.
     */
    public void setWallpaperImageUri(Uri ImageUri) {
        prefs.edit().putString(KEY_WALLPAPER_IMAGE_URI, ImageUri.toString()).commit(); // toString returns an encoded Uri String
    }

    /**
     * The "set" flag and the "enabled" flag below are kept as two independent booleans, both
     * defaulting to false.
     */
    public boolean isCustomWallpaperSet() {
        return prefs.getBoolean(KEY_CUSTOM_WALLPAPER_SET, false);
    }

    public void setCustomWallpaperSet(boolean set) {
        prefs.edit().putBoolean(KEY_CUSTOM_WALLPAPER_SET, set).commit();
    }

    public boolean isCustomWallpaperEnabled() {
        return prefs.getBoolean(KEY_CUSTOM_WALLPAPER_ENABLED, false);
    }

    public void setCustomWallpaperEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_CUSTOM_WALLPAPER_ENABLED, enabled).commit();
    }

    public boolean isLeftHanded() {
        return prefs.getBoolean(KEY_LEFT_HANDED, false);
    }

    public void setLeftHanded(boolean enabled) {
        prefs.edit().putBoolean(KEY_LEFT_HANDED, enabled).commit();
    }

    public String getDefaultTempUnitsForLocale() {
        return defaultTempUnits;
    }

    public String getDefaultRedditListing() {
        return defaultRedditListing;
    }
    /**
     * Same comma-separated format that setFeedFilterListings writes, so getFeedFilterListing can
     * split either of them the same way.
     */
    public String getDefaultFeedFilterListing() { return "feedly,instagram,reddit,tumblr,twitter"; }

    public String getTempUnits() {
        return prefs.getString(KEY_CHOOSE_TEMP_UNITS, getDefaultTempUnitsForLocale());
    }

    public String getRedditListing() {
        return prefs.getString(KEY_CHOOSE_REDDIT_LISTINGS, getDefaultRedditListing());
    }

	/**
	 * String.split drops trailing empty strings, so "reddit,twitter," yields [reddit, twitter]; a
	 * stored empty string gives an empty list rather than [""].
	 */
	public ArrayList<String> getFeedFilterListing() {
		String filter = prefs.getString(KEY_FEED_FILTER_LISTINGS, getDefaultFeedFilterListing());
		if (!TextUtils.isEmpty(filter)) {
			return new ArrayList<String>(Arrays.asList(filter.split(",")));
		} else {
			return new ArrayList<String>();
		}

	}

    /**
     * Compares against the exact string "fahrenheit", so any other stored value counts as Celsius.
     */
    public boolean isUsingFarhenheitUnits() {
        return getTempUnits().equals(FAHRENHEIT);
    }

    /**
     * The frequency is stored as a string, as list preferences save it; the default 1800000 ms is
     * 30 minutes, and a non-numeric value makes Long.parseLong throw NumberFormatException.
     */
    public long getGlobalServiceUpdateFrequencyMillis() {
        String updateFreqStr = prefs.getString(KEY_REFRESH_FREQ_GLOBAL, "1800000");
        return Long.parseLong(updateFreqStr);
    }

    public long getServiceUpdateFrequenyMillis(DataService.DataType dataType) {
        // With no stored value, the default is the entry of PrefsFragment.updateFrequencyValues at
        // PreferenceActivity's default index, turned into a string so it parses like stored
        // values.
        String updateFreqStr = prefs.getString(getUpdateFreqPrefKey(dataType), PrefsFragment.updateFrequencyValues[PreferenceActivity.DEFAULT_UPDATE_FREQ_VALUE_INDEX].toString());
        return Long.parseLong(updateFreqStr);
    }

    /**
     * Schedules one alarm per DataType value, each using its own stored or default frequency,
     * including services that are switched off.
     */
    public void scheduleAlarmsForAllServices(Context context) {
        DataService.DataType dataTypes[] = DataService.DataType.values();
        for (DataService.DataType type : dataTypes) {
            scheduleAlarmsForService(context, type, getServiceUpdateFrequenyMillis(type));
        }
    }

    public void scheduleAlarmForWeather(Context context) {
        Intent intent = getIntentForWeatherUpdate(context);
        // Repeats every three hours, which is 10,800,000 ms.
        Util.scheduleRepeatingAlarm(context, TimeUnit.HOURS.toMillis(3), 10, intent, false);
    }

    /**
     * Static so callers can rebuild the same weather intent outside an AppSettings instance, for
     * example to match or cancel the alarm.
     */
    @NonNull
    public static Intent getIntentForWeatherUpdate(Context context) {
        Intent intent = new Intent(context, SystemAlarmReceiver.class);
        intent.setAction("RunUpdate-weather");
        intent.putExtra(EXTRA_SERVICE, "weather");
        return intent;
    }

    /**
     * One combined alarm whose extra "allServices" stands for every service, as an alternative to
     * the per-service alarms below.
     */
    public void scheduleSingleAlarmForAllServices(Context context, long updateFreqMillis) {
        Intent intent = new Intent(context, SystemAlarmReceiver.class);
        intent.setAction("RunUpdate-allServices");
        intent.putExtra(EXTRA_SERVICE, "allServices");
        Util.scheduleRepeatingAlarm(context, updateFreqMillis, 500, intent, true);
    }

    public void scheduleAlarmsForService(Context context, DataService.DataType dataType, long updateFreqMillis) {
        Util.log("Scheduling repeating alarm.");
        Intent intent = new Intent(context, SystemAlarmReceiver.class);
        intent.putExtra(EXTRA_SERVICE, dataType.getServiceId());
        // Each service gets its own action string, so the intents for different services differ by
        // action as well as by extra.
        intent.setAction("RunUpdate-"+dataType.getServiceId());

        // The log shows seconds, e.g. 1800000 ms is logged as 1800.
        Util.log("Scheduling update alarm for dataservice " + dataType.getServiceId()+" for every "+(updateFreqMillis / 1000)+" seconds.");
        Util.scheduleRepeatingAlarm(context, updateFreqMillis, 500, intent, true);
    }

    public boolean isHeapDumpEnabled() {
        return prefs.getBoolean(KEY_HEAP_DUMPS_ENABLED, false);
    }

    /**
     * Any stored package name other than "default" counts as an icon pack.
     */
    public boolean isUsingIconPack() {
        return !getIconPackPackageName().equals(DEFAULT_ICONS);
    }

    public String getIconPackPackageName() {
        return prefs.getString(KEY_CHOOSE_ICON_PACK, DEFAULT_ICONS);
    }

    public void setUserHasAccess(boolean hasAccess) {
        prefs.edit().putBoolean(KEY_USER_HAS_ACCESS, hasAccess).commit();
    }

    public boolean isUserHasAccess() {
        return prefs.getBoolean(KEY_USER_HAS_ACCESS, false);
    }

    public void setTransparentSystemBars(boolean enabled) {
        prefs.edit().putBoolean(KEY_TRANSPARENT_SYSTEM_BARS, enabled).commit();
    }

    public boolean isTransparentSystemBarsEnabled() {
        return prefs.getBoolean(KEY_TRANSPARENT_SYSTEM_BARS, false);
    }

    public void setUpdateOnlyOnWifi(boolean enabled) {
        prefs.edit().putBoolean(KEY_UPDATE_ONLY_WIFI, enabled).commit();
    }

    public boolean isUpdateOnOnWifiEnabled() {
        return prefs.getBoolean(KEY_UPDATE_ONLY_WIFI, false);
    }

    private String getServiceTokenKey(DataService.DataType type) {
        return KEY_SERVICE_TOKEN_PREFIX + type.getServiceId();
    }

    private String getRefreshTokenKey(DataService.DataType type) {
        return KEY_REFRESH_TOKEN_PREFIX + type.getServiceId();
    }

    private String getServiceSecretKey(DataService.DataType type) {
        return KEY_SERVICE_SECRET_PREFIX + type.getServiceId();
    }
    
    /**
     * Reports only whether a token key exists; a key stored with a null value would still count as
     * present.
     */
    public boolean hasServiceKey(DataService.DataType type) {
        return prefs.contains(getServiceTokenKey(type));
    }

    /**
     * Token, secret and refresh token go in one apply(); extras are then removed by key scan, and
     * the disconnected event is posted last. Afterwards hasServiceKey is false, so the next
     * setServiceToken posts a connected event again.
     */
    public void removeServiceTokenSecretAndExtras(DataService.DataType type) {
        prefs.edit().remove(getServiceTokenKey(type)).remove(getServiceSecretKey(type)).remove(getRefreshTokenKey(type)).apply();
        removeAllServiceExtras(type);
        EventBus.getDefault().post(new ServiceConnectionStateEvent(type, false));
    }

    public void setServiceToken(DataService.DataType type, String token) {
        // The connected event fires only when no token was stored before; replacing an existing
        // token posts nothing.
        boolean isFirst = !hasServiceKey(type);
        if (isFirst) {
            // Posted before the token is written, so code receiving the event may not yet see the
            // new token through getServiceToken.
            EventBus.getDefault().post(new ServiceConnectionStateEvent(type, true));
        }
        prefs.edit().putString(getServiceTokenKey(type), token).apply();
    }

    public String getServiceToken(DataService.DataType type) {
        return prefs.getString(getServiceTokenKey(type), null);
    }

    public void setRefreshToken(DataService.DataType type, String token) {
        prefs.edit().putString(getRefreshTokenKey(type), token).apply();
    }

    public String getRefreshToken(DataService.DataType type) {
        return prefs.getString(getRefreshTokenKey(type), null);
    }

    public void setServiceSecret(DataService.DataType type, String secret) {
        prefs.edit().putString(getServiceSecretKey(type), secret).apply();
    }

    public String getServiceSecret(DataService.DataType type) {
        return prefs.getString(getServiceSecretKey(type), null);
    }

    /**
     * Keyed by the enum's ordinal, so reordering SelectionType's constants would attach stored
     * shortcuts to different selection types.
     */
    private String getHeaderShortcutKey(AppSelectedEvent.SelectionType type) {
        return KEY_HEADER_SHORTCUT_PACKAGE_NAME_PREFIX + type.ordinal();
    }
    
    /**
     * An extra's key is the secret prefix, the service id, an underscore and the extra name, so it
     * can never equal the bare secret key, which has no underscore.
     */
    private String getServiceExtraKey(DataService.DataType type, String extraKey) {
        return KEY_SERVICE_SECRET_PREFIX + type.getServiceId() + "_" + extraKey;
    }
    
    /**
     * Matches the same prefix that getServiceExtraKey builds, which lets removeAllServiceExtras
     * find extras without knowing their names.
     */
    private boolean isServiceExtraKey(DataService.DataType type, String key) {
        return key.startsWith(KEY_SERVICE_SECRET_PREFIX+type.getServiceId()+"_");
    }

    public void putServiceExtra(DataService.DataType type, String extraKey, String value) {
        prefs.edit().putString(getServiceExtraKey(type, extraKey), value).apply();
    }
    
    public String getServiceExtra(DataService.DataType type, String extraKey) {
        return prefs.getString(getServiceExtraKey(type, extraKey), null);
    }
    
    /**
     * Scans every stored key and removes each match with its own apply(); the loop walks the map
     * returned by getAll() rather than the editor.
     */
    public void removeAllServiceExtras(DataService.DataType type) {
        Map<String, ?> allPrefs = prefs.getAll();
        for (String key : allPrefs.keySet()) {
            if (isServiceExtraKey(type, key)) {
                Util.log("Removing extra key "+key);
                prefs.edit().remove(key).apply();
            }
        }
    }
    
    public boolean hasShortCutForHeader(AppSelectedEvent.SelectionType type) {
        return prefs.contains(getHeaderShortcutKey(type));
    }

    public String getHeaderShortcutPackage(AppSelectedEvent.SelectionType type) {
        return prefs.getString(getHeaderShortcutKey(type), null);
    }

    public void setHeaderShortcutPackage(AppSelectedEvent.SelectionType type, String packageName) {
        Util.log("Header shortcut package is "+packageName);
        prefs.edit().putString(getHeaderShortcutKey(type), packageName).apply();
    }

    /**
     * Static so preference screens can compute the override key for a resource id without an
     * AppSettings instance.
     */
    public static String getKeyForDesignPrefOverride(int mainValueId) {
        return "designpref_" + mainValueId;
    }

    /**
     * The integer resource supplies the value until setIntegerDesignPref stores an override under
     * "designpref_" plus the resource id.
     */
    public int getIntegerDesignPref(Context context, @IntegerRes int mainValueId) {
        int defaultValue = context.getResources().getInteger(mainValueId);
        return prefs.getInt(getKeyForDesignPrefOverride(mainValueId), defaultValue);
    }

    public void setIntegerDesignPref(@IntegerRes int mainValueId, int value) {
        prefs.edit().putInt(getKeyForDesignPrefOverride(mainValueId), value).commit();
    }

    /**
     * Raw access by key for settings that have no typed accessor here; the caller supplies both
     * the key and the default.
     */
    public String getStringForKey(String key, String defaultVal) {
        return prefs.getString(key, defaultVal);
    }

    public void setStringForKey(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
