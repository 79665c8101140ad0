/*
 * Activates the sample event through AppDriver, then compares the app's device database with the
 * server in three ways. Every id in the server's docs-to-replicate answer must be present locally.
 * An attachment's bytes must match the sample file. The event logo blob, found through the _img
 * key after MeDocument.putEvent, must match the sample logo on disk.
 */
package com.prirero.android;

import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.squareup.okhttp.Request;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The sample event replicated from the stand-in server into the app's local database by the
 * app's own activation (the login screen's code, the terms, the sync).
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerReplicationTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    @SuppressWarnings("unchecked")
    public void replicationPullsTheSampleEventIntoTheLocalDatabase() throws Exception {
        AppDriver.activateSampleEvent();
        final PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        PrireRoDatabase local = event.getDeviceDatabase();
        // Confirms the activation opened the database under the name PrireRoApi derives for the
        // event.
        assertEquals(PrireRoApi.getEventLocalDatabaseName(event), local.getDatabaseName());

        // Every document the node expects this person to hold is in the local database.
        Map<String, Object> expected = DatabaseTest.inBackground(new DatabaseTest.Body<Map<String, Object>>() {
            @Override
            public Map<String, Object> run() throws Exception {
                Request request = new Request.Builder().url(PrireRoApi.getDocsToReplicateUrl(event)).build();
                String json = PrireRoApplication.getInstance().getHttpClient().newCall(request).execute().body().string();
                // The answer is read as a JSON object whose doc_ids list is used below.
                return ObjectMapperFactory.getObjectMapper().readValue(json, Map.class);
            }
        });
        List<String> ids = (List<String>) expected.get("doc_ids");
        // The server must limit the set to the activated person: nav_home and p_demo are in it,
        // while p_guest, the person of another code, must be absent.
        assertTrue(ids.contains("nav_home") && ids.contains("p_demo") && !ids.contains("p_guest"));
        for (String id : ids) {
            // Each listed document must come back from the local database with its own _id, so one
            // missing document fails this loop.
            assertEquals(id, local.get(Map.class, id).get("_id"));
        }

        // Attachments came with their content.
        byte[] pdf = Files.readAllBytes(new File("stubs/standin/sample/events/demo2026/attachments/nav_document/slides.pdf").toPath());
        assertArrayEquals(pdf, readAll(local.getAttachment("nav_document", "slides.pdf")));

        // The event's logo, as the events list keeps its blob key in the me document and reads the
        // blob from the database's attachment store.
        String blobKey = DatabaseTest.inBackground(new DatabaseTest.Body<String>() {
            @Override
            public String run() throws Exception {
                // putEvent is called before reading _img from the event description, which then
                // gives the logo's blob key.
                MeDocument.getMeDocument().putEvent(event);
                return (String) event.getEventDescription().get("_img");
            }
        });
        File logo = new File(PrireRoApplication.getInstance().getExternalFilesDir("db"), local.getDatabaseName() + " attachments/" + blobKey);
        byte[] sample = Files.readAllBytes(new File("stubs/standin/sample/events/demo2026/attachments/demo2026/logo.png").toPath());
        assertArrayEquals(sample, Files.readAllBytes(logo.toPath()));
    }

    /**
     * Copies the stream in 8192-byte chunks until read returns -1, then closes it; a read of 0
     * bytes just loops again.
     */
    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
