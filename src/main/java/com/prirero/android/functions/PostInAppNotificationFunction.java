/*
 * Reads a "name" parameter into InAppNotificationParams and sends it as an AppReloadIntent through
 * the app-wide LocalBroadcastManager. Receivers in the same process react to the broadcast;
 * nothing is sent when the parameters can't be read.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadIntent;

class PostInAppNotificationFunction extends UIPrireRoFunction {

    private static final String TAG = PostInAppNotificationFunction.class.getSimpleName();

    @Override
    public void execute(Fragment root, Activity activity) {

        InAppNotificationParams inAppNotificationParams = getParameters(InAppNotificationParams.class);

        if (inAppNotificationParams != null) {
            String inAppNotificationName = inAppNotificationParams.getName();
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());
            broadcastManager.sendBroadcast(new AppReloadIntent(inAppNotificationName));
        }
    }

    /**
     * Jackson binding target for the parameters; only "name" is mapped.
     */
    public static class InAppNotificationParams {
        @JsonProperty("name")
        String name;

        public String getName() {
            return name;
        }
    }
}
