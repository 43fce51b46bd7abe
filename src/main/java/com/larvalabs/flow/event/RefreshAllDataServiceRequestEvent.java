/*
 * Empty marker type; it carries no data beyond its class.
 */
package com.larvalabs.flow.event;

public class RefreshAllDataServiceRequestEvent {
}
