/*
 * Empty marker type; only its class is meaningful.
 */
package com.larvalabs.flow.event;

public class WidgetsChangedEvent {
}
