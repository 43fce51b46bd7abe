/*
 * Pairs one DataService.DataType with a connected flag, each stored exactly as the constructor
 * receives it.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.DataService;

public class ServiceConnectionStateEvent {
    public DataService.DataType dataType;
    public boolean connected;

    public ServiceConnectionStateEvent(DataService.DataType dataType, boolean connected) {
        this.dataType = dataType;
        this.connected = connected;
    }
}
