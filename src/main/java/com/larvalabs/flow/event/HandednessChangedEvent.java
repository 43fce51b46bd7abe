/*
 * Carries one boolean, leftHanded, copied from the constructor argument isLeftHanded.
 */
package com.larvalabs.flow.event;

public class HandednessChangedEvent {
    public HandednessChangedEvent(boolean isLeftHanded) {
        this.leftHanded = isLeftHanded;
    }

    public boolean leftHanded;
}
