/*
 * Routes incoming cloud messages to CloudMessagingService by returning its class name to the GCM
 * receiver base class. It also builds, once, an intent filter for a retry action string and limits
 * that filter to broadcasts whose category is the application's package name.
 */
package com.prirero.android.receivers;

import android.content.Context;
import android.content.IntentFilter;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.services.CloudMessagingService;

public class CloudNotificationReceiver extends GCMBroadcastReceiver {
    protected static final String TAG = CloudNotificationReceiver.class.getSimpleName();

    protected PrireRoApplication mApp;
    protected IntentFilter mIntentFilter;

    public static final String GCM_RETRY_FILTER = "com.shockfish.android.gcm.RETRY";

    public CloudNotificationReceiver() {
        this.mApp = PrireRoApplication.getInstance();
    }

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // The GCM base receiver uses this name to choose which service handles each received
        // intent.
        return CloudMessagingService.class.getName();
    }

    public IntentFilter getIntentFilter() {
        // The filter is built on the first call and the same instance is returned afterwards.
        if(this.mIntentFilter == null) {
            this.mIntentFilter = new IntentFilter(GCM_RETRY_FILTER);
            // Adding the package as a category means only intents that carry this app's category
            // match the filter.
            this.mIntentFilter.addCategory(mApp.getPackageName());
        }

        return this.mIntentFilter;
    }
}
