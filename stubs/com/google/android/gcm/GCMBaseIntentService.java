/*
 * Stand-in for GCMBaseIntentService of the Google Cloud Messaging client library
 * (com.google.android.gcm), which no registry serves: an IntentService that hands each intent
 * delivered by GCMBroadcastReceiver to the subclass's callbacks (a message to onMessage, a
 * registration answer to onRegistered / onUnregistered / onError, a retry to a new registration).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

    private static final String TAG = "GCMBaseIntentService";

    private final String[] mSenderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        mSenderIds = senderIds;
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        // A message intent goes to onMessage whatever its message type. The GCM library sends a
        // deleted_messages notice to onDeletedMessages instead, and this stub has no such
        // callback.
        if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
            onMessage(context, intent);
        } else if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            handleRegistration(context, intent);
        } else if (GCMRegistrar.INTENT_FROM_GCM_LIBRARY_RETRY.equals(action)) {
            GCMRegistrar.register(context, mSenderIds);
        } else {
            Log.w(TAG, "Unknown GCM intent: " + action);
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
        String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
        // Every error goes straight to onError in this stub. The GCM library retries
        // SERVICE_NOT_AVAILABLE with backoff while onRecoverableError allows it.
        if (error != null) {
            onError(context, error);
        } else if (unregistered != null) {
            onUnregistered(context, unregistered);
        } else if (registrationId != null) {
            onRegistered(context, registrationId);
        }
    }
}
