package com.larvalabs.flow.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.larvalabs.flow.launcher.AllAppsList;
import com.larvalabs.flow.launcher.AppInfo;

/**
 * A quick launch shortcut. packageName holds the app's key from getPackageNameFromAppData (a
 * flattened component name), position its slot in the quick launcher.
 */
@DatabaseTable
public class AppShortcut {

    @DatabaseField(generatedId=true)
    private int id;

    @DatabaseField
    private String packageName;

    @DatabaseField
    private int position;

    public AppShortcut() {
        super();
    }

    public AppShortcut(String packageName) {
        super();
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The app of this shortcut in the given list, or null if it isn't there.
     */
    public AppInfo getAppInfoForShortcut(AllAppsList allAppsList) {
        return allAppsList.findByPackage(packageName);
    }

    /**
     * The key that identifies an app in the shortcut and usage tables: its flattened component
     * name, the same form DatabaseManager.isAppHidden(ComponentName) uses.
     */
    public static String getPackageNameFromAppData(AppInfo appInfo) {
        return appInfo.componentName.flattenToString();
    }
}
