/*
 * Checks that, once ServicesEventBase has activated the sample event, the active event's device
 * database gets a document carrying device_id and battery. That document is first matched by the
 * event's eid and the activated person, then by the push token. The test plays the host itself: it
 * drains the services the app started, runs each CloudMessagingService intent by hand, reads the
 * token from GCMRegistrar and polls again with waitForDeviceStatus.
 */
package com.prirero.android;

import android.content.Intent;

import com.couchbase.lite.QueryEnumerator;
import com.google.android.gcm.GCMRegistrar;
import com.prirero.android.services.CloudMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Loading the event writes a device status document into the event database; the push
 * registration made at start writes one with its token.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesDeviceStatusTest extends ServicesEventBase {

    @Test
    public void loadingTheEventWritesTheDeviceStatusDocument() throws Exception {
        Map<String, Object> status = waitForDeviceStatus("eid", EID);
        assertNotNull("no device status document", status);
        assertEquals("p_demo", status.get("activated_pid"));
        assertEquals("Android", status.get("platform"));
        assertEquals(mApp.getPackageName(), status.get("app_bundle"));

        // The app registered for push messages at start; the host runs the GCM intent service
        // with the answer, and the device document then carries the token.
        for (Intent started = shadowOf(mApp).getNextStartedService(); started != null; started = shadowOf(mApp).getNextStartedService()) {
            // getNextStartedService takes each start off the queue, so other services are dropped
            // here; only CloudMessagingService intents are run, each on a freshly built service.
            if (CloudMessagingService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(CloudMessagingService.class, started).create().handleIntent();
            }
        }
        String token = GCMRegistrar.getRegistrationId(mApp);
        // The token must be non-empty before it becomes the value the poll below matches on.
        assertFalse(token.isEmpty());
        assertNotNull("no device status document with the token", waitForDeviceStatus("android_gcm_token", token));
    }

    /**
     * Polls every document of the device database for up to 10 seconds, letting the app run 200 ms
     * between passes. A document matches only if it has device_id and battery and its value under
     * key equals value; a copy of the first match is returned, or null once time runs out. The
     * query is built and run again on each pass, so documents written between passes are seen.
     */
    private static Map<String, Object> waitForDeviceStatus(String key, Object value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            QueryEnumerator rows = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase()
                    .getDatabase().createAllDocumentsQuery().run();
            while (rows.hasNext()) {
                Map<String, Object> doc = rows.next().getDocument().getProperties();
                if (doc != null && doc.containsKey("device_id") && doc.containsKey("battery") && value.equals(doc.get(key))) {
                    return new HashMap<>(doc);
                }
            }
            AppDriver.runFor(200);
        }
        return null;
    }
}
