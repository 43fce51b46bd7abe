/*
 * Holds one package name, set by the constructor and left publicly writable.
 */
package com.larvalabs.flow.event;

public class AppHiddenChangeEvent {
    public String packageName;

    public AppHiddenChangeEvent(String packageName) {
        this.packageName = packageName;
    }
}
