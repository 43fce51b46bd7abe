/*
 * Carries one flag, copied from the constructor's showHidden argument.
 */
package com.larvalabs.flow.event;

public class ShowHiddenAppsChangedEvent {
    public boolean showHiddenApps;

    public ShowHiddenAppsChangedEvent(boolean showHidden) {
        this.showHiddenApps = showHidden;
    }
}
