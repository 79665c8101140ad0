/*
 * Loads one nav data source of each kind against the activated sample event, as its screens do: a
 * couch view, a couch show function, an enum, a javascript function, a url view, and one unknown
 * type. The StandIn rule provides the server whose port builds the url source's address. The load
 * helper turns a SourceLoader's asynchronous callbacks into a return value by running the looper
 * until onSourceLoaded or onError fires. A null result stands for an error.
 */
package com.prirero.android;

import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.models.ActivatedPersonExtensions;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.utils.ObjectMapperFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The data sources of the nav documents (models/ds), one of each kind, loaded on the activated
 * sample event as its screens load them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseDataSourcesTest {

    /**
     * The server of this rule answers the url source below, built from its port.
     */
    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void oneDataSourceOfEachKindLoads() throws Exception {
        // Activating the sample event first makes getActiveEvent return it, so its device database
        // holds the nav and design documents read below.
        AppDriver.activateSampleEvent();
        PrireRoDatabase eventDb = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();

        // couch: the speakers list's view in the event database
        NavDocument speakers = eventDb.get(NavDocument.class, "nav_speakers");
        // Every row of the speakers view must be a person, and the last name Speaker must be among
        // them; names serves as the failure message.
        List<Map<String, Object>> rows = load(speakers.getSourceLoader());
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            assertEquals("person", row.get("fp_type"));
            names.add(row.get("lname"));
        }
        assertTrue(names.toString(), names.contains("Speaker"));

        // couch with a show function: the rows it returns for one document
        rows = load(SourceLoader.forDataSource(dataSource("{\"type\": \"couch\", \"source\": {\"design_doc\": \"sample\","
                + " \"show\": \"person\", \"doc_id\": \"p_speaker\"}}"), "speaker"));
        // The show function's rows for p_speaker come back as maps, the first holding the person's
        // fields.
        assertEquals("Speaker", rows.get(0).get("lname"));

        // enum: the activated person extensions' source, as the sync reads it
        DataSource badge = eventDb.get(ActivatedPersonExtensions.class, "activatedperson_extensions").getDsValues().get("badge");
        // The enum source yields its values as rows directly, here one row with label Attendee.
        assertEquals(Collections.singletonList(Collections.singletonMap("label", "Attendee")),
                load(SourceLoader.forDataSource(badge, "badge")));

        // javascript: a function of the event's app scripts
        rows = load(SourceLoader.forDataSource(dataSource("{\"type\": \"javascript\", \"source\": {\"path\": \"demo/greet\"},"
                + " \"params\": {\"name\": \"Ada\"}}"), "greet"));
        // The params reach the script, so the name Ada comes back inside the title.
        assertEquals("Welcome, Ada!", rows.get(0).get("title"));

        // url: a remote view, its rows' values
        String url = "http://" + StandInServer.HOST + ":" + mStandIn.server().getPort() + "/dbnode-ev-demo2026/_design/sample/_view/sessions";
        // The url is built from the server's actual port, and the loader returns each row's value
        // rather than the row, so fp_type is read at top level.
        rows = load(SourceLoader.forDataSource(dataSource("{\"type\": \"url\", \"source\": {\"url\": \"" + url + "\"}}"), "sessions"));
        assertFalse(rows.isEmpty());
        assertEquals("session", rows.get(0).get("fp_type"));

        // an unknown type is refused, not loaded
        assertEquals(null, load(SourceLoader.forDataSource(dataSource("{\"type\": \"ftp\", \"source\": {}}"), "odd")));
    }

    /**
     * Parses JSON text into a DataSource with the app's object mapper, as stored documents are
     * read.
     */
    private static DataSource dataSource(String text) throws Exception {
        return ObjectMapperFactory.getObjectMapper().readValue(text, DataSource.class);
    }

    /**
     * Loads the source as a screen does; the rows, or null when the loader reported an error.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> load(SourceLoader loader) {
        // One-element arrays let the anonymous consumer write results that the method reads after
        // the loop.
        final Object[] outcome = new Object[1];
        final boolean[] done = new boolean[1];
        loader.loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
                outcome[0] = sourceItems;
                done[0] = true;
            }

            @Override
            protected void onError() {
                done[0] = true;
            }
        });
        // Runs the main looper in 100 ms steps for up to 20 seconds; the assertion then fails the
        // test if neither callback came.
        long end = System.currentTimeMillis() + 20000;
        while (!done[0] && System.currentTimeMillis() < end) {
            AppDriver.runFor(100);
        }
        assertTrue("the source did not load", done[0]);
        // Null when onError fired, since only onSourceLoaded sets the outcome.
        return (List<Map<String, Object>>) outcome[0];
    }
}
