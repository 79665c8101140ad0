package com.prirero.android;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A prirero://runscript link runs its script from the app scripts document with the link's params.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScriptsRunscriptTest {

    private StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = StandIn.start();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void runscriptLinkRunsTheScriptWithItsParams() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();

        activity.runEvent("prirero://runscript?{\"path\":\"demo/remember\",\"params\":{\"note\":\"from a link\"}}");

        Map<?, ?> note = AppScriptsTest.waitForDoc("appscripts_note");
        assertNotNull("the script run by the link did not write its document", note);
        assertEquals("from a link", note.get("note"));
    }
}
