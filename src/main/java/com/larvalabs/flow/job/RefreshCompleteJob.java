/*
 * Posts a single event saying that all refresh jobs have finished. It is built with a group id so
 * that, sharing that group with the refresh jobs, the queue runs it in turn after the jobs queued
 * before it in the same group.
 */
package com.larvalabs.flow.job;

import com.larvalabs.flow.Util;
import com.larvalabs.flow.event.AllRefreshJobsCompleteEvent;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public class RefreshCompleteJob extends Job {

    public RefreshCompleteJob(String groupId) {
        // It has no network requirement because it only posts an event.
        super(new Params(1).groupBy(groupId));
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        EventBus.getDefault().post(new AllRefreshJobsCompleteEvent());
        Util.log("All refresh events done.");
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
