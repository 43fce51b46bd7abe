/*
 * Empty marker type with no fields or behaviour.
 */
package com.larvalabs.flow.event;

public class ReorderShortCutEvent {
}
