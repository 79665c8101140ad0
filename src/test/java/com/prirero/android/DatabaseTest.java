/*
 * Exercises the device database layer directly: me document saves with revision checks, nav
 * document mapping and deletion, view collation and conflict winners, HTTP-style requests through
 * getRequestLocal, opening and removing databases, and unzipping snapshots. Most tests open a
 * fresh database under a random dbtest- name, so state does not carry over between them, while the
 * me document lives in dbdev-prirero. inBackground runs work on a separate thread and rethrows its
 * exception in the test thread, because the first load of the me document is refused on the main
 * thread.
 */
package com.prirero.android;

import com.couchbase.lite.router.URLConnection;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.NavDocument;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.utils.DbSnapshotUtils;
import com.prirero.android.utils.ObjectMapperFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The local database layer as the app uses it: Couchbase Lite on the JVM storage engine, reached
 * through PrireRoServer and PrireRoDatabase, and the documents mapped onto the app's models.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void meDocumentIsSavedAndReadBack() throws Exception {
        // Stores an email account on a worker thread; the returned copy must carry the same
        // revision as the one read back below.
        final MeDocument me = inBackground(new Body<MeDocument>() {
            @Override
            public MeDocument run() throws Exception {
                MeDocument me = MeDocument.getMeDocument();
                me.storeEmailAccount("ada@example.com", "token-1");
                return me;
            }
        });
        // Reads the document back by its fixed ID to compare with the in-memory copy.
        MeDocument stored = deviceServer().openDatabase("dbdev-prirero").get(MeDocument.class, MeDocument.DOCUMENT_ID);
        assertEquals(me.getRevision(), stored.getRevision());
        assertEquals("token-1", stored.getAccounts().get("ada@example.com").token);
        assertEquals(MeDocument.AccountType.Type.Email, stored.getAccounts().get("ada@example.com").getType());

        // A copy whose revision is no longer the current one is refused, not written over.
        inBackground(new Body<Void>() {
            @Override
            public Void run() throws Exception {
                // Saving me again with token-2 moves its revision past the one stored still holds.
                me.storeEmailAccount("ada@example.com", "token-2");
                return null;
            }
        });
        assertNotEquals(stored.getRevision(), me.getRevision());
        try {
            // The stale copy must be refused with LocalDbException and UI error code 1226, and the
            // database must keep token-2.
            stored.saveMeDocument();
            fail("a stale me document was saved");
        } catch (LocalDbTask.LocalDbException e) {
            assertEquals(1226, e.getUiErrorCode());
        }
        assertEquals("token-2", deviceServer().openDatabase("dbdev-prirero").get(MeDocument.class, MeDocument.DOCUMENT_ID)
                .getAccounts().get("ada@example.com").token);
    }

    @Test
    public void navDocumentIsStoredAndReadAsNavDocument() throws Exception {
        // The true argument creates the database when missing; without it, opening a missing
        // database throws, as a later test shows.
        PrireRoDatabase db = deviceServer().openDatabase(newDatabaseName(), true);
        Map<String, Object> nav = json("{\"_id\": \"nav_people\", \"fp_type\": \"nav\", \"navtype\": \"list_nav\","
                + " \"title\": \"People\", \"ds\": {\"type\": \"couch\", \"source\": {\"design_doc\": \"sample\", \"view\": \"people\"}}}");
        // create returns the saved document with its new _rev, generation 1 on a first write.
        Map<String, Object> created = db.create(nav);
        assertTrue(((String) created.get("_rev")).startsWith("1-"));

        NavDocument read = db.get(NavDocument.class, "nav_people");
        assertEquals("nav_people", read.getId());
        assertEquals(created.get("_rev"), read.getRevision());
        // navtype list_nav maps to NavFragmentType.ListNav, and the ds object to a couch data
        // source whose view is people.
        assertEquals(NavFragment.NavFragmentType.ListNav, read.getNavType());
        assertEquals("People", read.getTitle());
        assertTrue(read.isCouchDataSource());
        assertEquals("people", read.getDataSource().getView());

        // Deleted, it is gone: reading it is the failure callers take for "not there".
        db.delete(read);
        // After delete, get throws DatabaseOperationException instead of returning null.
        try {
            db.get(NavDocument.class, "nav_people");
            fail("a deleted document was read");
        } catch (DatabaseOperationException expected) {
            // not found
        }
    }

    @Test
    public void javaScriptViewSortsInCouchbaseLiteCollation() throws Exception {
        PrireRoDatabase db = deviceServer().openDatabase(newDatabaseName(), true);
        // The map function emits each document's k, so the view rows come back ordered by key.
        db.create(json("{\"_id\": \"_design/order\", \"language\": \"javascript\", \"views\": {\"keys\": {\"map\":"
                + " \"function(doc) { if (doc.k !== undefined) { emit(doc.k, null); } }\"}}}"));
        // Keys are inserted out of order so the result shows the collation: null, false, true,
        // numbers by value, strings with lowercase before uppercase of the same letter, then
        // shorter arrays before longer, then objects.
        List<Object> keys = Arrays.<Object>asList(Collections.singletonMap("a", 1), Arrays.asList(1, "b"), Arrays.asList(1),
                "B", "b", "a", "A", 10, 2, -1.5, true, false, null);
        for (int i = 0; i < keys.size(); i++) {
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("_id", "d" + i);
            doc.put("k", keys.get(i));
            db.create(doc);
        }

        // getObject sends a GET to the view path and parses the JSON through TypeRef into a map
        // whose rows list holds each key.
        Map<String, Object> result = db.getObject(db.getUrlBuilder().pathSegment("_design").pathSegment("order")
                .pathSegment("_view").pathSegment("keys"), "GET", null, null, new TypeRef());
        List<Object> sorted = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) result.get("rows")) {
            sorted.add(row.get("key"));
        }
        assertEquals(Arrays.<Object>asList(null, false, true, -1.5, 2, 10, "a", "A", "b", "B",
                Arrays.asList(1), Arrays.asList(1, "b"), Collections.singletonMap("a", 1)), sorted);

        // Conflicting revisions: the winner is the higher generation (10 over 9), not the larger text.
        UrlBuilder bulk = db.getUrlBuilder().pathSegment("_bulk_docs");
        // new_edits false stores the given revisions as they are, making two conflicting leaves of
        // c; _revisions gives 10-0000 the parent 9-eeee, and close releases the unread response.
        db.getStream(bulk, "POST", body("{\"new_edits\": false, \"docs\": ["
                + "{\"_id\": \"c\", \"_rev\": \"9-ffff\", \"v\": 9},"
                + "{\"_id\": \"c\", \"_rev\": \"10-0000\", \"_revisions\": {\"start\": 10, \"ids\": [\"0000\", \"eeee\"]}, \"v\": 10}]}"),
                Collections.singletonMap("Content-Type", "application/json")).close();
        assertEquals("10-0000", db.get(Map.class, "c").get("_rev"));
    }

    @Test
    public void getRequestLocalAnswersGetAndPut() throws Exception {
        String name = newDatabaseName();
        PrireRoDatabase db = deviceServer().openDatabase(name, true);
        // The host of the URL doesn't matter: the request goes to the local manager.
        UrlBuilder doc = UrlBuilder.forHost("http", "127.0.0.1", 5984).pathSegment(name).pathSegment("greeting");

        // A PUT with a JSON body creates the document, answering 201 with ok, the id and the new
        // rev.
        URLConnection put = db.getRequestLocal(doc, "PUT", body("{\"text\": \"hello\"}"),
                Collections.singletonMap("content-type", "application/json"));
        assertEquals(201, put.getResponseCode());
        Map<String, Object> saved = (Map<String, Object>) db.getResponseObject(put);
        assertEquals(Boolean.TRUE, saved.get("ok"));
        assertEquals("greeting", saved.get("id"));

        // The GET returns the stored body with the _rev the PUT reported.
        URLConnection get = db.getRequestLocal(doc, "GET", null, null);
        assertEquals(200, get.getResponseCode());
        Map<String, Object> read = (Map<String, Object>) db.getResponseObject(get);
        assertEquals("hello", read.get("text"));
        assertEquals(saved.get("rev"), read.get("_rev"));

        // A second PUT without the current revision is a conflict.
        URLConnection again = db.getRequestLocal(doc, "PUT", body("{\"text\": \"again\"}"),
                Collections.singletonMap("Content-Type", "application/json"));
        assertEquals(409, again.getResponseCode());

        // A document that was never written answers 404.
        assertEquals(404, db.getRequestLocal(UrlBuilder.forHost("http", "127.0.0.1", 5984).pathSegment(name)
                .pathSegment("nothing"), "GET", null, null).getResponseCode());
    }

    @Test
    public void missingDatabaseIsReportedAsCallersExpect() throws Exception {
        String name = newDatabaseName();
        // Without the create flag, opening a missing database throws DatabaseAccessException, and
        // the failed open must not create it, so the second open throws too.
        try {
            deviceServer().openDatabase(name);
            fail("a missing database was opened");
        } catch (DatabaseAccessException expected) {
            // reported
        }
        try {
            deviceServer().openDatabase(name);
            fail("the failed open created the database");
        } catch (DatabaseAccessException expected) {
            // still missing
        }
        // Removing a database that isn't there is a no-op for the snapshot loader.
        DbSnapshotUtils.removeOldDb(name);

        // Created and written once, then removed, after which the plain open fails again.
        PrireRoDatabase db = deviceServer().openDatabase(name, true);
        db.create(json("{\"_id\": \"x\"}"));
        DbSnapshotUtils.removeOldDb(name);
        try {
            deviceServer().openDatabase(name);
            fail("a removed database was opened");
        } catch (DatabaseAccessException expected) {
            // gone
        }
    }

    @Test
    public void snapshotZipWithoutFolderEntriesUnpacks() throws Exception {
        // Zip tools often store "somedb.cblite2/db.sqlite" without a separate "somedb.cblite2/" entry.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Builds a zip in memory with a single file inside a folder and no entry for the folder
        // itself.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("somedb.cblite2/db.sqlite"));
            out.write("snapshot".getBytes("UTF-8"));
            out.closeEntry();
        }
        File dbsDir = Files.createTempDirectory("dbs").toFile();
        // The listener returns true to keep copying; unzip must create the missing somedb.cblite2
        // directory before writing the file.
        DbSnapshotUtils.unzip(new ByteArrayInputStream(zip.toByteArray()), dbsDir, new IoUtils.CopyListener() {
            @Override
            public boolean onBytesCopied(int current, int total) {
                return true;
            }
        });
        assertEquals("snapshot", new String(Files.readAllBytes(new File(dbsDir, "somedb.cblite2/db.sqlite").toPath()), "UTF-8"));
    }

    // ------------------------------------------------------------------------------------------

    private static PrireRoServer deviceServer() {
        // The application's device server, from which every database in these tests is opened.
        return PrireRoApplication.getInstance().getDeviceServer();
    }

    private static String newDatabaseName() {
        // A random eight-character suffix keeps each test's database apart from the others and
        // from earlier runs.
        return "dbtest-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Parses JSON text with the app's mapper into a map, the form create takes.
     */
    private static Map<String, Object> json(String text) throws Exception {
        return ObjectMapperFactory.getObjectMapper().readValue(text, Map.class);
    }

    /**
     * Request bodies are sent as UTF-8 bytes.
     */
    private static ByteArrayInputStream body(String text) throws Exception {
        return new ByteArrayInputStream(text.getBytes("UTF-8"));
    }

    /**
     * Subclassing TypeReference keeps the Map<String, Object> type at runtime for getObject to
     * parse into.
     */
    static class TypeRef extends com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>> {
    }

    /**
     * Work for inBackground; it may throw, and the exception is rethrown in the calling thread.
     */
    interface Body<T> {
        T run() throws Exception;
    }

    /** The first load of the me document is barred from the main thread, as on a device. */
    @SuppressWarnings("unchecked")
    static <T> T inBackground(final Body<T> body) throws Exception {
        // One-element arrays carry the result and any exception out of the worker, which cannot
        // assign the enclosing method's locals.
        final Object[] result = new Object[1];
        final Exception[] error = new Exception[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = body.run();
                } catch (Exception e) {
                    error[0] = e;
                }
            }
        });
        thread.start();
        // Waits at most 30 seconds; if the thread is still running then, the result is still null
        // and no error is raised.
        thread.join(30000);
        // Exceptions from body are rethrown here so the test sees them; an Error is not caught and
        // ends only the worker.
        if (error[0] != null) {
            throw error[0];
        }
        return (T) result[0];
    }
}
