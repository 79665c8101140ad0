/*
 * Receiver that reloads at once or defers to one delayed reload, using the delay bookkeeping of
 * its base class.
 */
package com.prirero.android.appreload.receivers.delayed;

import android.content.Intent;

/**
 * Calls onReloadTriggered for any reload broadcast it receives, at most once per delay window:
 * broadcasts arriving within the window after the last reload give one more reload when it ends.
 */
public abstract class SimpleDelayedAppReloadReceiver extends DelayedBaseAppReloadReceiver {

    @Override
    public void handleReloadIntent(Intent reloadIntent) {
        if (!shouldDelayUpdate()) {
            onReloadTriggered();
            // Recorded after every reload, immediate or delayed, so the next broadcast is weighed
            // against this one.
            markUpdateAsDone();
        } else {
            issueUpdateDelay();
        }
    }

    @Override
    public void onDelayFinished() {
        onReloadTriggered();
        markUpdateAsDone();
    }

    protected abstract void onReloadTriggered();
}
