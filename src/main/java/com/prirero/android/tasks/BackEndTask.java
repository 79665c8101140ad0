/*
 * Base for tasks that call remote services. onError unwraps an ExecutionException once and sends a
 * BackEndException to onServiceError, which logs it, shows an error dialog from its UI code and
 * message key, and reports it. Any other throwable goes to onWorkflowError, which only reports it.
 * BackEndException extends IOException, so it can leave methods declared to throw IOException.
 */
package com.prirero.android.tasks;

import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public abstract class BackEndTask<Params, Progress, Result> extends
    AsyncTask<Params, Progress, Result> {
    private static final String TAG = BackEndTask.class.getSimpleName();

    @Override
    protected void onError(Throwable throwable) {
        if (throwable instanceof ExecutionException) {
            // Only one level is unwrapped; a deeper cause is not searched.
            throwable = throwable.getCause();
        }
        if (throwable instanceof BackEndException) {
            onServiceError((BackEndException) throwable);
        } else {
            onWorkflowError(throwable);
        }
    }

    protected void onServiceError(BackEndException exception) {
        PrireRoLog.e(TAG, "An error at communicating to REST service: ", exception);
        ErrorUiNotifier.showDialog(exception.getUiErrorCode(), exception.getErrorMessageKey());
        CrittercismSentry.logHandledException(exception);
    }

    /**
     * No dialog is shown by default for errors that are not BackEndExceptions; subclasses can
     * override this.
     */
    protected void onWorkflowError(Throwable exception) {
        CrittercismSentry.logHandledException(exception);
    }

    public static class BackEndException extends IOException {
        private static final long serialVersionUID = 3720441522555284487L;
        private final int error;
        private final String errorMessageKey;

        private static String toLogMessage(int uiErrorCode, String errorMessageKey) {
            // Example: code 1204 with key "instantiation.activation_assistance" gives "1204;
            // instantiation.activation_assistance".
            return uiErrorCode + "; " + errorMessageKey;
        }

        public BackEndException(int uiErrorCode, String errorMessageKey, Throwable cause) {
            super(toLogMessage(uiErrorCode, errorMessageKey), cause);
            this.error = uiErrorCode;
            this.errorMessageKey = errorMessageKey;
        }

        public BackEndException(int uiErrorCode, String errorMessageKey) {
            super(toLogMessage(uiErrorCode, errorMessageKey));
            this.error = uiErrorCode;
            this.errorMessageKey = errorMessageKey;
        }

        public String getErrorMessageKey() {
            return errorMessageKey;
        }

        public int getUiErrorCode() {
            return error;
        }
    }
}
