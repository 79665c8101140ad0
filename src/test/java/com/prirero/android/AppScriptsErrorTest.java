/*
 * Loads a throwing script as a data source and checks two outcomes. The consumer's error callback
 * runs and no rows are delivered. The event built by the app-scripts reporter carries the script
 * path as its JS source name tag. The builder helper is added to the reporter's Raven client
 * before the load, so it sees every event built during the load.
 */
package com.prirero.android;

import com.getsentry.raven.event.EventBuilder;
import com.getsentry.raven.event.helper.EventBuilderHelper;
import com.prirero.android.reporting.utils.SentryDataSchema;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A script that throws reaches its data source's error callback and the app-scripts reporter.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScriptsErrorTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void throwingScriptReachesTheErrorCallbackAndTheReporter() throws Exception {
        AppDriver.activateSampleEvent();
        final List<String> reported = new ArrayList<>();
        // Each built event's JS source name tag is recorded. The list is locked both here and at
        // the assertion, so a helper running on another thread and the test see the same contents.
        AppScriptsTest.reporterRaven().addBuilderHelper(new EventBuilderHelper() {
            @Override
            public void helpBuildingEvent(EventBuilder eventBuilder) {
                synchronized (reported) {
                    reported.add(eventBuilder.getEvent().getTags().get(SentryDataSchema.Tag.AppScripts.JS_SOURCE_NAME));
                }
            }
        });

        AppScriptsTest.Rows rows = AppScriptsTest.loadScript("demo/broken", null);

        assertTrue("the error callback was not called", rows.error);
        // On error the rows stay null, because only onSourceLoaded sets them.
        assertNull(rows.items);
        synchronized (reported) {
            assertTrue("reported: " + reported, reported.contains("demo/broken"));
        }
    }
}
