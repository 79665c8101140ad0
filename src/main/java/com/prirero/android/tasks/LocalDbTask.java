/*
 * Specialises BackEndTask so that service errors from local database work are logged, shown to the
 * user as a dialog with the error's code and message key, and reported through CrittercismSentry.
 * LocalDbException gives these errors a type of their own while keeping the same code and key.
 */
package com.prirero.android.tasks;

import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.utils.PrireRoLog;

/**
 * An AsyncTask that Handles {@link com.prirero.android.tasks.LocalDbTask.LocalDbException}
 * exceptions thrown in doInBackground method, presenting a dialog to the user with
 * {@link BackEndTask.BackEndException#getErrorMessageKey()} error message key.
 */
public abstract class LocalDbTask<Params, Progress, Result> extends BackEndTask<Params, Progress, Result> {

    private static final String TAG = LocalDbTask.class.getSimpleName();

    /**
     * All three steps run for each error passed in, in the order log, dialog, report.
     */
    @Override
    protected void onServiceError(final BackEndException e) {
        PrireRoLog.w(TAG, "An error at communicating to Local Couch Base: ", e);

        ErrorUiNotifier.showDialog(e.getUiErrorCode(), e.getErrorMessageKey());
        CrittercismSentry.logHandledException(e);
    }

    public static class LocalDbException extends BackEndException {

        private static final long serialVersionUID = -1845632180301465673L;

        public LocalDbException(int uiErrorCode, String errorMessageKey, Throwable throwable) {
            super(uiErrorCode, errorMessageKey, throwable);
        }

        public LocalDbException(int uiErrorCode, String errorMessageKey) {
            super(uiErrorCode, errorMessageKey);
        }

    }

}
