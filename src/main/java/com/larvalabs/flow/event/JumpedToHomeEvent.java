/*
 * Empty marker type; only its class conveys anything to receivers.
 */
package com.larvalabs.flow.event;

public class JumpedToHomeEvent {
}
