package com.larvalabs;

import android.os.Handler;

/**
 * The DelayedJobHandler is the main interface for activity hosts to delay the
 * execution of expensive cancelable jobs. The basic idea is that a caller
 * can submit a job with an optional specified delay. If another job is
 * submitted, the old job is canceled and the new job potentially delayed.
 * <br/><br/>
 * Internally, jobs are not canceled explicitly, but instead their cancel flags
 * are set. Running jobs should then check periodically for whether they are canceled.
 * Jobs must be designed with this in mind.
 *
 * For example:
 *<pre><code>
 *     while (!status.cancelled && ...) {
 *          // Do work
 *          ...
 *     }
 *</pre></code>
 *
 * The implementation is relatively straightforward in terms of concurrency and thread safety
 * for an Android application since all jobs are executed in the UI thread.
 *
 * @see android.os.AsyncTask
 */
public class DelayedJobHandler {

    private Handler handler;
    private JobRunnable jobRunnable = null;

    // --------------------------------------------------------------------------------------------
    // Initialization Methods
    // --------------------------------------------------------------------------------------------

    /**
     * Default constructor.
     */
    public DelayedJobHandler() {
        handler = new Handler();
    }

    // --------------------------------------------------------------------------------------------
    // Public API Methods
    // --------------------------------------------------------------------------------------------

    /**
     * Submits a job to be run with no delay.
     * Any existing job will be canceled.
     *
     * @param job Job to be run.
     */
    public void submit(Job job) {
        submit(job, 0);
    }

    /**
     * Submits a job to be run after a specified delay.
     * Any existing job will be canceled and any existing delay reset.
     *
     * @param job Job to be run.
     */
    public void submit(Job job, long delayMillis) {
        JobRunnable jobRunnable = new JobRunnable(job);
        handler.removeCallbacksAndMessages(null);
        if (delayMillis == 0) {
            handler.post(jobRunnable);
        } else {
            handler.postDelayed(jobRunnable, delayMillis);
        }
    }

    /**
     * Cancel a current job and all delayed jobs.
     * Cancel only sets a flag in the running Job's status object.
     */
    public void cancel() {
        if (jobRunnable != null) {
            jobRunnable.cancel();
            jobRunnable = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    // --------------------------------------------------------------------------------------------
    // Helper Classes / Interfaces
    // --------------------------------------------------------------------------------------------

    /**
     * Interface for a job to be executed.
     * Instances of this interface can then be submitted to the job handler.
     */
    public static interface Job {

        /**
         * Called to run the job.
         * Job should check the status object periodically (see cancelled field) to see if
         * the job has been canceled. If the job has been canceled, it should exit as best it can
         * and immediately as both resource and performance-wise, future jobs take precedence.
         *
         * @param status A status object to communicate the status between caller and job.
         */
        void run(Status status);
    }

    /**
     * Job status communication class to communicate job status between a job and the caller.
     * The cancelled flag is only asynchronously updated by the caller and checked
     * periodically by the job. It is possible on one thread to exit the job without having
     * seen all of the job runnable run() method to exit. This works fine and is easily
     * reasoned about in the UI thread context.
     */
    public static class Status {
        /**
         * The cancelled flag. Job should return immediately if set to true.
         */
        public boolean cancelled = false;
    }

    // --------------------------------------------------------------------------------------------
    // Private Helpers
    // --------------------------------------------------------------------------------------------

    /**
     * Job runnable wrapping job.
     */
    private class JobRunnable implements Runnable {

        Job job;
        Status status;

        /**
         * Constructor.
         *
         * @param job Job wrapped by this runnable.
         */
        protected JobRunnable(Job job) {
            this.job = job;
            this.status = new Status();
        }

        /**
         * Cancels the job.
         * Should only ever be called in the UI thread.
         */
        private void cancel() {
            status.cancelled = true;
        }

        @Override
        public void run() {
            // Cancel old job.
            DelayedJobHandler.this.cancel();
            // Set current running job.
            DelayedJobHandler.this.jobRunnable = this;
            // Run job.
            job.run(status);
            // Unset running job.
            DelayedJobHandler.this.jobRunnable = null;
        }
    }
}
