/*
 * Makes sure each kickback document of the active event is present in the event's local database,
 * copying any missing one from the remote node database. The ids combine the event's own kickbacks
 * with fixed mix-ins and the event id; the event id is added in onPreExecute, which must run
 * before doInBackground. Each id gets up to three attempts. A document counts as loaded when it is
 * found locally or written through _bulk_docs, and the event's own document is also stored on the
 * event and saved in the me document. Failures of newly added mix-ins are tolerated, while any
 * other kickback that fails three times ends the task with a BackEndException.
 */
package com.prirero.android.tasks;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.models.EventDocument;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class LoadKickbackTask extends BackEndTask<String, Integer, Void> {

    /**
     * Attempts per kickback; the inner loop runs kickBackAttempt from 1 up to this value
     * inclusive.
     */
    private static final int maxKickBackAttempt = 3;

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = LoadKickbackTask.class.getSimpleName();

    /**
     * Ids that are loaded even when the event does not list them. After doInBackground prunes it,
     * it holds only ids the event did not list already, and failures of those ids are never
     * rethrown.
     */
    protected List<String> kickBacksMixIns = new ArrayList<String>();


    public LoadKickbackTask() {
        kickBacksMixIns.addAll(Arrays.asList(
                "theme",
                "replsettings"));
    }

    @Override
    protected void onPreExecute() {
        kickBacksMixIns.add(mApp.getActiveEvent().getEventId());
    }

    @Override
    public Void doInBackground(String... params) throws Exception {
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        mApp.getDeviceServer();
        PrireRoEvent event = mApp.getActiveEvent();

        // With no activation flow, the event's own kickback list is replaced by an empty set, so
        // only the mix-ins are loaded.
        if (event.getManifest().getActivationFlow() == null || event.getKickbacks() == null) {
            event.setKickbacks(new HashSet<String>());
        }
        // Removing ids the event already lists leaves only new ids in the mix-in list, which later
        // decides which failures may be ignored; those new ids are then added to the event's own
        // set.
        kickBacksMixIns.removeAll(event.getKickbacks());
        event.getKickbacks().addAll(kickBacksMixIns);

        for (final String kickback : event.getKickbacks()) {
            boolean kickbackLoaded = false;
            // The loop stops after the first success or after three attempts. For example, two
            // failures followed by a success on attempt 3 load the document, while three failures
            // leave kickbackLoaded false.
            for (int kickBackAttempt = 1; kickbackLoaded == false && kickBackAttempt < maxKickBackAttempt + 1; ++kickBackAttempt) {
                try {
                    JsonNode kickBackDocNode;
                    try {
                        // A successful read from the local database means nothing needs fetching;
                        // an IOException here is taken to mean the document is absent.
                        kickBackDocNode = mApp.getActiveEvent().getDeviceDatabase().get(JsonNode.class, kickback);
                        //Kick back already in local db
                        kickbackLoaded = true;
                    } catch (final IOException ioe) {
                        PrireRoLog.i(TAG, "Kickback is not in the local db, starting loading: " + kickback);
                        // attachments=true and revs=true ask the remote database for inline
                        // attachments and revision history, so that the copy can keep the remote
                        // revisions.
                        String kickBackUrl = PrireRoApi.getNodeDatabaseUrl(event) + "/" + kickback + "?attachments=true&revs=true";

                        Response response = null;
                        try {
                            response = new RemoteUrlLoader(kickBackUrl).get();
                        } catch (IOException e) {
                            throw new BackEndException(1194, "instantiation.activation_connectivity_problem", e);
                        }
                        validate(response, kickback); //throws
                        InputStream is = response.body().byteStream();

                        try {
                            kickBackDocNode = mapper.readTree(is);
                        } catch (IOException e1) {
                            throw new BackEndException(1180, "instantiation.activation_assistance", e1);
                        }

                        // Bulk docs body holding just the loaded doc, keeping its revisions
                        JsonNodeFactory jsinstance = JsonNodeFactory.instance;
                        ObjectNode jsonObject = jsinstance.objectNode();
                        jsonObject.put("new_edits", false);
                        ArrayNode indexedArray = jsinstance.arrayNode();
                        indexedArray.add(kickBackDocNode);
                        jsonObject.put("docs", indexedArray);

                        String localDbUrl = PrireRoApi.getEventLocalDatabaseUrl(event);
                        String bulkUrl = localDbUrl + "/_bulk_docs";
                        ByteArrayInputStream bais;
                        try {
                            byte[] kickBackBytes = mapper.writeValueAsBytes(jsonObject);
                            bais = new ByteArrayInputStream(kickBackBytes);
                        } catch (JsonProcessingException e) {
                            throw new BackEndException(1183, "instantiation.activation_assistance", e);
                        }

                        int responseCode = mApp.getActiveEvent().getDeviceDatabase()
                                .getRequestLocal(UrlBuilder.fromUrl(new URL(bulkUrl)), "POST", bais, null)
                                .getResponseCode();
                        // Any 2xx or 3xx status from the local bulk write counts as stored;
                        // anything else becomes error 1182 and is retried.
                        if (responseCode >= 200 && responseCode < 400) {
                            kickbackLoaded = true;
                        } else {
                            throw new BackEndException(1182, "instantiation.activation_assistance");
                        }
                    }

                    //At this point the kickback is in the local db
                    if (event.getEventId().equals(kickback)) {
                        try {
                            EventDocument eventDocument = ObjectMapperFactory.getObjectMapper().convertValue(kickBackDocNode, EventDocument.class);
                            event.setEventDoc(eventDocument);
                            MeDocument.getMeDocument().saveMeDocument();
                        } catch (final IOException e) {
                            PrireRoLog.w(TAG, "Unable to store the event doc: ", e);
                        }
                    }
                } catch (BackEndException e) {
                    // A failure is rethrown only on the last attempt and only for ids outside the
                    // remaining mix-ins. Earlier attempts simply retry, and a failed mix-in is
                    // skipped after its last try.
                    if (kickBackAttempt >= maxKickBackAttempt && !kickBacksMixIns.contains(kickback)) {
                        throw new BackEndException(e.getUiErrorCode(), e.getErrorMessageKey(), e);
                    }
                } catch (IOException e) {
                    if (kickBackAttempt >= maxKickBackAttempt && !kickBacksMixIns.contains(kickback)) {
                        // Other I/O errors, such as a malformed bulk URL or a failed local
                        // request, are wrapped as code 1184 under the same rule.
                        throw new BackEndException(1184, "general.startup_failed", e);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Accepts only statuses from 200 to 399. Anything else is logged with its status and mapped to
     * an error code: 504 gives 1193, 500 gives 1192, 502 gives 1191, and any other status, such as
     * 404, gives 1190.
     */
    private void validate(Response response, String kickback) throws BackEndException {
        int statusCode = response.code();
        if (statusCode >= 400 || statusCode < 200) {

            PrireRoLog.e(TAG, "Loading of kickback failed: " + kickback + ", Status code: " + statusCode + "; " + response.message());
            switch (statusCode) {
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    throw new BackEndException(1193, "instantiation.activation_assistance");
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    throw new BackEndException(1192, "instantiation.activation_assistance");
                case HttpURLConnection.HTTP_BAD_GATEWAY:
                    throw new BackEndException(1191, "instantiation.activation_assistance");
                default:
                    throw new BackEndException(1190, "instantiation.activation_assistance");
            }
        }
    }

    /**
     * Runs on a SimpleLocalDbTask that removes the active event from the me document, saves it,
     * and then clears the active event. If removal throws IllegalStateException, the error becomes
     * LocalDbException 1200 and the active event stays set.
     */
    protected void removeEventToLoad() {
        new SimpleLocalDbTask() {
            @Override
            protected void doInBackground() throws Exception {
                try {
                    MeDocument meDoc = MeDocument.getMeDocument();
                    meDoc.removeEvent(mApp.getActiveEvent());
                    meDoc.saveMeDocument();
                } catch (IllegalStateException e) {
                    PrireRoLog.e(TAG, "Unable to remove not completely loaded event: " + mApp.getActiveEvent(), e);
                    throw new LocalDbTask.LocalDbException(1200, "general.deletion_failed", e);
                }
                mApp.setActiveEvent(null);
            }
        }.execute();
    }
}
