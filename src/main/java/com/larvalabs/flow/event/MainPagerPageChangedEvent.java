/*
 * Carries the new page index as a plain int, with no range check.
 */
package com.larvalabs.flow.event;

public class MainPagerPageChangedEvent {

    public int newPage;

    public MainPagerPageChangedEvent(int newPage) {
        this.newPage = newPage;
    }

}
