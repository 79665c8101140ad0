/*
 * Checks end to end, with the StandIn rule, that activating the sample event shows the home and
 * spotman fragments and records that event as the Me document's last event.
 */
package com.prirero.android;

import android.app.Fragment;

import com.prirero.android.models.MeDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void typingTheSampleCodeLoadsTheEventHome() throws Exception {
        // Fails with an AssertionError if the terms dialog or the home screen never shows.
        PrireRoActivity activity = AppDriver.activateSampleEvent();

        Fragment home = activity.getFragmentManager().findFragmentByTag("home");
        assertNotNull(home);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("spotman"));
        assertEquals("demo2026", MeDocument.getMeDocument().getLastEvent().getEventId());
    }
}
