/*
 * Wraps one FlowNotificationWrapper; the constructor keeps the given reference and does no null
 * check.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.FlowNotificationWrapper;

public class NotificationAddedEvent {
    public FlowNotificationWrapper notification;

    public NotificationAddedEvent(FlowNotificationWrapper notification) {
        this.notification = notification;
    }
}
