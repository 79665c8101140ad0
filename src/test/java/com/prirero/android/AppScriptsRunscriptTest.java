/*
 * Sends a runscript link through the activity and checks the script's side effect: the document it
 * writes to the device database must carry the note passed in the link's params.
 */
package com.prirero.android;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A prirero://runscript link runs its script from the app scripts document with the link's params.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScriptsRunscriptTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void runscriptLinkRunsTheScriptWithItsParams() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();

        // The link's query is a JSON object that names the script path in the app scripts document
        // and the params to pass to it.
        activity.runEvent("prirero://runscript?{\"path\":\"demo/remember\",\"params\":{\"note\":\"from a link\"}}");

        // waitForDoc returns null after 10 s, so a script that never ran fails the next assertion
        // with its message.
        Map<?, ?> note = AppScriptsTest.waitForDoc("appscripts_note");
        assertNotNull("the script run by the link did not write its document", note);
        assertEquals("from a link", note.get("note"));
    }
}
