package com.larvalabs.flow.launcher;

import android.content.ComponentName;

import com.larvalabs.flow.model.AppShortcut;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The launchable apps, in title order once sortApps has run. Apps rejected by the filter are
 * never stored.
 */
public class AllAppsList {
    public static final int DEFAULT_APPLICATIONS_NUMBER = 42;

    /** All the apps that passed the filter. */
    public ArrayList<AppInfo> data = new ArrayList<AppInfo>(DEFAULT_APPLICATIONS_NUMBER);
    /** The apps added since the caller last reset this list. */
    public ArrayList<AppInfo> added = new ArrayList<AppInfo>(DEFAULT_APPLICATIONS_NUMBER);

    private AppFilter mAppFilter;

    /**
     * The icon cache is not needed here: each AppInfo gets its title and icon when it is built.
     */
    public AllAppsList(IconCache iconCache, AppFilter appFilter) {
        mAppFilter = appFilter;
    }

    /**
     * Adds the app unless the filter rejects it or an app with the same component is already in
     * the list.
     */
    public void add(AppInfo info) {
        if (mAppFilter != null && !mAppFilter.shouldShowApp(info.componentName)) {
            return;
        }
        if (findActivity(info.componentName)) {
            return;
        }
        data.add(info);
        added.add(info);
    }

    public int size() {
        return data.size();
    }

    public AppInfo get(int index) {
        return data.get(index);
    }

    /**
     * Sorts by title using the current locale's collation.
     */
    public void sortApps() {
        final Collator collator = Collator.getInstance();
        Collections.sort(data, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                return collator.compare(a.title.toString(), b.title.toString());
            }
        });
    }

    /**
     * Finds the app whose shortcut key (see AppShortcut.getPackageNameFromAppData) equals the given
     * key, or null.
     */
    public AppInfo findByPackage(String key) {
        for (AppInfo info : data) {
            if (AppShortcut.getPackageNameFromAppData(info).equals(key)) {
                return info;
            }
        }
        return null;
    }

    private boolean findActivity(ComponentName component) {
        for (AppInfo info : data) {
            if (info.componentName.equals(component)) {
                return true;
            }
        }
        return false;
    }
}
