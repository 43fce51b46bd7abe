/*
 * Wraps a list of AppInfo results; the constructor keeps the given list reference rather than
 * copying it.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.launcher.AppInfo;

import java.util.List;

public class AppSearchResultsEvent {
    public List<AppInfo> searchResults;

    public AppSearchResultsEvent(List<AppInfo> searchResults) {
        this.searchResults = searchResults;
    }
}
