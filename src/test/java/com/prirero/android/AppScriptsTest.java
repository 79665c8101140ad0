/*
 * Holds the test for the _on_load script and the helpers the other AppScripts tests share.
 * loadScript and runScript each start asynchronous work with a callback that fills a holder. They
 * then let the app run in 100 ms steps until the holder is set or 10 s pass. waitForDoc polls the
 * active event's device database the same way. All helpers assume an activated event, and
 * reporterRaven reaches the reporter's client through reflection.
 */
package com.prirero.android;

import com.getsentry.raven.Raven;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.OnScriptExecutedCallBack;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.reporting.reporter.SentryReporter;
import com.prirero.android.utils.ObjectMapperFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The sample event's app scripts (stubs/standin/sample/events/demo2026/docs/appscripts.json) run
 * through the app's own runtime once the event is loaded. Each AppScripts*Test class loads the
 * event once for its single test; the helpers below are shared by them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScriptsTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void onLoadScriptRunsWhenTheEventOpens() throws Exception {
        AppDriver.activateSampleEvent();

        Map<?, ?> loaded = waitForDoc("appscripts_loaded");
        assertNotNull("_on_load did not write its document", loaded);
        assertEquals("demo2026", loaded.get("eid"));
        assertEquals("mobileapp", loaded.get("env"));
        // Here loads is 1, because the script runs once when the event opens; the reload test
        // expects 2 after a new revision.
        assertEquals(1, ((Number) loaded.get("loads")).intValue());
    }

    /**
     * Rows or error a script data source hands to its consumer.
     */
    static class Rows {
        /**
         * This stays null until the consumer receives rows. If the wait times out, items is null
         * and error is false, which a caller can tell apart from a failure.
         */
        List<Map<String, Object>> items;
        boolean error;
    }

    /**
     * Loads a "javascript" data source running the script at the path, as a list screen does.
     */
    static Rows loadScript(String path, Map<String, Object> params) {
        // The map has the shape of a data source definition: type, source.path and params. Null
        // params are kept as a null entry, as the error test passes.
        Map<String, Object> json = new HashMap<>();
        json.put("type", "javascript");
        json.put("source", Collections.singletonMap("path", path));
        json.put("params", params);
        DataSource dataSource = ObjectMapperFactory.getObjectMapper().convertValue(json, DataSource.class);

        final Rows rows = new Rows();
        SourceLoader.forDataSource(dataSource, (String) null).loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
                rows.items = sourceItems;
            }

            @Override
            protected void onError() {
                rows.error = true;
            }
        });
        // The loop ends on rows, on an error or after 10 s, and the holder is returned as it
        // stands.
        long end = System.currentTimeMillis() + 10000;
        while (rows.items == null && !rows.error && System.currentTimeMillis() < end) {
            AppDriver.runFor(100);
        }
        return rows;
    }

    /**
     * Runs a script source on the app scripts runtime and returns what it passed to its callback
     * (an error's message, or the result).
     */
    static Object runScript(String source, Map<String, Object> params) {
        final Object[] outcome = new Object[1];
        new AsExecutor().runScript(source, params, "test", new OnScriptExecutedCallBack() {
            @Override
            protected void onSuccessResult(Object resultObj) {
                // A null result is stored as the string "null", because the poll loop below treats
                // an empty slot as "no answer yet". Storing null would make it wait the full 10 s
                // and then return null.
                outcome[0] = resultObj == null ? "null" : resultObj;
            }

            @Override
            protected void onErrorResult(Throwable error) {
                // The Throwable itself is returned here, not its message.
                outcome[0] = error;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (outcome[0] == null && System.currentTimeMillis() < end) {
            AppDriver.runFor(100);
        }
        // The return is null only when no callback arrived within 10 s.
        return outcome[0];
    }

    /**
     * The document from the event's device database, once it is there (null after 10 s).
     */
    static Map<?, ?> waitForDoc(String docId) {
        // The lookup throws while the document is missing. Any exception is taken as "not there
        // yet": the app runs for 100 ms and the lookup is tried again until the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try {
                return PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase().get(Map.class, docId);
            } catch (Exception e) {
                AppDriver.runFor(100);
            }
        }
        return null;
    }

    static Raven reporterRaven() throws Exception {
        // The private field is found by its name, "raven". Renaming that field in SentryReporter
        // makes this lookup throw NoSuchFieldException.
        Field raven = SentryReporter.class.getDeclaredField("raven");
        raven.setAccessible(true);
        return (Raven) raven.get(PrireRoApplication.getInstance().getAppScriptsReporter());
    }
}
