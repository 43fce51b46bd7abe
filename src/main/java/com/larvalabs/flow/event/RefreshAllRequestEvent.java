/*
 * Field-less marker type that signals only through its class.
 */
package com.larvalabs.flow.event;

public class RefreshAllRequestEvent {
}
