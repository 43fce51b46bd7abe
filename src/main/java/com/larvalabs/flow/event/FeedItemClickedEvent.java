/*
 * Field-less marker type whose meaning lies entirely in its class.
 */
package com.larvalabs.flow.event;

public class FeedItemClickedEvent {
}
