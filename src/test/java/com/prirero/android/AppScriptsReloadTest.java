/*
 * Saves a new revision of the event's app scripts document on the StandIn server and waits for the
 * app to react. The _on_load document must reach 2 loads, and the shared unload counter must read
 * 1. A data source that requires lib/greeting must then return the new module's text, which shows
 * the old module was dropped.
 */
package com.prirero.android;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * A new revision of the app scripts document from the node runs the old _on_unload scripts, drops
 * the loaded modules and runs the new _on_load scripts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScriptsReloadTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void changedScriptsDocumentUnloadsAndReloadsTheScripts() throws Exception {
        AppDriver.activateSampleEvent();
        // The test waits for the first load's document before saving, so the new revision lands
        // only after the initial _on_load has run. The later count of 2 is then one load for each
        // revision.
        AppScriptsTest.waitForDoc("appscripts_loaded");

        mStandIn.server().saveDocument("demo2026", "appscripts", Collections.<String, Object>singletonMap("lib",
                Collections.singletonMap("greeting", "exports.text = function (name) { return 'Hello again, ' + name + '!'; };")));

        // This poll allows 20 s, longer than waitForDoc's own 10 s, because the revision has to
        // come from the server and run the unload and reload scripts before the count changes.
        long end = System.currentTimeMillis() + 20000;
        Map<?, ?> loaded = AppScriptsTest.waitForDoc("appscripts_loaded");
        while (((Number) loaded.get("loads")).intValue() < 2 && System.currentTimeMillis() < end) {
            AppDriver.runFor(200);
            loaded = AppScriptsTest.waitForDoc("appscripts_loaded");
        }
        assertEquals(2, ((Number) loaded.get("loads")).intValue());
        Object unloads = AppScriptsTest.runScript("function (context, params, callback) { callback(null, context.event.shared.unloads); }", null);
        // The unload counter lives in context.event.shared, so it survives the reload that drops
        // the modules.
        assertEquals(1, ((Number) unloads).intValue());
        AppScriptsTest.Rows rows = AppScriptsTest.loadScript("demo/greet", Collections.<String, Object>singletonMap("name", "Ada"));
        assertEquals("Hello again, Ada!", rows.items.get(0).get("title"));
    }
}
