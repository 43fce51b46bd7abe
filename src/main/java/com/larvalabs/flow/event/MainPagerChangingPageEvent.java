/*
 * Empty marker type carrying no page number or other data.
 */
package com.larvalabs.flow.event;

public class MainPagerChangingPageEvent {
}
