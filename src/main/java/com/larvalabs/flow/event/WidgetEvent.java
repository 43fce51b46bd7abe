/*
 * Pairs an AppWidgetHostView with a flag that tells whether that view was added or removed.
 */
package com.larvalabs.flow.event;

import android.appwidget.AppWidgetHostView;

public class WidgetEvent {
    public AppWidgetHostView view;
    /** true for added, false for removed **/
    public boolean addOrRemove;

    public WidgetEvent(AppWidgetHostView view, boolean addOrRemove) {
        this.view = view;
        this.addOrRemove = addOrRemove;
    }
}
