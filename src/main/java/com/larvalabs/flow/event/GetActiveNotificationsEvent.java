/*
 * Empty marker type with no payload; receivers act on its class alone.
 */
package com.larvalabs.flow.event;

public class GetActiveNotificationsEvent {
}
