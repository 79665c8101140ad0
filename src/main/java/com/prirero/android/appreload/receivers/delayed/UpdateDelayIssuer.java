/*
 * Contract linking a delayed reload receiver to DelayedUpdateHandler, which calls onDelayFinished
 * once the requested delay is over.
 */
package com.prirero.android.appreload.receivers.delayed;

import android.content.Intent;

/**
 * A reload receiver that holds reloads back for a while after each update: it asks for the delay
 * and is told when it is over.
 */
public interface UpdateDelayIssuer {

    void handleReloadIntent(Intent reloadIntent);

    void issueUpdateDelay();

    void onDelayFinished();
}
