/*
 * Empty marker type; it holds no data beyond its class.
 */
package com.larvalabs.flow.event;

public class IconPackSelectedEvent {
}
