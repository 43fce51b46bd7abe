package com.larvalabs.flow.event;

public class SwipeAwayItemEvent {
    /**
     * Set from the constructor's key argument; null is kept as given.
     */
    public String key;

    public SwipeAwayItemEvent(String key) {
        this.key = key;
    }
}
