/*
 * Checks, under Robolectric, the shared helpers: CouchTyper's loose conversion of JSON values,
 * RenderValues rendered through MustacheHelper, NetworkHelper's local-address check, the callback
 * order of AsyncTask and SimpleTask, AppReloadReceiver filtering of local broadcasts and
 * PrireRoLog's console-log preference. The task, broadcast and log tests only see their callbacks
 * once the main looper is advanced. They do this through AppDriver.runFor, polling with awaitSize
 * or a deadline loop until the expected calls are recorded or time runs out. RenderValues keeps
 * global mappings and the activated person in static state, so clearMappings runs after every test
 * to stop values set here leaking into the next one.
 */
package com.prirero.android;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.AppReloadIntent;
import com.prirero.android.appreload.receivers.AppReloadReceiver;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.prirero.android.metadata.PreferenceKeys;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.RenderValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules of the shared helpers the screens rest on: loose JSON typing, the render context,
 * the local-address rule, the background tasks' callbacks and the app reload broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * Runs after each test because the global mappings and activated person are static and would
     * otherwise appear in every RenderValues a later test builds.
     */
    @After
    public void clearMappings() {
        RenderValues.clearGlobalMappings();
    }

    @Test
    public void couchTyperConvertsLooseJsonValues() {
        // Text is trimmed before parsing, so " 42 " gives 42, and a double loses its fraction
        // instead of being rounded, so 3.9 gives 3.
        assertEquals(Integer.valueOf(42), CouchTyper.toInt(" 42 "));
        assertEquals(Integer.valueOf(3), CouchTyper.toInt(3.9));
        assertEquals(Long.valueOf(1780300000L), CouchTyper.toLong("1780300000"));
        assertEquals(2.5f, CouchTyper.toFloat("2.5"), 0f);
        // Booleans convert to numbers, true giving 1.
        assertEquals(Integer.valueOf(1), CouchTyper.toInt(true));
        // Unparsable text gives null from the one-argument form, while the two-argument forms
        // return their default instead, for null input as well.
        assertNull(CouchTyper.toInt("soon"));
        assertEquals(7, CouchTyper.toInt("soon", 7));
        assertEquals(7L, CouchTyper.toLong(null, 7L));

        // Text is compared with "true" ignoring case, so "TRUE" is true but "yes" is false rather
        // than null; numbers are true when non-zero, and a list gives null.
        assertEquals(Boolean.TRUE, CouchTyper.toBoolean("TRUE"));
        assertEquals(Boolean.FALSE, CouchTyper.toBoolean("yes"));
        assertEquals(Boolean.TRUE, CouchTyper.toBoolean(2));
        assertEquals(Boolean.FALSE, CouchTyper.toBoolean(0));
        assertNull(CouchTyper.toBoolean(Collections.emptyList()));
        // The default is used when the input is null.
        assertTrue(CouchTyper.toBoolean(null, true));

        // Null gives "" (CouchSourceLoader reads an absent remote "db" as empty).
        assertEquals("", CouchTyper.toString(null));
        // Non-string values become their text, 12 giving "12", and the two-argument form returns
        // its default for null instead of "".
        assertEquals("12", CouchTyper.toString(12));
        assertEquals("none", CouchTyper.toString(null, "none"));

        // toList wraps a single value in a one-element list and turns arrays and other collections
        // into lists in iteration order; null stays null, while toListWithoutNulls drops null
        // elements and maps null input to an empty list.
        assertEquals(Collections.singletonList("a"), CouchTyper.toList("a"));
        assertEquals(Arrays.asList("a", "b"), CouchTyper.toList(new String[]{"a", "b"}));
        assertEquals(Arrays.asList("a", "b"), CouchTyper.toList(new LinkedHashSet<>(Arrays.asList("a", "b"))));
        assertNull(CouchTyper.toList(null));
        assertEquals(Arrays.asList("a", "b"), CouchTyper.toListWithoutNulls(Arrays.asList("a", null, "b")));
        assertTrue(CouchTyper.toListWithoutNulls(null).isEmpty());

        // toSingleElement takes the first element of a list, gives null for an empty list and
        // passes a non-list value through unchanged.
        assertEquals("first", CouchTyper.toSingleElement(Arrays.asList("first", "second")));
        assertNull(CouchTyper.toSingleElement(new ArrayList<>()));
        assertEquals("alone", CouchTyper.toSingleElement("alone"));
    }

    @Test
    public void couchTyperToMapFailsAsAsked() {
        Map<String, Object> map = new HashMap<>();
        map.put("k", "v");
        assertEquals(map, CouchTyper.toMap(map));
        // With SKIP a non-map becomes an empty map, toNullableMap makes it null instead, and a
        // real map passes through equal in both.
        assertTrue(CouchTyper.toMap("text", CouchTyper.FAIL.SKIP).isEmpty());
        assertNull(CouchTyper.toNullableMap("text"));
        assertEquals(map, CouchTyper.toNullableMap(map));
        // Called without a mode, toMap throws ClassCastException for a list.
        try {
            CouchTyper.toMap(Arrays.asList(1, 2));
            fail("a list is not a map");
        } catch (ClassCastException expected) {
            // THROW is the default mode
        }
        // THROW rejects null as well, instead of returning null or an empty map.
        try {
            CouchTyper.toMap(null, CouchTyper.FAIL.THROW);
            fail("null is not a map");
        } catch (ClassCastException expected) {
            // null fails too
        }
    }

    @Test
    public void renderValuesJoinGlobalAndLocalMappings() {
        // Global mappings are visible to every RenderValues; the activated person appears to
        // templates under both activatedperson and actpax, with its extension mappings under
        // actpax._ext.
        RenderValues.addGlobalMapping("ip_address", "10.0.0.7");
        RenderValues.addGlobalMapping("eid", "global-eid");
        Map<String, Object> person = new HashMap<>();
        person.put("fname", "Ada");
        RenderValues.setActivatedPerson(person);
        RenderValues.addActivatedPersonExtensionMapping("badge", "B-12");

        Map<String, Object> row = new HashMap<>();
        row.put("eid", "row-eid");
        // The row passed to the constructor overrides the global mapping of the same key, so
        // {{eid}} renders row-eid here.
        RenderValues values = new RenderValues(row);

        // Trace: ip_address comes from the global mapping, eid from the row, both person paths
        // give Ada and _ext.badge gives B-12, joined by the template's spaces.
        assertEquals("10.0.0.7 row-eid Ada Ada B-12", MustacheHelper.execute(
                "{{ip_address}} {{eid}} {{activatedperson.fname}} {{actpax.fname}} {{actpax._ext.badge}}", values));
        // Values given to one context stay out of the global ones.
        assertEquals("global-eid", MustacheHelper.execute("{{eid}}", new RenderValues()));
        // The todevicets lambda writes text that is not a time unchanged.
        assertEquals("tbd", MustacheHelper.execute("{{#todevicets}}tbd{{/todevicets}}", values));

        // After clearing, the global mapping and the activated person are both gone, and missing
        // keys render as empty text.
        RenderValues.clearGlobalMappings();
        assertEquals("", MustacheHelper.execute("{{ip_address}}{{actpax.fname}}", new RenderValues()));
    }

    @Test
    public void onlyThisDevicesAddressesAreLocal() {
        assertTrue(NetworkHelper.isLocalIpAddress("127.0.0.1"));
        assertTrue(NetworkHelper.isLocalIpAddress("localhost"));
        assertTrue(NetworkHelper.isLocalIpAddress("::1"));
        assertTrue(NetworkHelper.isLocalIpAddress("0.0.0.0"));
        assertTrue(NetworkHelper.isLocalIpAddress(android.net.Uri.parse("http://127.0.0.1:5984/db")));
        // Another loopback address is another server (the stand-in node listens there).
        assertFalse(NetworkHelper.isLocalIpAddress("127.0.0.2"));
        // The Uri overload follows the same rule for the other loopback address.
        assertFalse(NetworkHelper.isLocalIpAddress(android.net.Uri.parse("http://127.0.0.2:5984/db")));
        // Empty and null input are not local; the cast picks the String overload for the null
        // call.
        assertFalse(NetworkHelper.isLocalIpAddress(""));
        assertFalse(NetworkHelper.isLocalIpAddress((String) null));
    }

    @Test
    public void taskCallbacksRunInOrderOnTheMainThread() {
        // Synchronized because doInBackground adds from a worker thread while the other callbacks
        // add on the main thread.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // Expected path: onPreExecute on the main thread, doInBackground on a worker,
        // publishProgress delivered to onProgressUpdate back on the main thread, then the result
        // "done!" reaching onSuccess on the main thread last.
        new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                calls.add("pre:" + isMain());
            }

            @Override
            protected String doInBackground(String... params) {
                calls.add("background:" + isMain());
                publishProgress(50);
                return params[0] + "!";
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                calls.add("progress " + values[0] + ":" + isMain());
            }

            @Override
            protected void onSuccess(String result) {
                calls.add("success " + result + ":" + isMain());
            }
        }.execute("done");
        // Callbacks posted to the main looper run only as AppDriver.runFor advances it, so the
        // test polls until all four calls are in or five seconds pass.
        awaitSize(calls, 4);
        assertEquals(Arrays.asList("pre:true", "background:false", "progress 50:true", "success done!:true"), calls);
    }

    @Test
    public void aThrowingTaskReachesOnErrorOnly() {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // An exception thrown from doInBackground must end in onError on the main thread and never
        // in onSuccess.
        new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                throw new IllegalStateException("no database");
            }

            @Override
            protected void onSuccess() {
                calls.add("success");
            }

            @Override
            protected void onError(Throwable throwable) {
                calls.add("error " + throwable.getMessage() + ":" + isMain());
            }
        }.execute();
        awaitSize(calls, 1);
        // Running the looper a further 200 ms after the error gives any late onSuccess time to
        // appear, so the single entry shows onError was the only callback.
        AppDriver.runFor(200);
        assertEquals(Collections.singletonList("error no database:true"), calls);

        // A task cancelled before it runs delivers nothing.
        SimpleTask cancelled = new SimpleTask() {
            @Override
            protected void doInBackground() {
                calls.add("ran");
            }

            @Override
            protected void onSuccess() {
                calls.add("cancelled success");
            }
        };
        // cancel(false) returns true for a task that has not started; executing it afterwards must
        // run neither doInBackground nor onSuccess, so the list stays at its one error entry.
        assertTrue(cancelled.cancel(false));
        cancelled.executeSerial();
        AppDriver.runFor(300);
        assertEquals(1, calls.size());
    }

    @Test
    public void reloadBroadcastReachesReceiversOfItsName() {
        final List<String> received = new ArrayList<>();
        // In this test the news intent, which carries changed_doc, ends in onDocumentChanged with
        // that map, and the bare 1min_timer intent ends in onNotify.
        AppReloadReceiver receiver = new AppReloadReceiver() {
            @Override
            protected void onNotify() {
                received.add("notify");
            }

            @Override
            protected void onDocumentChanged(HashMap<String, Object> changedDocProps) {
                received.add("changed " + changedDocProps.get("title"));
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // The filter is built from the names this receiver takes, so it matches news and
        // 1min_timer but not session.
        broadcasts.registerReceiver(receiver, new AppReloadFilter(Arrays.asList("news", "1min_timer")));

        HashMap<String, Object> doc = new HashMap<>();
        doc.put("title", "Doors open");
        Intent changed = new AppReloadIntent("news");
        changed.putExtra("changed_doc", doc);
        changed.putExtra("changed_doc_id", "news_welcome");
        broadcasts.sendBroadcast(changed);
        broadcasts.sendBroadcast(new AppReloadIntent("1min_timer"));
        // Other names are not for it.
        broadcasts.sendBroadcast(new AppReloadIntent("session"));
        // Deliveries run on the main looper, so it is advanced before the list is checked; the
        // calls arrive in the order the intents were sent.
        AppDriver.runFor(100);

        assertEquals(Arrays.asList("changed Doors open", "notify"), received);
        // Unregistered so the receiver does not stay in the application-wide manager after the
        // test.
        broadcasts.unregisterReceiver(receiver);
    }

    @Test
    public void consoleLogsFollowTheirPreference() {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean(PreferenceKeys.CONSOLE_LOGS, false).commit();
        // Loading the preference takes effect through the looper, so it is run for 300 ms before
        // logging the message that must stay hidden.
        PrireRoLog.loadLogsPrefs();
        AppDriver.runFor(300);
        PrireRoLog.i("CoreRulesTest", "hidden");

        prefs.edit().putBoolean(PreferenceKeys.CONSOLE_LOGS, true).commit();
        PrireRoLog.loadLogsPrefs();
        long end = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for the flag to turn on before logging, because switching it is
        // not immediate.
        while (!PrireRoLog.isShowConsoleLogs() && System.currentTimeMillis() < end) {
            AppDriver.runFor(50);
        }
        PrireRoLog.i("CoreRulesTest", "shown");

        List<String> messages = new ArrayList<>();
        // ShadowLog holds what reached android.util.Log for the tag, so only "shown" should be
        // there.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CoreRulesTest")) {
            messages.add(item.msg);
        }
        assertEquals(Collections.singletonList("shown"), messages);
    }

    /**
     * True when called on the main thread; the callbacks record it to prove where they ran.
     */
    private static boolean isMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Advances the main looper in 50 ms steps until the list reaches size or five seconds pass; it
     * does not fail on timeout, leaving that to the caller's assertion.
     */
    private static void awaitSize(List<String> calls, int size) {
        long end = System.currentTimeMillis() + 5000;
        while (calls.size() < size && System.currentTimeMillis() < end) {
            AppDriver.runFor(50);
        }
    }
}
