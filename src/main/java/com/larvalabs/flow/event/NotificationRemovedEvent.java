/*
 * Holds a single FlowNotificationWrapper, stored as the same reference the constructor receives.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.FlowNotificationWrapper;

public class NotificationRemovedEvent {
    public FlowNotificationWrapper notification;

    public NotificationRemovedEvent(FlowNotificationWrapper notification) {
        this.notification = notification;
    }
}
