/*
 * Stand-in for GCMRegistrar of the Google Cloud Messaging client library (com.google.android.gcm),
 * which no registry serves. There is no GCM server here: registering makes a registration token
 * locally, stores it, and answers through the app's GCM broadcast receiver with the same
 * REGISTRATION intent the GCM service would send, so the app's intent service gets onRegistered.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";

    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String INTENT_FROM_GCM_LIBRARY_RETRY = "com.google.android.gcm.intent.RETRY";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Registers the app for the given senders; the answer arrives asynchronously through the
     * app's GCM broadcast receiver.
     */
    public static void register(Context context, String... senderIds) {
        String registrationId = getRegistrationId(context);
        // A stored token is reused and answered again. The GCM library sends a new registration
        // request to the GCM service on every call.
        if (registrationId.isEmpty()) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
            getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).apply();
        }
        Log.v(TAG, "Registering for senders " + Arrays.toString(senderIds));
        Intent intent = newCallbackIntent(context);
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
    }

    /**
     * Drops the stored token; the answer carries the token that was dropped.
     */
    public static void unregister(Context context) {
        String registrationId = getRegistrationId(context);
        getPreferences(context).edit().remove(PROPERTY_REG_ID).apply();
        Intent intent = newCallbackIntent(context);
        intent.putExtra(EXTRA_UNREGISTERED, registrationId);
        context.sendBroadcast(intent);
    }

    /**
     * The stored registration token, or an empty string when the app is not registered.
     */
    public static String getRegistrationId(Context context) {
        // A stored token is kept across app updates in this stub. The GCM library drops it when
        // the app version has changed, which forces a new registration.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    private static Intent newCallbackIntent(Context context) {
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        return intent;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
