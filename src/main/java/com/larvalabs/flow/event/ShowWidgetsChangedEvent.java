/*
 * Holds a single showWidgets flag set by the constructor.
 */
package com.larvalabs.flow.event;

public class ShowWidgetsChangedEvent {
    public boolean showWidgets;

    public ShowWidgetsChangedEvent(boolean showWidgets) {
        this.showWidgets = showWidgets;
    }
}
