/*
 * Wraps a Runnable so that any Throwable it throws is logged, reported through the application's
 * app-script reporter, and then rethrown unchanged.
 */
package com.prirero.android.appscripts.utils;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.utils.PrireRoLog;

public class LoggingRunnableDecorator implements Runnable {

    /**
     * Log lines use AsExecutor's class name as their tag.
     */
    protected static final String TAG = AsExecutor.class.getSimpleName();

    final Runnable jsRelatedRunnable;

    public LoggingRunnableDecorator(Runnable jsRelatedRunnable) {
        this.jsRelatedRunnable = jsRelatedRunnable;
    }

    @Override
    public void run() {
        try {
            jsRelatedRunnable.run();
        } catch (java.lang.Throwable t) {

            PrireRoLog.e(TAG, "Error at running JS: ", t);

            PrireRoApplication app = PrireRoApplication.getInstance();
            app.getAppScriptsReporter().reportAppScriptError(t);

            // The compiler accepts this rethrow because the wrapped run() can only throw unchecked
            // exceptions or errors, so the failure still reaches the executing thread.
            throw t;
        }
    }

}
