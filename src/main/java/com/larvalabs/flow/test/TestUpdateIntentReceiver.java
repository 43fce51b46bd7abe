/*
 * Reacts to any broadcast it receives by posting two synthetic events on the default EventBus: a
 * data refresh for the Tumblr data type, then a notification-added event carrying null.
 * Subscribers therefore run as if real updates had arrived.
 */
package com.larvalabs.flow.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.larvalabs.flow.DataService;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.event.DataRefreshedEvent;
import com.larvalabs.flow.event.NotificationAddedEvent;

import de.greenrobot.event.EventBus;

public class TestUpdateIntentReceiver extends BroadcastReceiver  {
    @Override
    public void onReceive(Context context, Intent intent) {
        Util.log("Received test update intent.");
        // Cause fake updates
        EventBus bus = EventBus.getDefault();
        bus.post(new DataRefreshedEvent(DataService.DataType.TUMBLR, 1, false));
        bus.post(new NotificationAddedEvent(null));
    }
}
