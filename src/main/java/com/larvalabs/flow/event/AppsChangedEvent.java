/*
 * Empty marker type; it carries no data beyond its own class.
 */
package com.larvalabs.flow.event;

public class AppsChangedEvent {
}
