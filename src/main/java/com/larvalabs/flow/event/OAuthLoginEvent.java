/*
 * Reports the outcome of a login for one DataService.DataType, with an optional exception
 * attached.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.DataService;

public class OAuthLoginEvent {
    public DataService.DataType serviceType;
    public boolean loginSucceeded;
    public Exception loginException;

    /**
     * Leaves loginException null; only the three-argument constructor sets it, so receivers must
     * null-check that field.
     */
    public OAuthLoginEvent(DataService.DataType serviceType, boolean loginSucceeded) {
        this.serviceType = serviceType;
        this.loginSucceeded = loginSucceeded;
    }

    public OAuthLoginEvent(DataService.DataType serviceType, boolean loginSucceeded, Exception loginException) {
        this.serviceType = serviceType;
        this.loginSucceeded = loginSucceeded;
        this.loginException = loginException;
    }
}
