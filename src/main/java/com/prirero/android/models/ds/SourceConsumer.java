/*
 * Base for receivers of untyped source rows: loaders call the package-private handleSource and
 * handleError, which wrap the subclass hooks so an Exception thrown there is logged instead of
 * reaching the loader.
 */
package com.prirero.android.models.ds;

import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;
import java.util.Map;

public abstract class SourceConsumer {
    protected static final String TAG = SourceConsumer.class.getSimpleName();

    abstract public void onSourceLoaded(List<Map<String, Object>> sourceItems);

    void handleSource(List<Map<String, Object>> sourceItems) {
        try {
            onSourceLoaded(sourceItems);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Error at processing of source items: [1542]", e);
        }
    }

    /**
     * The default reaction shows a toast only when console logs are enabled; subclasses can
     * override it.
     */
    protected void onError() {
        if (PrireRoLog.isShowConsoleLogs()) {
            ErrorUiNotifier.toast(1540, "general.operation_failed");
        }
    }

    void handleError(Throwable t) {
        try {
            // The error is logged and reported before onError runs, so an override still gets
            // both.
            PrireRoLog.e(TAG, "Error at loading source: [1540]", t);
            CrittercismSentry.logHandledException(t);
            onError();
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Error at processing source items' loading error: [1544]", e);
        }
    }

}
