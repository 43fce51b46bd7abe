/*
 * Describes one refresh of a DataService.DataType with its new-item count and whether it ran as
 * part of a full refresh.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.DataService;

import java.util.Date;

public class DataRefreshedEvent {
    public int numberOfNewItems = 0;
    public boolean partOfFullRefresh = false;
    public DataService.DataType type;
    /**
     * Captured from the system clock when the object is built; the constructor never overrides it,
     * so it reflects creation time, not delivery time.
     */
    public Date refreshDate = new Date();

    public DataRefreshedEvent(DataService.DataType type, int numberOfNewItems, boolean partOfFullRefresh) {
        this.type = type;
        this.numberOfNewItems = numberOfNewItems;
        this.partOfFullRefresh = partOfFullRefresh;
    }
}
