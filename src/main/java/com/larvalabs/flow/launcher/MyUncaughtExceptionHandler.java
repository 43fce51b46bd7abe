/*
 * Logs every uncaught exception, and for an OutOfMemoryError also writes a heap dump to external
 * storage, at most once per hour per handler instance. It then prints the stack trace.
 */
package com.larvalabs.flow.launcher;

import android.os.Debug;

import com.larvalabs.flow.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private long lastHeapDumpMillis = 0;

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Util.error("Got an uncaught exception: ", ex);
        // This is an exact class match, so subclasses of OutOfMemoryError do not produce a dump.
        if (ex.getClass().equals(OutOfMemoryError.class)) {
            try {
                long now = System.currentTimeMillis();
                if (now - lastHeapDumpMillis > TimeUnit.HOURS.toMillis(1)) {
                    Util.error("Writing heap...");
                    Debug.dumpHprofData("/sdcard/dump.hprof");
                    // The timestamp is only updated after a successful dump, so after an
                    // IOException the next out-of-memory error tries again.
                    lastHeapDumpMillis = now;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ex.printStackTrace();
    }
}
