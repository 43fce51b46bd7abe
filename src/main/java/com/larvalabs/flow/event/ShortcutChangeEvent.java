/*
 * One boolean, created, taken from the constructor's isCreate argument.
 */
package com.larvalabs.flow.event;

public class ShortcutChangeEvent {
    public ShortcutChangeEvent(boolean isCreate) {
        this.created = isCreate;
    }

    public boolean created = false;
}
