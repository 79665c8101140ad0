/*
 * Opens the speakers nav and waits until "Sam Speaker" shows. StandInServer then saves a new lname
 * on p_speaker, and the test waits up to 30 seconds for "Sam Orator". It checks both the local
 * copy in the device database and that the old text has left the screen.
 */
package com.prirero.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Replication and the changes feed: a document changed on the node reaches the app's database,
 * and the reload broadcast it causes refreshes the open screen that lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesReplicationTest extends ServicesEventBase {

    @Test
    public void aDocumentChangedOnTheNodeReachesTheDatabaseAndItsScreen() throws Exception {
        mActivity.runEvent("prirero://opennav?{\"_id\":\"nav_speakers\"}");
        assertNotNull(AppDriver.waitForFragment(mActivity, "nav_speakers", 10000));
        awaitText("Sam Speaker", 10000);
        assertTrue(AppDriver.visibleTexts(mActivity).toString(), AppDriver.visibleTexts(mActivity).contains("Sam Speaker"));

        // Only lname is passed; since "Sam Orator" is expected afterwards, the first name must
        // survive this save.
        mStandIn.server().saveDocument(EID, "p_speaker", Collections.<String, Object>singletonMap("lname", "Orator"));

        awaitText("Sam Orator", 30000);
        Map<?, ?> local = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase().get(Map.class, "p_speaker");
        assertEquals("Orator", local.get("lname"));
        assertTrue(AppDriver.visibleTexts(mActivity).toString(), AppDriver.visibleTexts(mActivity).contains("Sam Orator"));
        assertFalse(AppDriver.visibleTexts(mActivity).contains("Sam Speaker"));
    }

    /**
     * Polls the visible texts every 200 ms until text appears or millis have passed; on timeout it
     * returns silently and leaves the assertions that follow to fail.
     */
    private void awaitText(String text, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!AppDriver.visibleTexts(mActivity).contains(text) && System.currentTimeMillis() < end) {
            AppDriver.runFor(200);
        }
    }
}
