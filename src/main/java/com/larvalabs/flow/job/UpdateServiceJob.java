/*
 * Runs a full content update for one data type's service as a background job. It marks the start
 * time, registers itself as the service's cancel delegate, then calls startUpdate,
 * loadItemsFromService and finishUpdate in that order, and posts the number of items added. The
 * service counts as cancelled once the queue cancels the job or once 30 seconds have passed since
 * the start. An overlong run is also reported to Crashlytics with the connectivity state.
 */
package com.larvalabs.flow.job;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.larvalabs.flow.DataService;
import com.larvalabs.flow.FlowApplication;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.event.DataRefreshedEvent;
import com.larvalabs.flow.service.FlowService;
import com.larvalabs.flow.util.Connectivity;
import com.path.android.jobqueue.Job;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Background job to update service.
 */
public class UpdateServiceJob extends Job implements FlowService.CancelDelegate {

    /**
     * Max update time before the service update counts as cancelled
     */
    public static final long MAX_UPDATE_TIME_MILLIS = TimeUnit.SECONDS.toMillis(30);

    private Context context;

    private DataService.DataType type;

    /**
     * Set only by onCancel, and read through isServiceUpdateCancelled.
     */
    private boolean cancelled = false;

    /**
     * Until onRun sets it, getJobRuntimeMillis returns the current time plus one, which far
     * exceeds the limit. So isServiceUpdateCancelled reports true before the run starts.
     */
    private long startTime = -1;

    public UpdateServiceJob(Context context, DataService.DataType type) {
        // There is no network requirement here, unlike the news job, so the queue may start it
        // while offline.
        super(new com.path.android.jobqueue.Params(1));
        this.context = context;
        this.type = type;
    }

    public UpdateServiceJob(Context context, DataService.DataType type, String groupId) {
        super(new com.path.android.jobqueue.Params(1).groupBy(groupId));
        this.context = context;
        this.type = type;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        FlowService flowService = type.getService();
        if (flowService == null) {
            Util.warn("No service for data type");
            return;
        }
        FlowApplication.sendAnalyticsEvent("Job", type.getServiceId(), "update");
        // The time is taken before the delegate is set and loading starts, so every cancellation
        // check measures from this point.
        startTime = System.currentTimeMillis();
        // The delegate must be in place before loading, so the service can ask this job whether to
        // stop.
        flowService.setCancelDelegate(this);
        flowService.startUpdate();
        flowService.loadItemsFromService(context);

        // Loading has already returned at this point. If it took longer than 30000 ms, the job
        // logs both Wifi and mobile connectivity and a TimeoutException with the runtime and the
        // service's item count. Nothing else is stopped here.
        if (getJobRuntimeMillis() > UpdateServiceJob.MAX_UPDATE_TIME_MILLIS) {
            // Report a timeout exception to crashlytics

            // Log the current connectivity state
            Crashlytics.log(type.getServiceId() + " connection info - Wifi: " + Connectivity.isConnectedWifi(context) + " mobile: " + Connectivity.isConnectedMobile(context));

            Crashlytics.logException(new TimeoutException(type.getServiceId() + " run time over max: " + getJobRuntimeMillis() + ", added " + flowService.getItemCount() + " items"));
        }

        // finishUpdate runs even after a timeout, and its return value is the count sent in the
        // event.
        int numberAdded = flowService.finishUpdate();

        // The last argument is true only when the job was built with a group id.
        EventBus.getDefault().post(new DataRefreshedEvent(type, numberAdded, getRunGroupId() != null));

        Util.log(type.getServiceId() + " update time was " + getJobRuntimeMillis());
    }

    @Override
    protected void onCancel() {
        // Only the flag is set. The service sees it at its next cancellation check.
        cancelled = true;
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    public long getJobRuntimeMillis() {
        return System.currentTimeMillis() - startTime;
    }

    @Override
    public boolean isServiceUpdateCancelled() {
        // True when the run is over the 30-second limit or the queue cancelled the job. For
        // example, at 30001 ms the result is true even without cancellation.
        return getJobRuntimeMillis() > UpdateServiceJob.MAX_UPDATE_TIME_MILLIS || cancelled;
    }


    /**
     * Task for debugging jobs.
     */
    private static class LongRunningTask extends AsyncTask {

        private long start = System.currentTimeMillis();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Util.log("Task: preExec." + this);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            int whatever = 0;
            // The counter climbs until int overflow wraps it negative after Integer.MAX_VALUE,
            // which ends the loop. It logs at each multiple of 100000000, so 21 times.
            while (whatever > -1) {
                whatever++;
                if (whatever % 100000000 == 0) {
                    Util.log("Task: " + whatever + " " + this);
                }
            }
            return null;
        }

        @Override
        protected void onCancelled(Object o) {
            super.onCancelled(o);
            // The runtime is measured from when the task object was created, not from when it
            // started executing.
            Util.log("Task: onCancelled. Runtime: "
                    + (System.currentTimeMillis() - start) + " " + this);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            Util.log("Task: postExecute. Runtime: " + (System.currentTimeMillis() - start));
        }
    }
}
