/*
 * Runs one unit of background work per instance: executeOn checks the single-use flag, runs
 * onPreExecute on the main thread, then queues a worker on the chosen executor. The worker calls
 * doInBackground and posts the result or the thrown error back through the main-thread Handler,
 * where the cancel flag is checked once more before the callback runs. The volatile flags and the
 * worker thread are shared between the caller, the pool thread and the main thread.
 */
package com.prirero.android.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.utils.PrireRoLog;

import java.util.concurrent.Executor;

/**
 * The app's own background task. Unlike android.os.AsyncTask, doInBackground may throw: a
 * returned result goes to onSuccess, a thrown one to onError. Every callback (onPreExecute,
 * onProgressUpdate, onSuccess, onError) runs on the main thread; the work runs on the executors
 * of {@link ThreadManager}. A cancelled task delivers neither its result nor its error.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final String TAG = AsyncTask.class.getSimpleName();

    /**
     * Bound to the main Looper when the task is constructed, so a task may be created on any
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Written by cancel on any thread and read on the worker and main threads, hence volatile.
     */
    private volatile boolean mCancelled;

    private volatile boolean mStarted;

    /**
     * The pool thread running doInBackground, kept so cancel(true) can interrupt it.
     */
    private volatile Thread mWorkerThread;

    /**
     * Receives unchanged the params array given to execute.
     */
    protected abstract Result doInBackground(Params... params) throws Exception;

    /**
     * Runs on the main thread before doInBackground.
     */
    protected void onPreExecute() {
    }

    /**
     * Runs on the main thread with the values of one publishProgress call, and is skipped once the
     * task is cancelled.
     */
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Runs on the main thread with the result of doInBackground; by default hands it to onSuccess.
     */
    protected void onPostExecute(Result result) {
        // An override that does not call super skips onSuccess.
        onSuccess(result);
    }

    protected void onSuccess(Result result) {
    }

    /**
     * Runs on the main thread with whatever doInBackground threw. The default logs it and reports
     * it as a handled exception.
     */
    protected void onError(Throwable throwable) {
        PrireRoLog.e(TAG, "Background task " + getClass().getName() + " failed", throwable);
        CrittercismSentry.logHandledException(throwable);
    }

    /**
     * Runs the task on the shared thread pool, in parallel with other tasks.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOn(ThreadManager.getThreadPoolExecutor(), params);
    }

    /**
     * Runs the task after every task queued before it through executeSerial has finished.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeSerial(Params... params) {
        return executeOn(ThreadManager.getSerialExecutor(), params);
    }

    /**
     * Runs the task on the pool kept for Couchbase Lite work, so database reads don't wait behind
     * other tasks.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeForCbl(Params... params) {
        return executeOn(ThreadManager.getCblThreadPoolExecutor(), params);
    }

    /**
     * Stops delivery of the result and, when asked, interrupts doInBackground if it is running.
     *
     * @return false when the task was already cancelled
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // A repeated call does nothing, so cancel(false) followed by cancel(true) never
        // interrupts.
        if (mCancelled) {
            return false;
        }
        mCancelled = true;
        // Read once, since the worker clears the field when it finishes; null means no
        // doInBackground is running, and only the flag is set.
        Thread worker = mWorkerThread;
        if (mayInterruptIfRunning && worker != null) {
            worker.interrupt();
        }
        return true;
    }

    public final boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Called from doInBackground; each call reaches onProgressUpdate on the main thread unless the
     * task was cancelled meanwhile.
     */
    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        // Skips the post once cancelled; the check inside the runnable covers a cancel made after
        // posting.
        if (mCancelled) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled) {
                    onProgressUpdate(values);
                }
            }
        });
    }

    private AsyncTask<Params, Progress, Result> executeOn(final Executor executor, final Params[] params) {
        // Also thrown after the task has finished or been cancelled; an instance never runs twice.
        if (mStarted) {
            throw new IllegalStateException("Cannot execute task: a task can be executed only once");
        }
        mStarted = true;

        // onPreExecute must run on the main thread and before the work starts: called from the
        // main thread it runs right away, otherwise it is posted and the work is queued after it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onPreExecute();
            executor.execute(newWorker(params));
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPreExecute();
                    // Queued only after onPreExecute returns, so doInBackground sees its effects.
                    executor.execute(newWorker(params));
                }
            });
        }
        return this;
    }

    private Runnable newWorker(final Params[] params) {
        return new Runnable() {
            @Override
            public void run() {
                // Cancelled while queued: doInBackground and every callback are skipped.
                if (mCancelled) {
                    PrireRoLog.d(TAG, "Task " + AsyncTask.this.getClass().getName() + " cancelled before it started");
                    return;
                }
                // Set only now, so a cancel(true) made while the task is still queued, or after it
                // finishes, interrupts nothing.
                mWorkerThread = Thread.currentThread();
                try {
                    final Result result = doInBackground(params);
                    postResult(result);
                } catch (final Throwable t) {
                    postError(t);
                } finally {
                    mWorkerThread = null;
                    // Clears an interrupt from cancel(true) so it does not leak into the next task
                    // run by this pool thread.
                    Thread.interrupted();
                }
            }
        };
    }

    private void postResult(final Result result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread at delivery, so a cancel made on the main thread
                // before this runs always drops the result.
                if (mCancelled) {
                    PrireRoLog.d(TAG, "Task " + AsyncTask.this.getClass().getName() + " cancelled, result dropped");
                    return;
                }
                onPostExecute(result);
            }
        });
    }

    private void postError(final Throwable throwable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    PrireRoLog.d(TAG, "Task " + AsyncTask.this.getClass().getName() + " cancelled, error dropped: " + throwable);
                    return;
                }
                onError(throwable);
            }
        });
    }
}
