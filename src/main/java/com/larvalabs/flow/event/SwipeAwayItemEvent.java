package com.larvalabs.flow.event;

public class SwipeAwayItemEvent {
    /**
     * Set from the constructor's id argument; null is kept as given.
     */
    public String key;

    public SwipeAwayItemEvent(String id) {
        this.key = id;
    }
}
