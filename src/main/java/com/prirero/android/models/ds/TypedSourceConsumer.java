/*
 * Base for callbacks that receive one typed load result or a failure. Loaders in this package call
 * handleTypedSource or handleError, and these wrappers keep exceptions thrown by subclass
 * callbacks from reaching the loader.
 */
package com.prirero.android.models.ds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.utils.PrireRoLog;

public abstract class TypedSourceConsumer<T> {

    protected static final String TAG = TypedSourceConsumer.class.getSimpleName();

    public static class ResultType<T> extends TypeReference<T> {}


    public abstract void onTypedSourceLoaded(final T typedSource);


    /**
     * An exception from onTypedSourceLoaded is logged and swallowed, so it never propagates into
     * the loader's completion callback.
     */
    void handleTypedSource(T loadedTyped) {
        try {
            onTypedSourceLoaded(loadedTyped);
        } catch (Exception e) {
            PrireRoLog.e(TypedSourceConsumer.TAG, "Error at processing of typed source: [" + 1543 + "]", e);
        }
    }

    /**
     * Default failure hook: it shows a toast only when console logging is enabled, and subclasses
     * override it to react otherwise.
     */
    protected void onError() {
        if (PrireRoLog.isShowConsoleLogs()) {
            ErrorUiNotifier.toast(1541,"general.operation_failed");
        }
    }

    /**
     * Logs the failure and reports it as a handled exception before calling onError; an exception
     * from any of these steps is logged, not rethrown.
     */
    void handleError(final Throwable throwable) {
        try {
            PrireRoLog.e(TypedSourceConsumer.TAG, "Error at loading typed source: [" + 1541 + "]", throwable);
            CrittercismSentry.logHandledException(throwable);
            onError();
        } catch (Exception e) {
            PrireRoLog.e(TypedSourceConsumer.TAG, "Error at processing typed source's loading error: [" + 1545 + "]", e);
        }
    }
}
