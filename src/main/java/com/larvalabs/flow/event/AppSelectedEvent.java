/*
 * Pairs a selection kind from the nested two-value enum with a package name, both stored exactly
 * as passed.
 */
package com.larvalabs.flow.event;

public class AppSelectedEvent {
    public static enum SelectionType {
        DATE, WEATHER
    }
    public SelectionType type;
    public String packageName;

    public AppSelectedEvent(SelectionType type, String packageName) {
        this.type = type;
        this.packageName = packageName;
    }
}
