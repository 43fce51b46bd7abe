/*
 * Empty marker type with no payload.
 */
package com.larvalabs.flow.event;

public class WallpaperImageChangedEvent {
}
