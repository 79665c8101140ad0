/*
 * Forces the active event's local database to build the index of every design-document view, and
 * reports progress as it goes. preCalculateViews lists every design document through _all_docs,
 * then queries each view once so the database indexes it. Design documents and views flagged
 * fp_skip_precalculation are not queried. Progress is published per design document and occupies
 * the top part of a 0–100 scale, starting at 80. A failure on a single view is logged and the loop
 * moves on; a failure in the listing request propagates out of doInBackground.
 */
package com.prirero.android.tasks;

import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class IndexAllViewsTask extends AsyncTask<Void, Integer, Void>  {

    private static final long PROGRESSBAR_MAX_VALUE = 100;

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = IndexAllViewsTask.class.getSimpleName();

    /**
     * The task fills only the last 20 points of the 0–100 progress scale; DOCS_LOADING_MAX_VALUE,
     * 100 − 20 = 80, is the value where that range starts.
     */
    private final int CALCULATION_TIME_VALUE = 20;
    private final long DOCS_LOADING_MAX_VALUE = PROGRESSBAR_MAX_VALUE - CALCULATION_TIME_VALUE;

    public IndexAllViewsTask() {
    }

    @Override
    protected Void doInBackground(Void... params) throws IOException, IllegalStateException {

        preCalculateViews();

        return null;
    }

    /**
     * Gets all design docs of the local database by requesting
     * the /{local db}/_all_docs URL with the parameters:
     *
     * startkey -- "_design/"
     * endkey   -- "_design0"
     *
     * Then requests every view of every design doc so that it gets indexed,
     * skipping design docs and views flagged with fp_skip_precalculation.
     *
     * @throws IOException
     * @throws IllegalStateException
     */
    protected void preCalculateViews() throws IOException, IllegalStateException {

        PrireRoEvent event = mApp.getActiveEvent();

        if (event == null) {
            throw new IllegalStateException("No event active!");
        }

        PrireRoDatabase db = event.getDeviceDatabase();

        // Getting url of the local database
        final String localDatabaseUrl = PrireRoApi.getEventLocalDatabaseUrl(event);

        //Builder all_docs request to get all views from database
        final String allViews = localDatabaseUrl + "/_all_docs?startkey=\"_design/\"" +
                "&endkey=\"_design0\"" +
                "&include_docs=true";

        final String response = db.getRequestLocal(
                UrlBuilder.fromUrl(new URL(allViews)),
                "GET",
                null,
                null).getResponseBody().getJSONString();

        Map<String, Object> map = ObjectMapperFactory.getObjectMapper().readValue(response, Map.class);
        final List<Map<String, Object>> rows = (List<Map<String, Object>>) map.get("rows");

        // Progress counts design documents, not views, and each design document counts once even
        // when it is skipped or has no views.
        final int viewsToProcessNumber = rows.size();
        int processedViewNumber = 0;

        for (Map<String, Object> designDoc : rows) {

            // For example, with 5 design documents, while the third is being handled
            // (processedViewNumber 2) the value is (int)(20 × 2 / 5 + 80) = 88.
            final int overallProgress =
                    (int) ((float) CALCULATION_TIME_VALUE * processedViewNumber/viewsToProcessNumber + DOCS_LOADING_MAX_VALUE);

            // Progress is published before the counter is incremented, so 5 documents report 80,
            // 84, 88, 92 and 96 inside the loop, and the final call reports 100.
            publishProgress(processedViewNumber, viewsToProcessNumber, overallProgress);
            processedViewNumber++;

            Map<String, Object> doc = (Map<String, Object>) designDoc.get("doc");
            // A missing or unreadable flag defaults to false, so a design document is processed
            // unless it explicitly opts out.
            if (CouchTyper.toBoolean(doc.get("fp_skip_precalculation"), false)){
                PrireRoLog.v(TAG, "View calculation - skip ddoc: " + designDoc.get("id"));
            } else {
                PrireRoLog.v(TAG, "View calculation - need to precalculate views for  ddoc: " +
                        designDoc.get("id")
                );

                // Get all views from ddoc
                Map<String, Object> views = (Map<String, Object>) doc.get("views");

                // A design document with no views map, such as one that holds only validation or
                // filters, sends no requests but still counts toward progress.
                if (views != null) {
                    // Calculate every view for current design doc
                    for (Map.Entry<String, Object> entry : views.entrySet()) {
                        // Each view gets its own try block, so one view that fails, or whose
                        // definition is not a map, is logged and the loop continues with the next
                        // view.
                        try {
                            Map<String, Object> view = (Map<String, Object>) entry.getValue();
                            if (CouchTyper.toBoolean(view.get("fp_skip_precalculation"),false) == true){
                                PrireRoLog.v(TAG, "View calculation - skip view: " + entry.getKey());
                                continue;
                            }

                            // Logging time to appoint calculation time
                            Date start = new Date();
                            PrireRoLog.v(TAG, "View calculation - precalculate view: " + entry.getKey());
                            // Request to the view for indexing
                            String indexViewUrl = localDatabaseUrl + "/" + designDoc.get("id") +
                                    "/_view/" + entry.getKey() + "?limit=0";

                            final int responseCode = db.getRequestLocal(
                                    UrlBuilder.fromUrl(new URL(indexViewUrl)),
                                    "GET",
                                    null,
                                    null).getResponseCode();

                            // A status other than 200 is only logged; nothing is retried.
                            if (responseCode == 200) {
                                Date end = new Date();

                                // Logging result of indexing
                                PrireRoLog.v(TAG,
                                        "View calculation - view: "
                                                + entry.getKey()
                                                + " indexed in "
                                                + (end.getTime() - start.getTime())
                                                + " ms");
                            } else {
                                PrireRoLog.v(TAG, "View calculation - failed to calculate: " + entry.getKey() + " view");
                            }
                        } catch (Exception e) {
                            PrireRoLog.w(TAG,
                                    "Impossible to index the view "
                                            + designDoc.get("id")
                                            + "/"
                                            + entry.getKey());
                        }
                    }
                }
            }
            PrireRoLog.d(TAG, "Total calculated views: " + processedViewNumber + " / " + viewsToProcessNumber);
        }

        // Final progress update
        publishProgress(processedViewNumber, viewsToProcessNumber, (int) ((float) CALCULATION_TIME_VALUE * processedViewNumber/viewsToProcessNumber + DOCS_LOADING_MAX_VALUE));
    }
}
