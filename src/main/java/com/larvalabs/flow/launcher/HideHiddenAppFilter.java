/*
 * Shows an app only when the database manager does not report its component as hidden.
 */
package com.larvalabs.flow.launcher;

import android.content.ComponentName;

import com.larvalabs.flow.DatabaseManager;

public class HideHiddenAppFilter extends AppFilter {

    @Override
    public boolean shouldShowApp(ComponentName app) {
        return !DatabaseManager.getInstance().isAppHidden(app);
    }

}
