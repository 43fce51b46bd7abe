/*
 * Performs or undoes the swipe-away action for an item on that item's service inside a
 * network-bound background job. The service call's boolean result is only logged.
 */
package com.larvalabs.flow.job;

import android.content.Context;

import com.larvalabs.flow.DataService;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.service.FlowService;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

/**
 * Job that performs or undoes the swipe-away action on an item's service.
 */
public class SwipeAwayActionJob extends Job {

    private Context context;
    private final Item item;
    private DataService.DataType type;
    private final boolean swipingAwayItem;

    /**
     * doAction true swipes the item away, and false undoes the swipe.
     */
    public SwipeAwayActionJob(Context context, Item item, boolean doAction) {
        super(new Params(1).requireNetwork());
        this.context = context;
        this.item = item;
        this.type = item.getServiceType();
        this.swipingAwayItem = doAction;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        FlowService flowService = type.getService();
        // When the item's type has no service, the job returns after a warning.
        if (flowService == null) {
            Util.warn("No service for data type");
            return;
        }
        boolean success;
        if (swipingAwayItem) {
            success = flowService.doSwipeAwayAction(context, item);
        } else {
            success = flowService.undoSwipeAwayAction(context, item);
        }
        // Whatever the result, the item is not changed, saved or announced here, so any local
        // effect of the swipe is handled elsewhere.
        Util.log("Swipe away action result: " + success);
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // A throwing service call is not retried.
        return false;
    }
}
