/*
 * Field-less marker type; its class alone carries the signal.
 */
package com.larvalabs.flow.event;

public class PhoneUserProfileChanged {
}
