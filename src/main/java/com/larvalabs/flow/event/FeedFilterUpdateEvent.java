/*
 * Carries feed filter strings, keeping the same ArrayList reference that the constructor receives.
 */
package com.larvalabs.flow.event;

import java.util.ArrayList;

public class FeedFilterUpdateEvent {
    public ArrayList<String> feedFilters;

    public FeedFilterUpdateEvent(ArrayList<String> feedFilters) {
        this.feedFilters = feedFilters;
    }
}
