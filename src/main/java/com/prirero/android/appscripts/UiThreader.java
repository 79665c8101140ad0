/*
 * Runs callbacks on the Android main thread by posting them to one Handler bound to the main
 * Looper, shared through a single eagerly created instance.
 */
package com.prirero.android.appscripts;

import android.os.Handler;
import android.os.Looper;

public class UiThreader implements OnScriptExecutedCallBack.Threader {

    /**
     * Created when the class loads, so every caller of getInstance shares this one Handler.
     */
    private static final UiThreader instance = new UiThreader();
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private UiThreader() {
    }

    public static UiThreader getInstance() {
        return instance;
    }

    @Override
    public void execute(Runnable callBack) {
        uiHandler.post(callBack);
    }
}
