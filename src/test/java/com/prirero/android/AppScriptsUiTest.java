/*
 * Runs an inline script that calls dispatchURL with an object holding a method and params instead
 * of a link string. It then checks that the script finished and that the nav it named appears as a
 * fragment.
 */
package com.prirero.android;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A script drives the UI: context.event.ui.dispatchURL runs a prirero link given as an object.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScriptsUiTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void dispatchedLinkOpensTheNav() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();

        Object result = AppScriptsTest.runScript("function (context, params, callback) {"
                + "  context.event.ui.dispatchURL({method: 'opennav', params: {_id: 'nav_speakers'}});"
                + "  callback(null, 'dispatched');"
                + "}", null);

        // The callback runs right after dispatchURL, so the result can arrive before the fragment
        // shows. The fragment is awaited separately for up to 10 s, with the fragment stack as the
        // failure message.
        assertEquals("dispatched", result);
        assertNotNull(AppDriver.fragmentStack(activity).toString(),
                AppDriver.waitForFragment(activity, "nav_speakers", 10000));
    }
}
