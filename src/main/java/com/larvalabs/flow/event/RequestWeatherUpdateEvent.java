/*
 * Empty marker type; only its class carries meaning.
 */
package com.larvalabs.flow.event;

public class RequestWeatherUpdateEvent {
}
