/*
 * Holds a shared string constant used as a log tag.
 */
package com.larvalabs.widgets;

public class WidgetConstants {

    public static final String TAG = "LAUNCHER";
}
