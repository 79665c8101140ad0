package com.prirero.android;

import com.couchbase.lite.QueryEnumerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Loading the event writes a device status document into the event database.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesDeviceStatusTest extends ServicesEventBase {

    @Test
    public void loadingTheEventWritesTheDeviceStatusDocument() throws Exception {
        Map<String, Object> status = null;
        long end = System.currentTimeMillis() + 10000;
        while (status == null && System.currentTimeMillis() < end) {
            status = findDeviceStatus();
            AppDriver.runFor(200);
        }
        assertNotNull("no device status document", status);
        assertEquals(EID, status.get("eid"));
        assertEquals("p_demo", status.get("activated_pid"));
        assertEquals("Android", status.get("platform"));
        assertEquals(mApp.getPackageName(), status.get("app_bundle"));
    }

    private static Map<String, Object> findDeviceStatus() throws Exception {
        QueryEnumerator rows = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase()
                .getDatabase().createAllDocumentsQuery().run();
        while (rows.hasNext()) {
            Map<String, Object> doc = rows.next().getDocument().getProperties();
            if (doc != null && doc.containsKey("device_id") && doc.containsKey("battery")) {
                return new HashMap<>(doc);
            }
        }
        return null;
    }
}
