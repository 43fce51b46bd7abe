/*
 * Empty marker type; receivers distinguish it only by class.
 */
package com.larvalabs.flow.event;

public class MeasureWidgetsEvent {
}
