/*
 * Names, daemonizes and prioritizes the threads of each script executor.
 */
package com.prirero.android.appscripts;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory of the app scripts executors: numbered, named threads that do not keep the
 * process alive.
 */
public class JsDefaultThreadFactory implements ThreadFactory {

    /**
     * Static, so the second factory made names its third thread "AppScripts #2-3".
     */
    private static final AtomicInteger mPoolCount = new AtomicInteger(1);

    private final AtomicInteger mThreadCount = new AtomicInteger(1);
    private final String mNamePrefix;

    public JsDefaultThreadFactory() {
        mNamePrefix = "AppScripts #" + mPoolCount.getAndIncrement() + "-";
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, mNamePrefix + mThreadCount.getAndIncrement());
        // Set explicitly, since a new thread would otherwise inherit daemon status and priority
        // from its creator.
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
    }
}
