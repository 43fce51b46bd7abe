/*
 * Builds the app's whole settings screen in code inside onCreate: a main category, a
 * feeds-and-services category, one sub-screen per enabled data service, an advanced screen and a
 * debug category. Before any preference is made, onCreate fills the static parallel icon-pack
 * lists from the icon packs found on the device plus a default entry, and the icon-pack preference
 * and the label lookup read those lists by index. Every change listener but the feed remover's
 * returns true, so the framework stores the new value, and several then tell the rest of the app
 * through the default EventBus, some at once and some 500 ms later through the fragment's Handler.
 * The host must implement OnAttachCallback and be the app's PreferenceActivity, because several
 * listeners cast it.
 */
package com.larvalabs.flow.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.IntegerRes;
import android.support.annotation.StringRes;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.AddDialogRSS;
import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.DataService;
import com.larvalabs.flow.DatabaseManager;
import com.larvalabs.flow.FeedsActivity;
import com.larvalabs.flow.FlowApplication;
import com.larvalabs.flow.IconPackListPref;
import com.larvalabs.flow.PreferenceActivity;
import com.larvalabs.flow.R;
import com.larvalabs.flow.ThemeChooserActivity;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.event.FeedServiceEnabledToggleEvent;
import com.larvalabs.flow.event.HandednessChangedEvent;
import com.larvalabs.flow.event.IconPackSelectedEvent;
import com.larvalabs.flow.event.ProfileImageChangedEvent;
import com.larvalabs.flow.event.RequestWeatherUpdateEvent;
import com.larvalabs.flow.event.ShowHiddenAppsChangedEvent;
import com.larvalabs.flow.event.SystemTransparencyChangedEvent;
import com.larvalabs.flow.model.RSSFeed;
import com.larvalabs.flow.view.CustomSwitchPreference;
import com.larvalabs.widgets.SeekBarPreference;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.soundcloud.android.crop.Crop;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PrefsFragment extends PreferenceFragment {

    /**
     * Read and write access to the app's stored settings; created in onCreate, so it is null until
     * then and every listener and onResume depend on onCreate having run.
     */
    AppSettings settings;
    /**
     * Kept as a field so updateThemePrefKey can refresh the summary after a theme is picked
     * elsewhere; it stays null until onCreate builds it.
     */
    Preference themePreference;

    @Override
    public void onAttach(Activity activity) {
        // The host is handed this fragment as soon as it attaches, before onCreate runs, so the
        // host can keep a reference before any preference exists.
        super.onAttach(activity);
        try {
            OnAttachCallback callback = (OnAttachCallback) activity;
            callback.onAttachPrefsFragment(this);
        } catch (ClassCastException cc) {
            // A host that does not implement OnAttachCallback fails here at attach time instead of
            // running without the callback.
            throw new ClassCastException("You Forgot to Implement the Callback!");
        }
    }

    /**
     * Contract the hosting activity must meet; onAttach calls it once for each attach of this
     * fragment.
     */
    public interface OnAttachCallback {
        public void onAttachPrefsFragment(PrefsFragment fragment);
    }

    /**
     * Root screen every category and data-service sub-screen is added to; set as the fragment's
     * screen in onCreate.
     */
    private PreferenceScreen root;


    /**
     * Kept as fields because the wallpaper switch's listener and onResume both toggle this
     * button's enabled state to follow the switch.
     */
    Preference chooseCustomHeaderPref;
    CustomSwitchPreference customHeaderEnabledPref;

    /**
     * Tells the host activity what a picked image is for; set on the activity just before the
     * image picker starts.
     */
    public enum PhotoMode {
        PROFILE
    }

    /**
     * Created with the fragment, so it posts to the looper of the thread that built the fragment;
     * the delayed EventBus posts for handedness, hidden apps and icon packs all run through it.
     */
    private Handler handler = new Handler();
    /**
     * Holder for one icon pack found on the device; onCreate splits each one into the three static
     * parallel lists, so a pack's label, package and icon share one index.
     */
    public class IconPack {
        public String label;
        public String packageName;
        public Drawable icon;

        public IconPack (String label, String packageName, Drawable icon){
            this.label = label;
            this.packageName = packageName;
            this.icon = icon;
        }
    }

    /**
     * Returns true when the stored icon pack is the default or is still in the installed list, and
     * false when a pack was chosen and is no longer found. For example, a stored
     * "com.example.icons" that is missing from installedIconPacksPackage gives false. It must run
     * after onCreate has filled that list.
     */
    private boolean currentlySelectedIconPackInstalled(AppSettings settings){
        boolean result = true;
        // A missing key reads as the default package, so a fresh install counts as installed.
        String currentIconPack = settings.getStringForKey("prefkey_chooseiconpack", iconPackDefaultPackage.toString());
        if(!currentIconPack.equals(iconPackDefaultPackage.toString())){
            result = false;
            // The list also holds the default entry at its end, but that case was handled above,
            // so only real packs can match here.
            for(int i = 0 ; i < installedIconPacksPackage.size(); i++){
                CharSequence packageName = installedIconPacksPackage.get(i);
                if(packageName.toString().equals(currentIconPack)){
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because the icon-pack check and every summary below read stored values
        // through it.
        settings = new AppSettings(getActivity());
        // The launcher icon is both the default pack's entry icon and the size every other pack
        // icon is scaled to.
        defaultDrawable = getResources().getDrawable(defaultIconResId);

        // The static lists are replaced on each onCreate, so a new fragment rescans the device and
        // any pack removed since the last visit drops out.
        installedIconPacksPackage = new ArrayList<>();
        installedIconPacksLabel = new ArrayList<>();
        installedIconPacksIcon = new ArrayList<>();
        ArrayList<IconPack> iconPacks = findIconPacks(getActivity());
        for (IconPack iconPack : iconPacks){
            installedIconPacksPackage.add(iconPack.packageName);
            installedIconPacksLabel.add(iconPack.label);
            installedIconPacksIcon.add(iconPack.icon);
        }

        //Add the default choice and size all icons like the default icon
        installedIconPacksLabel.add(iconPackDefaultLabel);
        // The default entry is always appended last, after the found packs, so the three lists
        // stay the same length and in step.
        installedIconPacksPackage.add(iconPackDefaultPackage);
        installedIconPacksIcon.add(defaultDrawable);
        int intrinsicWidth = defaultDrawable.getIntrinsicWidth();
        int intrinsicHeight = defaultDrawable.getIntrinsicHeight();
        // Gives every entry icon the same bounds, so they line up in the list; with a 96 by 96
        // launcher icon, each icon gets bounds (0, 0, 96, 96) whatever its own size.
        for (Drawable icon : installedIconPacksIcon) {
            icon.setBounds(0,0,intrinsicWidth, intrinsicHeight);
        }

        // The screen is built in code rather than from XML, so every preference below gets its
        // key, default and listener here.
        root = getPreferenceManager().createPreferenceScreen(getActivity());
        setPreferenceScreen(root);

        // Declared outside its block because the icon-pack preference and the advanced screen from
        // the next block are added to it too, and so land after the hidden-apps switch.
        final PreferenceCategory mainCategory = new PreferenceCategory(getActivity());
        {
            mainCategory.setTitle("Main Settings");
            root.addPreference(mainCategory);

            themePreference = new Preference(getActivity());
            themePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The cast requires the host to be the app's PreferenceActivity; the chosen
                    // theme comes back through updateThemePrefKey.
                    PreferenceActivity activity = (PreferenceActivity) getActivity();
                    ThemeChooserActivity.pickTheme(activity);
                    return true;
                }
            });
            themePreference.setKey("prefkey_theme");
            themePreference.setTitle("Theme");
            // The summary shows the name of the theme in force when the screen is built.
            themePreference.setSummary(settings.getCurrentTheme().getThemeDefinition().getName());
            mainCategory.addPreference(themePreference);

            customHeaderEnabledPref = new CustomSwitchPreference(getActivity());
            customHeaderEnabledPref.setKey("prefkey_custom_wallpaper_enabled");
            customHeaderEnabledPref.setTitle("Use custom wallpaper");
            // Defaults to off, so on a fresh install the choose button below starts disabled.
            customHeaderEnabledPref.setDefaultValue(false);

            chooseCustomHeaderPref = new Preference(getActivity());
            // This button has a key only for identity; it stores no value of its own.
            chooseCustomHeaderPref.setKey("chooseimage-whocares");
            chooseCustomHeaderPref.setTitle("Choose wallpaper image");
            // Enabled state follows the stored switch value at build time, and the listener below
            // keeps it in step afterwards.
            chooseCustomHeaderPref.setEnabled(settings.isCustomWallpaperEnabled());

            customHeaderEnabledPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    Boolean val = (Boolean) newValue;
                    chooseCustomHeaderPref.setEnabled(val);
                    // Turning the switch off restores the default wallpaper only when a custom one
                    // was actually set; turning it on changes nothing until the user picks an
                    // image.
                    if (!val && settings.isCustomWallpaperSet()) {
                        ((PreferenceActivity) getActivity()).setDefaultWallpaper();
                    }
                    return true;
                }
            });

            chooseCustomHeaderPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the system chooser for apps that can set a wallpaper; returning false
                    // lets the click fall through to the framework.
                    Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
                    startActivity(Intent.createChooser(intent, getString(R.string.pref_select_wallpaper)));
                    return false;
                }
            });

            mainCategory.addPreference(customHeaderEnabledPref);
            mainCategory.addPreference(chooseCustomHeaderPref);


            CustomSwitchPreference customProfileEnabledPref = new CustomSwitchPreference(getActivity());
            customProfileEnabledPref.setKey("prefkey_customprofileenabled");
            customProfileEnabledPref.setTitle("Use custom profile");
            customProfileEnabledPref.setDefaultValue(false);

            final Preference chooseCustomProfilePref = new Preference(getActivity());
            chooseCustomProfilePref.setKey("chooseprofile-whocares");
            chooseCustomProfilePref.setTitle("Choose profile image");
            // Starts enabled only if a custom profile is already switched on, matching the
            // wallpaper pair above.
            chooseCustomProfilePref.setEnabled(settings.isCustomProfileEnabled());

            customProfileEnabledPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    Boolean val = (Boolean) newValue;
                    chooseCustomProfilePref.setEnabled(val);
                    if (!val) {
                        // A null image tells subscribers to drop the custom profile picture;
                        // turning the switch on posts nothing until an image is picked.
                        EventBus.getDefault().post(new ProfileImageChangedEvent(null));
                    }
                    return true;
                }
            });

            chooseCustomProfilePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    PreferenceActivity activity = (PreferenceActivity) getActivity();
                    // The mode is stored on the activity before the picker starts, so it is
                    // already in place when the picker's result comes back to that activity.
                    activity.setCurrentPhotoMode(PhotoMode.PROFILE);
                    Crop.pickImage(getActivity());
                    return false;
                }
            });

            mainCategory.addPreference(customProfileEnabledPref);
            mainCategory.addPreference(chooseCustomProfilePref);

            CustomSwitchPreference imageTransparentPref = new CustomSwitchPreference(getActivity());
            imageTransparentPref.setKey("prefkey_transparentsystembars");
            imageTransparentPref.setTitle("Transparent system bars");
            imageTransparentPref.setDefaultValue(false);
            imageTransparentPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Util.log("Transparency changed to " + newValue);
                    // Posted at once with the new Boolean, before the framework stores it, so
                    // subscribers must use the event value rather than read the setting.
                    EventBus.getDefault().post(new SystemTransparencyChangedEvent((Boolean) newValue));
                    return true;
                }
            });
            mainCategory.addPreference(imageTransparentPref);


            // Values and labels are parallel resource arrays: the label at index i names the value
            // at index i.
            final String[] tempValues = getResources().getStringArray(R.array.pref_temp_units_value);
            final String[] tempLabels = getResources().getStringArray(R.array.pref_temp_units);
            int initialIndex = Arrays.asList(tempValues).indexOf(settings.getTempUnits());
            // A stored unit that matches no value falls back to the first label, so the summary
            // lookup never gets a negative index.
            if(initialIndex < 0){
                Util.warn("Couldn't find temperature value from prefs.");
                initialIndex = 0;
            }
            final ListPreference chooseTempUnits = new ListPreference(getActivity());
            chooseTempUnits.setKey("prefkey_choosetempunits");
            chooseTempUnits.setTitle("Temperature units");
            chooseTempUnits.setSummary(tempLabels[initialIndex]);
            chooseTempUnits.setEntries(tempLabels);
            chooseTempUnits.setEntryValues(tempValues);
            chooseTempUnits.setDefaultValue(settings.getTempUnits());
            chooseTempUnits.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value always comes from the entry values set above, so indexOf finds
                    // it and the label lookup stays in range.
                    int index = Arrays.asList(tempValues).indexOf(newValue.toString());
                    preference.setSummary(tempLabels[index]);
                    // Stored before the update is asked for: the weather job reads it on its own thread.
                    chooseTempUnits.setValue(newValue.toString());
                    EventBus.getDefault().post(new RequestWeatherUpdateEvent());
                    return true;
                }
            });
            mainCategory.addPreference(chooseTempUnits);

            CustomSwitchPreference leftHandedPref = new CustomSwitchPreference(getActivity());
            leftHandedPref.setKey("prefkey_lefthanded");
            leftHandedPref.setTitle("Left-handed Layout");
            leftHandedPref.setDefaultValue(false);
            leftHandedPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    final Boolean enabled = (Boolean) newValue;
                    // The event is posted 500 ms later, after this listener has returned true and
                    // the framework has stored the new value.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            EventBus.getDefault().post(new HandednessChangedEvent(enabled));
                        }
                    }, 500);
                    return true;
                }
            });
            mainCategory.addPreference(leftHandedPref);

            CustomSwitchPreference showHiddenAppsPref = new CustomSwitchPreference(getActivity());
            showHiddenAppsPref.setKey("showHiddenApps");
            showHiddenAppsPref.setTitle("Show hidden apps");
            showHiddenAppsPref.setDefaultValue(false);
            showHiddenAppsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    final Boolean enabled = (Boolean) newValue;
                    // Same delayed post as the handedness switch, so subscribers run after the new
                    // value is stored.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            EventBus.getDefault().post(new ShowHiddenAppsChangedEvent(enabled));
                        }
                    }, 500);
                    return true;
                }
            });
            mainCategory.addPreference(showHiddenAppsPref);



        }

        // --- Feeds and Services ----------------------------------------
        {
            // Declared inside this block, so only the services launcher, notification access,
            // update frequency and WiFi switch go here; later preferences go elsewhere.
            final PreferenceCategory feedCategory = new PreferenceCategory(getActivity());
            feedCategory.setTitle("Feeds and Services");
            root.addPreference(feedCategory);

            {
                Preference pref = new Preference(getActivity());
                pref.setTitle(R.string.pref_servicestitle);
                pref.setSummary(R.string.pref_services_summary);
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        FeedsActivity.launch(getActivity());
                        return false;
                    }
                });
                feedCategory.addPreference(pref);
            }

            // Shown only when the device can grant notification access; the click opens the system
            // settings and logs an analytics event.
            if (AndroidUtils.isNotificationCapable()) {
                Preference pref = new Preference(getActivity());
                pref.setTitle("Notification Access");
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AndroidUtils.launchNotificationSettings(getActivity());
                        FlowApplication.sendAnalyticsEvent("NotificationsAccess", "Settings", null);
                        return false;
                    }
                });
                feedCategory.addPreference(pref);
            }

            int initialIndex;
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            // With nothing stored yet, the default index picks "1800000", the every-30-minutes
            // entry, and that value's position gives the summary label.
            String storedValue = prefs.getString("globalServiceRefreshFreqMillis", (String) updateFrequencyValues[DEFAULT_UPDATE_FREQ_VALUE_INDEX]);
            initialIndex = Arrays.asList(updateFrequencyValues).indexOf(storedValue);
            final ListPreference updateFreqPref = new ListPreference(getActivity());
            updateFreqPref.setKey("globalServiceRefreshFreqMillis");
            updateFreqPref.setTitle("Update Frequency");
            updateFreqPref.setSummary(updateFrequencies[initialIndex]);
            updateFreqPref.setEntries(updateFrequencies);
            updateFreqPref.setEntryValues(updateFrequencyValues);
            updateFreqPref.setDefaultValue(updateFrequencyValues[DEFAULT_UPDATE_FREQ_VALUE_INDEX]);
            updateFreqPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int newValIndex = Arrays.asList(updateFrequencyValues).indexOf(newValue.toString());
                    CharSequence newLabelName = updateFrequencies[newValIndex];
                    preference.setSummary(newLabelName);
                    // Each new value is milliseconds as a string and reschedules one alarm for all
                    // services; for example "3600000" schedules every 3,600,000 ms, one hour,
                    // while the last entry passes Long.MAX_VALUE.
                    settings.scheduleSingleAlarmForAllServices(getActivity(), Long.parseLong((String) newValue));
                    return true;
                }
            });
            feedCategory.addPreference(updateFreqPref);


            CustomSwitchPreference updateWifiPref = new CustomSwitchPreference(getActivity());
            updateWifiPref.setKey("prefkey_updateOnlyWifi");
            updateWifiPref.setTitle("WiFi Only");
            updateWifiPref.setSummary("Only get new items from services when on WiFi.");
            updateWifiPref.setDefaultValue(false);
            feedCategory.addPreference(updateWifiPref);

            // A stored pack that was uninstalled is reset to the default before the preference is
            // built, so the list and its summary show Default instead of a missing entry.
            if(!currentlySelectedIconPackInstalled(settings)){
                settings.setStringForKey("prefkey_chooseiconpack", iconPackDefaultPackage.toString());
            }
            final IconPackListPref chooseIconPack = new IconPackListPref(getActivity(), null);
            chooseIconPack.setKey("prefkey_chooseiconpack");
            chooseIconPack.setTitle("Choose Icon Pack");

            // The three arrays come from the parallel static lists, so entry label, value and icon
            // at one index describe the same pack.
            chooseIconPack.setEntries(installedIconPacksLabel.toArray(new CharSequence[0]));
            chooseIconPack.setEntryValues(installedIconPacksPackage.toArray(new CharSequence[0]));
            chooseIconPack.setDefaultValue(iconPackDefaultPackage);
            chooseIconPack.setEntryIcons(installedIconPacksIcon.toArray(new Drawable[0]));

            String selectedIconPackPackage = settings.getStringForKey("prefkey_chooseiconpack", iconPackDefaultPackage.toString());
            // Read back after the reset above, so the summary is the default label or an installed
            // pack's label.
            chooseIconPack.setSummary(getIconPackLabel(selectedIconPackPackage));

            // Built in this block but added to the main category, after the hidden-apps switch.
            mainCategory.addPreference(chooseIconPack);

            chooseIconPack.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newIconPackPackage) {
                    // The label is looked up from the new package before the value is stored, so
                    // the summary and snackbar name the new pack.
                    CharSequence newIconPackLabel = getIconPackLabel((String) newIconPackPackage);
                    chooseIconPack.setSummary(newIconPackLabel);
                    SnackbarManager.show(Snackbar.with(getActivity())
                            .text(getString(R.string.pref_icon_pack_selected) + " " + newIconPackLabel + ".").
                                    colorResource(R.color.snackbar_pref_bg_color), getActivity());
                    // Subscribers get the selection 500 ms later, after the framework has stored
                    // the new package.
                    postEventToBusDelayed(new IconPackSelectedEvent());
                    return true;
                }
            });

            // Each enabled data type gets its own sub-screen on the root; types reporting not
            // enabled get no preferences at all.
            for (final DataService.DataType dataType : DataService.DataType.values()) {
                if (!dataType.isEnabled()) {
                    Util.log("Skipping " + dataType + " because marked as not enabled.");
                    continue;
                }

                PreferenceScreen cat = getPreferenceManager().createPreferenceScreen(getActivity());
                // The title is the service id with its first letter upper-cased, so an id of
                // "reddit" shows as "Reddit".
                cat.setTitle(StringUtils.capitalize(dataType.getServiceId()));
                root.addPreference(cat);

                CustomSwitchPreference pref = new CustomSwitchPreference(getActivity());
                pref.setKey(settings.getDataTypeEnabledPrefKey(dataType));
                Util.log("Pref key for " + dataType + " is " + settings.getDataTypeEnabledPrefKey(dataType) + ": " + settings.isDataTypeEnabled(dataType));
                // Each service starts enabled on a fresh install; the toggle event carries the
                // data type so subscribers know which service changed.
                pref.setDefaultValue(true);
                pref.setTitle("Enabled");
                cat.addPreference(pref);

                pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        EventBus.getDefault().post(new FeedServiceEnabledToggleEvent(dataType, (Boolean) newValue));
                        return true;
                    }
                });


                MultiSelectListPreference sourcePreference = new MultiSelectListPreference(getActivity());
                sourcePreference.setKey(settings.getEnabledPostTypesPrefKey(dataType));
                sourcePreference.setTitle("Enabled Types");
                Set<String> postTypes;
                // Reddit has its own set of post types; every other service shares one set.
                if (dataType == DataService.DataType.REDDIT) {
                    postTypes = settings.getRedditPostTypes();
                } else {
                    postTypes = settings.getPostTypes();
                }
                CharSequence[] postTypesArray = postTypes.toArray(new CharSequence[postTypes.size()]);
                // This array is only there to get the right length; the loop overwrites each slot
                // with the capitalized value at the same index, so "link" is shown as "Link".
                CharSequence[] postTypeTitlesArray = postTypes.toArray(new CharSequence[postTypes.size()]);
                for (int i = 0; i < postTypesArray.length; i++) {
                    postTypeTitlesArray[i] = StringUtils.capitalize(postTypesArray[i].toString());
                }
                sourcePreference.setEntries(postTypeTitlesArray);
                sourcePreference.setEntryValues(postTypesArray);
                // The initially ticked types come from the service's current enabled set.
                sourcePreference.setDefaultValue(settings.getEnabledPostTypes(dataType));
                cat.addPreference(sourcePreference);

                CustomSwitchPreference dataTypeOpenDirectlyInAppPref = new CustomSwitchPreference(getActivity());
                dataTypeOpenDirectlyInAppPref.setKey(settings.getOpenDirectlyInAppKey(dataType));
                // The default comes from the service itself, so it can differ per data type.
                dataTypeOpenDirectlyInAppPref.setDefaultValue(dataType.getService().isOpenDirectlyInAppDefault());
                dataTypeOpenDirectlyInAppPref.setTitle(R.string.pref_open_in_app);
                dataTypeOpenDirectlyInAppPref.setSummary(R.string.pref_open_in_app_summary);
                cat.addPreference(dataTypeOpenDirectlyInAppPref);

                if (dataType == DataService.DataType.TWITTER) {
                    CustomSwitchPreference linksOnlyPref = new CustomSwitchPreference(getActivity());
                    linksOnlyPref.setKey(settings.getTextPostLinkRequiredPrefKey(dataType));
                    // The default mirrors the stored value read through AppSettings for this type.
                    linksOnlyPref.setDefaultValue(settings.isLinkRequiredInTextPost(dataType));
                    linksOnlyPref.setTitle(getString(R.string.pref_only_links));
                    linksOnlyPref.setSummary(getString(R.string.pref_only_links_summary));
                    cat.addPreference(linksOnlyPref);
                } else if (dataType == DataService.DataType.FEEDLY) {
                    CustomSwitchPreference swipeAwayPref = new CustomSwitchPreference(getActivity());
                    swipeAwayPref.setKey(settings.getDataTypeSwipeAwayEnabledPrefKey(dataType));
                    // Reading an article and swiping it away marks it read unless the user turns
                    // this off.
                    swipeAwayPref.setDefaultValue(true);
                    swipeAwayPref.setTitle("Mark Read");
                    swipeAwayPref.setSummary("Mark articles read when swiping away.");
                    cat.addPreference(swipeAwayPref);
                } else if (dataType == DataService.DataType.NEWS) {

                    final MultiSelectListPreference rssSelector = new MultiSelectListPreference(getActivity());
                    rssSelector.setKey("prefkey_rss");
                    rssSelector.setTitle("Enabled Feeds");
                    // Titles, URLs and defaults are read from the feed database when the screen is
                    // built, and the URL is the value stored for each feed.
                    rssSelector.setEntries(DatabaseManager.getInstance().getRSSFeedsTitleArray());
                    rssSelector.setEntryValues(DatabaseManager.getInstance().getRSSFeedsURLArray());
                    rssSelector.setDefaultValue(DatabaseManager.getInstance().getRSSFeedsDefaultArray());
                    rssSelector.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The new set holds the URLs of the ticked feeds; the framework passes
                            // a Set, so the cast assumes it is a HashSet.
                            Set<String> selectedUrls = (HashSet<String>) newValue;
                            List<RSSFeed> allFeeds = DatabaseManager.getInstance().getAllRssFeeds();
                            // Every stored feed is written back, so a feed whose URL is absent
                            // from the set is disabled even if it was never shown here.
                            for (RSSFeed rssFeed : allFeeds) {
                                if (selectedUrls.contains(rssFeed.getUrl())) {
                                    rssFeed.setEnabled(true);
                                } else {
                                    rssFeed.setEnabled(false);

                                }
                                DatabaseManager.getInstance().updateRSSFeed(rssFeed);
                            }
                            return true;
                        }
                    });
                    cat.addPreference(rssSelector);


                    final MultiSelectListPreference rssRemover = new MultiSelectListPreference(getActivity());
                    rssRemover.setKey("prefkey_removerss");
                    rssRemover.setTitle("Remove Feeds");
                    rssRemover.setEntries(DatabaseManager.getInstance().getRSSFeedsTitleArray());
                    rssRemover.setEntryValues(DatabaseManager.getInstance().getRSSFeedsURLArray());

                    rssRemover.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Set<String> selectedUrls = (HashSet<String>) newValue;

                            for (String url : selectedUrls) {
                                Util.log(url);
                            }

                            // Only feeds whose URL was ticked are removed; an empty selection
                            // removes nothing.
                            List<RSSFeed> allFeeds = DatabaseManager.getInstance().getAllRssFeeds();

                            for (RSSFeed rssFeed : allFeeds) {
                                if (selectedUrls.contains(rssFeed.getUrl())) {
                                    DatabaseManager.getInstance().removeRSSFeed(rssFeed);
                                }
                            }

                            // Both lists are refreshed from the database after removal, so a
                            // deleted feed vanishes from the enabled list and from this list
                            // without rebuilding the screen.
                            rssSelector.setEntries(DatabaseManager.getInstance().getRSSFeedsTitleArray());
                            rssSelector.setEntryValues(DatabaseManager.getInstance().getRSSFeedsURLArray());
                            rssSelector.setDefaultValue(DatabaseManager.getInstance().getRSSFeedsDefaultArray());
                            // The enabled list's ticks are reset to the database's default set,
                            // replacing whatever was ticked before.
                            rssSelector.setValues(DatabaseManager.getInstance().getRSSFeedsDefaultArray());
                            rssRemover.setEntries(DatabaseManager.getInstance().getRSSFeedsTitleArray());
                            rssRemover.setEntryValues(DatabaseManager.getInstance().getRSSFeedsURLArray());

                            // Not stored: the remover opens with nothing ticked next time.
                            return false;
                        }
                    });
                    cat.addPreference(rssRemover);

                    // The add dialog is its own preference type with a key, so it sits in the News
                    // sub-screen beside the two feed lists.
                    AddDialogRSS addRssFeed = new AddDialogRSS(getActivity(), null);
                    addRssFeed.setKey("rss_add_dialog");
                    addRssFeed.setTitle("Add Feed");
                    cat.addPreference(addRssFeed);
                } else if (dataType == DataService.DataType.REDDIT) {
                    final String[] redditValues = getResources().getStringArray(R.array.pref_reddit_listings_value);
                    final String[] redditTitles = getResources().getStringArray(R.array.pref_reddit_listings);

                    // A stored listing that matches no value falls back to the first title for the
                    // summary; the stored default on a fresh install is "hot".
                    int index = Arrays.asList(redditValues).indexOf(settings.getRedditListing());
                    if (index < 0) {
                        Util.warn("Couldn't find reddit listing value from prefs.");
                        index = 0;
                    }
                    final ListPreference redditListing = new ListPreference(getActivity());
                    redditListing.setKey("prefkey_choose_reddit_listings");
                    redditListing.setTitle("Listings");
                    redditListing.setSummary(redditTitles[index]);
                    redditListing.setEntries(redditTitles);
                    redditListing.setEntryValues(redditValues);
                    redditListing.setDefaultValue("hot");
                    redditListing.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The new value always comes from the entry values, so the title
                            // lookup stays in range.
                            int newIndex = Arrays.asList(redditValues).indexOf(newValue.toString());
                            preference.setSummary(redditTitles[newIndex]);
                            return true;
                        }
                    });
                    cat.addPreference(redditListing);
                }
            }

            // A nested screen added to the main category; its first item is a plain preference
            // carrying the same title, used as a heading.
            PreferenceScreen advancedPref = getPreferenceManager().createPreferenceScreen(getActivity());
            advancedPref.setTitle(R.string.pref_advanced);
            {
                Preference pref = new Preference(getActivity());
                pref.setTitle(R.string.pref_advanced);
                advancedPref.addPreference(pref);
            }
            {
                Preference userDesignPref;

                // Each slider reads its range and default from integer resources and stores under
                // a key derived from its default resource, so code reading the design value can
                // find the user's override.
                userDesignPref = makeAdvancedDesignPrefSlider(R.integer.userdesignpref_image_color_tint_alpha_default,
                        R.integer.userdesignpref_image_color_tint_alpha_min,
                        R.integer.userdesignpref_image_color_tint_alpha_max,
                        R.string.userdesignpref_image_color_tint_alpha_title,
                        R.string.userdesignpref_image_color_tint_alpha_summary);

                advancedPref.addPreference(userDesignPref);

                userDesignPref = makeAdvancedDesignPrefSlider(R.integer.userdesignpref_feed_fade_in_millis_default,
                        R.integer.userdesignpref_feed_fade_in_millis_min,
                        R.integer.userdesignpref_feed_fade_in_millis_max,
                        R.string.userdesignpref_feed_fade_in_millis_title,
                        R.string.userdesignpref_feed_fade_in_millis_summary);

                advancedPref.addPreference(userDesignPref);
            }
            mainCategory.addPreference(advancedPref);

            {
                // Added to the root after every data-service sub-screen, so it comes last on the
                // screen.
                PreferenceCategory cat = new PreferenceCategory(getActivity());
                cat.setTitle(R.string.pref_debug);
                root.addPreference(cat);

                CustomSwitchPreference pref = new CustomSwitchPreference(getActivity());
                pref.setKey("crashDetectionEnabled");
                // Crash reporting starts on for a fresh install.
                pref.setDefaultValue(true);
                pref.setTitle(R.string.pref_report_crashes);
                cat.addPreference(pref);

                Preference infoPref = new Preference(getActivity());
                infoPref.setTitle(R.string.pref_about);
                infoPref.setSummary("beta21 build 183");
                cat.addPreference(infoPref);
            }

        }

    }

    @Override
    public void onResume() {
        // Sync the switch in case the custom wallpaper was enabled elsewhere.
        super.onResume();
        // The sync only turns the switch on, never off, and enables the choose button with it.
        if (!customHeaderEnabledPref.isChecked() && settings.isCustomWallpaperEnabled()) {
            customHeaderEnabledPref.setChecked(true);
            chooseCustomHeaderPref.setEnabled(true);
        }
    }

    /**
     * Refreshes the theme summary for a theme preference value chosen elsewhere; does nothing
     * before onCreate has built the preference.
     */
    public void updateThemePrefKey(String key) {
        if (themePreference != null) {
            String themeName = settings.getThemeForPrefValue(key).getThemeDefinition().getName();
            themePreference.setSummary(themeName);
        }
    }

    /**
     * Builds a slider from resource ids. A summary id of 0 means no summary, since 0 is never a
     * valid resource id.
     */
    private Preference makeAdvancedDesignPrefSlider(@IntegerRes int defaultValueId, @IntegerRes int minValueId, @IntegerRes int maxValueId,
                                                    @StringRes int titleStringId, @StringRes int summaryStringId) {
        Resources resources = getResources();
        // The slider's range is read once from the integer resources, so changing a min or max
        // resource changes the range without touching this code.
        SeekBarPreference userDesignPref = new SeekBarPreference(getActivity(), resources.getInteger(minValueId), resources.getInteger(maxValueId), 1);
        userDesignPref.setDefaultValue(resources.getInteger(defaultValueId));
        userDesignPref.setTitle(titleStringId);
        if (summaryStringId != 0) {
            userDesignPref.setSummary(summaryStringId);
        }
        // The key depends on the default value's resource id, so two sliders with distinct default
        // resources never share a stored key.
        userDesignPref.setKey(AppSettings.getKeyForDesignPrefOverride(defaultValueId));
        return userDesignPref;
    }

    /**
     * The three lists are parallel and static: filled in onCreate, in each found pack's order with
     * the default entry last, and read by index in the label lookup and the install check.
     */
    public static ArrayList<CharSequence> installedIconPacksLabel;
    public static ArrayList<CharSequence> installedIconPacksPackage;
    public static ArrayList<Drawable> installedIconPacksIcon;
    /**
     * Labels for the update frequency list, parallel to the values below.
     */
    public static CharSequence[] updateFrequencies = new CharSequence[]{"Every 15 mins",
                                                                 "Every 30 mins",
                                                                 "Every hour",
                                                                 "Every half day",
                                                                 "Once a day",
                                                                 "Only on pull to refresh"
                                                                 };
    /**
     * Intervals in milliseconds: 900000 is 15 × 60 × 1000, 43200000 is 12 hours, and
     * Long.MAX_VALUE leaves only manual refresh.
     */
    public static CharSequence[] updateFrequencyValues = new CharSequence[]{"900000",
                                                                     "1800000",
                                                                     "3600000",
                                                                     "43200000",
                                                                     "86400000",
                                                                     Long.toString(Long.MAX_VALUE)
                                                                     };
    /**
     * Index 1 selects "1800000", 30 minutes, as the stored default.
     */
    public static int DEFAULT_UPDATE_FREQ_VALUE_INDEX = 1;

    public static CharSequence iconPackDefaultLabel = "Default";
    /**
     * Stored value meaning no icon pack; it is compared against stored and new values in the
     * install check and the label lookup.
     */
    public static CharSequence iconPackDefaultPackage = "default";
    public static int defaultIconResId = R.drawable.ic_launcher;
    /**
     * Set in onCreate from defaultIconResId and used both as the default entry's icon and as the
     * size for all entry icons.
     */
    Drawable defaultDrawable;
    private Resources resources;

    /**
     * Finds icon packs by asking the package manager for activities that handle the icon-picking
     * action in the default category, and builds one IconPack per result.
     */
    private ArrayList<IconPack> findIconPacks(Context ctx) {
        ArrayList<IconPack> ret = new ArrayList<>();
        PackageManager packageManager = ctx.getPackageManager();
        Intent i = new Intent("org.adw.launcher.icons.ACTION_PICK_ICON");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> availableIconPacks = packageManager.queryIntentActivities(i, PackageManager.GET_RESOLVED_FILTER);
        for (ResolveInfo resolveInfo : availableIconPacks) {

            try {
                // Each pack's own Resources are needed because its icon id belongs to that
                // package; a package that cannot be found is skipped, not added.
                resources = getActivity().getPackageManager()
                        .getResourcesForApplication(resolveInfo.activityInfo.applicationInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                continue;
            }

            int resId = resolveInfo.getIconResource();
            // The icon comes from the resolved activity's icon resource, and the label from the
            // resolve info, so both match what the system shows for that entry.
            Drawable icon = resources.getDrawable(resId);
            IconPack ip = new IconPack(resolveInfo.loadLabel(packageManager)
                    .toString(),
                    resolveInfo.activityInfo.packageName,
                    icon);
            ret.add(ip);
        }
        return ret;
    }

    /**
     * Maps a stored package to its label by index in the parallel lists. The default package, and
     * any package not in the list, gives the default label; for example, "com.example.icons" at
     * index 2 gives installedIconPacksLabel.get(2).
     */
    private CharSequence getIconPackLabel(String newIconPackPackage) {
        CharSequence newIconPackLabel;
        if(!iconPackDefaultPackage.equals(newIconPackPackage)){
            newIconPackLabel = iconPackDefaultLabel;
            for(int i = 0 ; i < installedIconPacksPackage.size(); i++){
                CharSequence packageName = installedIconPacksPackage.get(i);
                if(packageName.equals(newIconPackPackage)){
                    newIconPackLabel  = installedIconPacksLabel.get(i);
                    break;
                }
            }
        }else{
            newIconPackLabel = iconPackDefaultLabel;
        }
        return newIconPackLabel;
    }
    /**
     * Posts any event to the default EventBus 500 ms later through the fragment's Handler, so a
     * change listener can return first and the framework can store the value before subscribers
     * run.
     */
    private void postEventToBusDelayed(final Object event){
        handler.postDelayed(new Runnable() {
            public void run() {
                EventBus.getDefault().post(event);
            }
        }, 500);
    }
}
