/*
 * Reports whether a login succeeded, optionally with an attached exception.
 */
package com.larvalabs.flow.event;

public class TumblrLoginEvent {
    public boolean loginSucceeded;
    public Exception loginException;

    /**
     * With this constructor loginException stays null, so receivers must null-check it.
     */
    public TumblrLoginEvent(boolean loginSucceeded) {
        this.loginSucceeded = loginSucceeded;
    }

    public TumblrLoginEvent(boolean loginSucceeded, Exception loginException) {
        this.loginSucceeded = loginSucceeded;
        this.loginException = loginException;
    }
}
