/*
 * Empty marker type with no fields; an instance carries only its class.
 */
package com.larvalabs.flow.event;

public class AllRefreshJobsCompleteEvent {
}
