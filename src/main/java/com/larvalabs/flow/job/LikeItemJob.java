/*
 * Sends a like or an unlike for an item to its service from a network-bound background job. Only
 * when the service reports success is the item's liked flag set, the item saved through the
 * database manager and a like-changed event posted. A failure leaves the local item untouched and
 * is only logged.
 */
package com.larvalabs.flow.job;

import android.content.Context;

import com.larvalabs.flow.DataService;
import com.larvalabs.flow.DatabaseManager;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.event.ItemLikeChangedEvent;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.service.FlowService;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

/**
 * Job run once a like action is confirmed.
 */
public class LikeItemJob extends Job {

    private Context context;
    private final Item item;
    private DataService.DataType type;
    private final boolean likingItem;

    public LikeItemJob(Context context, Item item, boolean like) {
        // Priority 1, and requireNetwork keeps the job queued until a connection exists.
        super(new Params(1).requireNetwork());
        this.context = context;
        this.item = item;
        this.type = item.getServiceType();
        this.likingItem = like;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        FlowService flowService = type.getService();
        // A null service for the type ends the job silently, apart from the warning.
        if (flowService == null) {
            Util.warn("No service for data type");
            return;
        }
        boolean success;
        if (likingItem) {
            success = flowService.likeOnService(context, item);
        } else {
            success = flowService.unlikeOnService(context, item);
        }
        if (success) {
            // likingItem true marks the item liked, and false clears it. The flag is written only
            // after the service accepted the change, so local state never runs ahead of the
            // service.
            item.setUserLiked(likingItem);
            DatabaseManager.getInstance().addOrUpdateItem(item);
            EventBus.getDefault().post(new ItemLikeChangedEvent(item));
            Util.log("Like job for " + type.getServiceId() + " id " + item.getOriginalSourceId() + " success.");
        } else {
            Util.log("Like job for " + type.getServiceId() + " id " + item.getOriginalSourceId() + " failed.");
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Throwables from the service are not retried.
        return false;
    }
}
