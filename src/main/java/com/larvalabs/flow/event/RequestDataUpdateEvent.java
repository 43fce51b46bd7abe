/*
 * Names one DataService.DataType through its type field, set by the constructor.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.DataService;

public class RequestDataUpdateEvent {
    public DataService.DataType type;

    public RequestDataUpdateEvent(DataService.DataType type) {
        this.type = type;
    }
}
