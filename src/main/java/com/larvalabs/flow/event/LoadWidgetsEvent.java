/*
 * Field-less marker type; it signals purely through its class.
 */
package com.larvalabs.flow.event;

public class LoadWidgetsEvent {
}
