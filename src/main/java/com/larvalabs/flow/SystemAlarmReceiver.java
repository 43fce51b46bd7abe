package com.larvalabs.flow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the update alarms ("RunUpdate-weather", "RunUpdate-allServices",
 * "RunUpdate-<serviceId>") and the location fix for the weather, and hands the "service" extra to
 * DataService. Starting the service (rather than posting an event) works in a cold process too.
 */
public class SystemAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String service = intent.getStringExtra(AppSettings.EXTRA_SERVICE);
        Util.log("Alarm received: " + intent.getAction() + " for " + service);
        if (service == null) {
            return;
        }
        Intent serviceIntent = new Intent(context, DataService.class);
        serviceIntent.putExtra(AppSettings.EXTRA_SERVICE, service);
        context.startService(serviceIntent);
    }
}
