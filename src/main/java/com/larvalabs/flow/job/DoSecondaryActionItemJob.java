/*
 * Performs an item's secondary action, or undoes it, against that item's service from a background
 * job queue. When the service reports success, it records the new state on the item, saves the
 * item through the database manager and posts an event so listeners can refresh. On failure it
 * only logs.
 */
package com.larvalabs.flow.job;

import android.content.Context;

import com.larvalabs.flow.DataService;
import com.larvalabs.flow.DatabaseManager;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.event.ItemSecondaryActionChangedEvent;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.service.FlowService;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

/**
 * Job that performs or undoes an item's secondary action on its service.
 */
public class DoSecondaryActionItemJob extends Job {

    private Context context;
    private final Item item;
    private DataService.DataType type;
    private final boolean doAction;

    public DoSecondaryActionItemJob(Context context, Item item, boolean doAction) {
        // Priority 1, and requireNetwork makes the queue hold the job until a connection is
        // available.
        super(new Params(1).requireNetwork());
        this.context = context;
        this.item = item;
        // The service type is captured when the job is built, so onRun resolves the service from
        // the type the item had when it was queued.
        this.type = item.getServiceType();
        this.doAction = doAction;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        FlowService flowService = type.getService();
        // A type without a service ends the job here, and nothing is saved or posted.
        if (flowService == null) {
            Util.warn("No service for data type");
            return;
        }
        boolean success;
        if (doAction) {
            success = flowService.doSecondaryActionOnService(context, item);
        } else {
            success = flowService.undoSecondaryActionOnService(context, item);
        }
        if (success) {
            // The stored flag follows the direction just applied: true after doing and false after
            // undoing, so the database and the event match the service.
            item.setUserOptionalActionPerformed(doAction);
            DatabaseManager.getInstance().addOrUpdateItem(item);
            EventBus.getDefault().post(new ItemSecondaryActionChangedEvent(item));
            Util.log("Secondary action job for " + type.getServiceId() + " id " + item.getOriginalSourceId() + " success.");
        } else {
            Util.log("Secondary action job for " + type.getServiceId() + " id " + item.getOriginalSourceId() + " failed.");
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // An exception thrown by the service call is not retried, and the job is dropped.
        return false;
    }
}
