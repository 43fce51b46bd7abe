/*
 * Pairs one DataService.DataType with an enabled flag; both are assigned by the single constructor
 * and stay publicly writable.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.DataService;

public class FeedServiceEnabledToggleEvent {
    public DataService.DataType dataType;
    public boolean enabled;

    public FeedServiceEnabledToggleEvent(DataService.DataType dataType, boolean enabled) {
        this.dataType = dataType;
        this.enabled = enabled;
    }
}
