/*
 * Reports whether a login succeeded, optionally along with an exception.
 */
package com.larvalabs.flow.event;

public class InstagramLoginEvent {
    public boolean loginSucceeded;
    public Exception loginException;

    /**
     * This constructor leaves loginException null, so receivers must check it for null before use.
     */
    public InstagramLoginEvent(boolean loginSucceeded) {
        this.loginSucceeded = loginSucceeded;
    }

    public InstagramLoginEvent(boolean loginSucceeded, Exception loginException) {
        this.loginSucceeded = loginSucceeded;
        this.loginException = loginException;
    }
}
