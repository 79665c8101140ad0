/*
 * Holds process-wide executors: a general pool, a second pool of the same shape for Couchbase Lite
 * work, a serial executor that runs tasks one at a time on the general pool, and an image-loading
 * pool that discards its queued work when it rejects a task. All three pools size themselves from
 * the CPU count, use bounded work queues and let idle threads beyond the core size exit after one
 * second. The general and Couchbase thread factories log their own pool's active count and pool
 * size each time they create a thread.
 */
package com.prirero.android.concurrent;

import com.couchbase.lite.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {

    protected static final String TAG = ThreadManager.class.getSimpleName();

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * With 2 CPUs this gives 3 core threads and a maximum of 5. With 8 CPUs it gives 8 core
     * threads and a maximum of 16.
     */
    private static final int CORE_POOL_SIZE = Math.max(CPU_COUNT, 3);

    /**
     * A ThreadPoolExecutor starts threads beyond the core size only when its queue is full. Here
     * extra threads appear only after 256 tasks are waiting, and once both the queue and the
     * maximum are reached, the default policy throws RejectedExecutionException.
     */
    private static final int MAXIMUM_POOL_SIZE = Math.max(CPU_COUNT * 2, 5);

    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        // THREAD_POOL_EXECUTOR is declared further down. Reading it here works because the pool
        // creates threads only when tasks are executed, which happens after static initialization
        // is complete.
        public Thread newThread(Runnable r) {
            Log.d(TAG, "Threads: actives: " + THREAD_POOL_EXECUTOR.getActiveCount()
                    + ", pool size: " + THREAD_POOL_EXECUTOR.getPoolSize());
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>(256);

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    private static final ThreadFactory sCblThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Log.d(TAG, "Threads for CBL: actives: " + CBL_THREAD_POOL_EXECUTOR.getActiveCount()
                    + ", pool size: " + CBL_THREAD_POOL_EXECUTOR.getPoolSize());
            return new Thread(r, "CBL Thread #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sCblPoolWorkQueue = new LinkedBlockingQueue<>(256);

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     * Specially for CouchBase usage
     */
    private static final ThreadPoolExecutor CBL_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sCblPoolWorkQueue, sCblThreadFactory);

    public static Executor getThreadPoolExecutor() {
        return THREAD_POOL_EXECUTOR;
    }


    public static Executor getCblThreadPoolExecutor() {
        return CBL_THREAD_POOL_EXECUTOR;
    }


    /**
     * An {@link Executor} that executes tasks one at a time in serial
     * order.  This serialization is global to a particular process.
     */
    private static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    public static Executor getSerialExecutor() {
        return SERIAL_EXECUTOR;
    }

    /**
     * Each submitted task is wrapped so that, when it finishes normally or by throwing, the next
     * queued wrapper is handed to the general pool. mActive is the wrapper currently handed off,
     * or null while the chain is idle.
     */
    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
        Runnable mActive;

        public synchronized void execute(final Runnable r) {
            mTasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // A new chain is started only when nothing is running. Otherwise the wrapper waits in
            // mTasks until the running task's finally block calls scheduleNext.
            if (mActive == null) {
                scheduleNext();
            }
        }

        /**
         * This is called both from execute and from pool threads as tasks finish. The synchronized
         * lock on this instance keeps mTasks and mActive consistent between them.
         */
        protected synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                // A rejection from the shared pool puts the task back and clears mActive before
                // propagating, so a later execute starts the chain again.
                try {
                    THREAD_POOL_EXECUTOR.execute(mActive);
                } catch (RejectedExecutionException e) {
                    mTasks.addFirst(mActive);
                    mActive = null;
                    throw e;
                }
            }
        }
    }

    private static final ThreadFactory sThreadFactoryImage = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "Task ImageLoader #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sPoolWorkQueueImageLoader = new LinkedBlockingQueue<>(128);

    /**
     * An {@link Executor} dedicated to image loading tasks. When a task is rejected,
     * the pending queue is cleared.
     */
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR_IMAGELOADER = new ThreadPoolExecutor
            (CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueueImageLoader,
                    sThreadFactoryImage, new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor
                threadPoolExecutor) {
            // The rejected runnable is dropped without an exception, and every queued task is
            // dropped with it. For example, with all threads busy and 128 tasks waiting, the next
            // submission discards itself and all 128.
            sPoolWorkQueueImageLoader.clear();
        }
    });

    /**
     * Idle core threads of the image pool may time out only after some ThreadManager instance has
     * been constructed. The static getters alone do not apply this setting.
     */
    public ThreadManager() {
        THREAD_POOL_EXECUTOR_IMAGELOADER.allowCoreThreadTimeOut(true);
    }

    public static Executor getThreadPoolExecutorImageLoader() {
        return THREAD_POOL_EXECUTOR_IMAGELOADER;
    }


}
