/*
 * Field-less marker type; receivers can tell it apart only by its class.
 */
package com.larvalabs.flow.event;

public class AppLaunchedEvent {
}
