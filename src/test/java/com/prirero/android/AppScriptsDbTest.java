/*
 * Drives the event's device database from scripts in three ways. A data-source script is run twice
 * against one document so that it updates a counter. An inline script waits for its own insert
 * through a change listener. Two more inline scripts query a view and a list function. The inline
 * scripts report through their callback, whose value runScript returns.
 */
package com.prirero.android;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A script reads and writes the event's device database through context.event.db, queries its
 * views and list functions and hears its changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScriptsDbTest {

    /**
     * The listener reacts only to the document this script inserts, then removes itself before
     * calling back. Changes to other documents while it waits are ignored, and the callback runs
     * only once.
     */
    private static final String WATCH = "function (context, params, callback) {"
            + "  var db = context.event.db;"
            + "  var id = db.addEventListener('change', function (doc) {"
            + "    if (doc._id === 'appscripts_watched') { db.removeEventListener(id); callback(null, doc.seen); }"
            + "  });"
            + "  var n = 'watched';"
            + "  db.insert({_id: 'appscripts_' + n, seen: 'y' + 'es'});"
            + "}";

    /**
     * With limit 2 the row count is capped, so the expected 2 needs at least two rows in the view.
     */
    private static final String VIEW = "function (context, params, callback) {"
            + "  context.event.db.view('sample', 'sessions', {limit: 2, descending: true}, function (error, result) {"
            + "    callback(error, result && result.rows.length);"
            + "  });"
            + "}";

    /**
     * The callback value is result.total, a space, then the titles joined with commas. With limit
     * 1 only one title is joined, so the expected text is the total followed by a single title.
     */
    private static final String LIST = "function (context, params, callback) {"
            + "  context.event.db.list('sample', 'sessions', 'titles', {limit: 1}, function (error, result) {"
            + "    callback(error, result && result.total + ' ' + result.titles.join());"
            + "  });"
            + "}";

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void scriptReadsAndUpdatesADocumentThroughTheEventDb() throws Exception {
        AppDriver.activateSampleEvent();

        // Both loads use the same document id, so the second run sees the first run's write. That
        // run reports visits 2.
        Map<String, Object> params = Collections.<String, Object>singletonMap("id", "appscripts_visits");
        AppScriptsTest.Rows first = AppScriptsTest.loadScript("demo/visit", params);
        AppScriptsTest.Rows second = AppScriptsTest.loadScript("demo/visit", params);

        assertFalse(first.error);
        assertFalse(second.error);
        assertEquals(2, ((Number) second.items.get(0).get("visits")).intValue());
        Map<?, ?> stored = AppScriptsTest.waitForDoc("appscripts_visits");
        assertEquals(2, ((Number) stored.get("visits")).intValue());
        // The stored document must match what the second run returned, down to its _rev, so the
        // returned row is the revision that was saved.
        assertEquals(second.items.get(0).get("_rev"), stored.get("_rev"));

        Object seen = AppScriptsTest.runScript(WATCH, null);
        assertEquals("a change listener saw: " + seen, "yes", seen);
        Object viewRows = AppScriptsTest.runScript(VIEW, null);
        assertEquals("view rows: " + viewRows, 2, ((Number) viewRows).intValue());
        assertEquals("4 Opening keynote", AppScriptsTest.runScript(LIST, null));
    }
}
