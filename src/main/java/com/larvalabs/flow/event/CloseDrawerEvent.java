/*
 * No fields or behaviour; an instance signals purely through its type.
 */
package com.larvalabs.flow.event;

public class CloseDrawerEvent {
}
