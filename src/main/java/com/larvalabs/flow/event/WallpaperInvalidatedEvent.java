/*
 * Field-less marker type; its class is the whole signal.
 */
package com.larvalabs.flow.event;

public class WallpaperInvalidatedEvent {
}
