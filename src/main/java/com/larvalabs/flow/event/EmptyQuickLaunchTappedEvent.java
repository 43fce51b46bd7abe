/*
 * Empty marker type; only its class distinguishes it from other events.
 */
package com.larvalabs.flow.event;

public class EmptyQuickLaunchTappedEvent {
}
