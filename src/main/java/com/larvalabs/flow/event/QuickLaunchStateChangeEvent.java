/*
 * Snapshots quick-launch state in three fields: whether it is opening, its QuickLaunchView.Mode,
 * and whether search is active.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.QuickLaunchView;

public class QuickLaunchStateChangeEvent {
    public QuickLaunchStateChangeEvent(boolean isOpening, QuickLaunchView.Mode mode, boolean isSearching) {
        this.opening = isOpening;
        this.mode = mode;
        this.searchActive = isSearching;
    }

    /**
     * The false initializer is always replaced by the constructor's isOpening value.
     */
    public boolean opening = false;
    public QuickLaunchView.Mode mode;
    public boolean searchActive;
}
