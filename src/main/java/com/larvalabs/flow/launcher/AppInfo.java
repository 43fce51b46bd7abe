package com.larvalabs.flow.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import com.larvalabs.flow.DatabaseManager;

import java.util.HashMap;

/**
 * One launchable activity: its title, its icon at the quick launch icon size and the intent that
 * starts it.
 */
public class AppInfo {

    /** Bit of flags: the app is not part of the system image, so the user may uninstall it. */
    public static final int DOWNLOADED_FLAG = 1;

    public long id;
    public CharSequence title;
    public Intent intent;
    public Bitmap iconBitmap;
    public ComponentName componentName;
    public int flags;
    public boolean markedHiddenInDatabase;

    /**
     * Title and icon come from the icon cache, which reads the label from labelCache when it holds
     * one for this component (keyed by ComponentName).
     */
    public AppInfo(PackageManager pm, ResolveInfo info, IconCache iconCache,
                   HashMap<Object, CharSequence> labelCache) {
        componentName = IconCache.getComponentNameFromResolveInfo(info);
        id = componentName.flattenToString().hashCode();

        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(componentName);

        if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            flags |= DOWNLOADED_FLAG;
        }

        iconCache.getTitleAndIcon(this, info, labelCache);
        markedHiddenInDatabase = DatabaseManager.getInstance().isAppHidden(componentName);
    }

    public Intent getIntent() {
        return intent;
    }

    @Override
    public String toString() {
        return "AppInfo(title=" + title + " component=" + componentName + ")";
    }
}
