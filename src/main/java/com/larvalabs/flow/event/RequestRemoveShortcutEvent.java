/*
 * Holds one AppInfo reference, stored exactly as the constructor receives it.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.launcher.AppInfo;

public class RequestRemoveShortcutEvent {
    public AppInfo appInfo;

    public RequestRemoveShortcutEvent(AppInfo appInfo) {
        this.appInfo = appInfo;
    }
}
