/*
 * Stand-in for GCMBroadcastReceiver of the Google Cloud Messaging client library
 * (com.google.android.gcm), which no registry serves: it hands every GCM intent it receives to
 * the app's GCM intent service.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "GCMBroadcastReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        Log.v(TAG, "GCM intent " + intent.getAction() + " for " + className);
        intent.setClassName(context, className);
        // The intent service is started here without the wake lock that the GCM library takes
        // before handing the intent to the service.
        context.startService(intent);
        setResult(Activity.RESULT_OK, null, null);
    }

    /**
     * Name of the intent service handling the intents; by default "GCMIntentService" in the
     * app's package.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
