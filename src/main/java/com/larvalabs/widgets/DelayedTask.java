/*
 * Wraps a Runnable posted with a delay through a View or a Handler. cancel only sets a flag, so
 * the wrapper still fires but skips the wrapped task.
 */
package com.larvalabs.widgets;

import android.os.Handler;
import android.view.View;

public class DelayedTask implements Runnable {

	private Runnable task;
	private boolean cancelled = false;

	public static DelayedTask schedule(View view, long delay, Runnable task) {
		DelayedTask delayedTask = new DelayedTask(task);
		view.postDelayed(delayedTask, delay);
		return delayedTask;
	}

	public static DelayedTask schedule(Handler handler, long delay, Runnable task) {
		DelayedTask delayedTask = new DelayedTask(task);
		handler.postDelayed(delayedTask, delay);
		return delayedTask;
	}

	private DelayedTask(Runnable task) {
		this.task = task;
	}

	/**
	 * Has no effect once the task has already run.
	 */
	public void cancel() {
		cancelled = true;
	}

	@Override public void run() {
		if (!cancelled) {
			task.run();
		}
	}
}
