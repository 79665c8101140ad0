/*
 * Handler that calls back an issuer once a delayed message comes due, and skips the call when the
 * issuer is gone.
 */
package com.prirero.android.appreload.receivers.delayed;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Ends the delay window of an {@link UpdateDelayIssuer}: any message it handles calls
 * onDelayFinished. It runs on the Looper of the thread that creates it and holds the issuer weakly,
 * so a pending message does not keep a dropped receiver alive.
 */
public class DelayedUpdateHandler extends Handler {

    /**
     * Minimum time between two UI updates of one receiver, in milliseconds.
     */
    public static final long UI_UPDATING_DELAY = 500;

    private final WeakReference<UpdateDelayIssuer> mIssuer;

    /**
     * Must be created on a thread with a Looper; the inherited no-argument Handler constructor
     * throws otherwise.
     */
    public DelayedUpdateHandler(UpdateDelayIssuer issuer) {
        mIssuer = new WeakReference<UpdateDelayIssuer>(issuer);
    }

    @Override
    public void handleMessage(Message msg) {
        // Null once the issuer has been garbage collected; the message is then dropped.
        UpdateDelayIssuer issuer = mIssuer.get();
        if (issuer != null) {
            issuer.onDelayFinished();
        }
    }
}
