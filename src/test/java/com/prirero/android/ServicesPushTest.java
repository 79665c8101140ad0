/*
 * Sends a GCM RECEIVE broadcast carrying an events link and a payload for the sample event, then
 * acts as the host. It skips queued service starts until the one with the RECEIVE action, runs
 * that through CloudMessagingService, and waits for the linked nav fragment on the activity opened
 * at start.
 */
package com.prirero.android;

import android.content.Intent;

import com.prirero.android.services.CloudMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push message delivered to the GCM receiver reaches CloudMessagingService.onMessage, which
 * runs the links of its "events".
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesPushTest extends ServicesEventBase {

    @Test
    public void aPushMessageRunsItsLink() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // GCM addresses its broadcast with the receiving app's package name as category, so the
        // app's receiver takes it.
        push.addCategory(mApp.getPackageName());
        push.putExtra("events", "[\"prirero://opennav?{\\\"_id\\\":\\\"nav_venue\\\"}\"]");
        push.putExtra("payload", "{\"eid\":\"" + EID + "\",\"flushrepl\":\"true\"}");
        mApp.sendOrderedBroadcast(push, null);
        AppDriver.runFor(200);

        // The GCM receiver starts the app's GCM intent service with the message (after the
        // answer to the start's registration); the host runs it.
        Intent started = shadowOf(mApp).getNextStartedService();
        // Earlier starts, such as the one carrying the registration answer, are discarded; running
        // out of starts leaves null and fails the assertion below.
        while (started != null && !"com.google.android.c2dm.intent.RECEIVE".equals(started.getAction())) {
            started = shadowOf(mApp).getNextStartedService();
        }
        assertNotNull("the GCM intent service was not started", started);
        assertEquals(CloudMessagingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(CloudMessagingService.class, started).create().handleIntent();

        assertNotNull(AppDriver.waitForFragment(mActivity, "nav_venue", 15000));
    }
}
