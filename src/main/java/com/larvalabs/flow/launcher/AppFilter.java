package com.larvalabs.flow.launcher;

import android.content.ComponentName;
import android.text.TextUtils;

import com.larvalabs.flow.Util;

/**
 * Decides which launchable activities go into an AllAppsList. The base filter shows every app.
 */
public class AppFilter {

    public boolean shouldShowApp(ComponentName app) {
        return true;
    }

    /**
     * Instantiates the filter class with the given name. An empty name, or a class that can't be
     * loaded, gives null, which AllAppsList treats as "show everything".
     */
    public static AppFilter loadByName(String className) {
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(className);
            return (AppFilter) cls.newInstance();
        } catch (Exception e) {
            Util.error("Bad app filter class: " + className, e);
            return null;
        }
    }
}
