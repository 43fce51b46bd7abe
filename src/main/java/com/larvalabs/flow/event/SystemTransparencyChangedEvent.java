/*
 * Carries one transparent flag; the constructor always replaces its false default.
 */
package com.larvalabs.flow.event;

public class SystemTransparencyChangedEvent {
    public SystemTransparencyChangedEvent(boolean isTransparent) {
        transparent = isTransparent;
    }

    public boolean transparent = false;
}
