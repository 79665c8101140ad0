package com.prirero.android.reporting;

/**
 * Reports every uncaught exception through CrittercismSentry and then passes it on to the default
 * handler that was installed when this object was constructed.
 */
public class CrashReportingExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultUEH;

    public CrashReportingExceptionHandler() {
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {


        CrittercismSentry.reportAppCrash(throwable);
        defaultUEH.uncaughtException(thread, throwable);

    }
}
