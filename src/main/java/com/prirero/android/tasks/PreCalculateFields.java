/*
 * Prepares row data for a navigation list off the UI thread by running each input map through a
 * row inflater's preCalculateRow on a fixed thread pool. The inflater is chosen from the nav
 * document in this order: its row render type, otherwise a render entry keyed by the row's
 * agenda_type, otherwise a repliers nav document taken from its comments. Results are paired with
 * their source map and returned in input order, and rows with no usable inflater stay null.
 */
package com.prirero.android.tasks;

import android.util.Pair;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PreCalculateFields extends AsyncTask<Void, Void, List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>>> {

    private Date start = null;
    private Date end = null;
    private final List<Map<String, Object>> mList;
    private final NavDocument mNavDoc;

    public PreCalculateFields(NavDocument navDoc, List<Map<String, Object>> list) {
        mList = list;
        mNavDoc = navDoc;
    }

    protected List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> doInBackground(Void... params) throws Exception {
        // Prefilled with one null per input so that each worker sets its own index, keeping output
        // order equal to input order however the threads finish; the synchronized wrapper
        // serialises these concurrent writes.
        final List<Pair<? extends  BaseRowInflater.BaseRowInfo, Map<String, Object>>> res = Collections.synchronizedList(new ArrayList(Collections.nCopies(mList.size(), null)));

        // Returning early avoids asking for a pool of zero threads, which newFixedThreadPool
        // rejects with an IllegalArgumentException.
        if(mList.size() == 0){
            return res;
        }

        int nThreads = Runtime.getRuntime().availableProcessors();
        // One thread per processor, but never more threads than rows; for example, 3 rows on 8
        // cores give 3 threads.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(nThreads, mList.size()));

        for (int i = 0; i < mList.size(); i++) {
            final int index = i;
            final Map<String, Object> map = mList.get(i);
            executor.execute(new Runnable() {
                public void run() {
                    RenderValues rv = new RenderValues(map);
                    final BaseRowInflater rowInflater;

                    if (mNavDoc.getRowRenderType() != null) {
                        rowInflater = mNavDoc.getRowRenderType().getInflater(mNavDoc);
                        rowInflater.setNavDoc(mNavDoc);
                    } else if (mNavDoc.getRender() != null) {
                        // Looks up the render entry for this row's agenda_type and reads its
                        // navtype to pick the row render type.
                        String rowType = CouchTyper.toString(
                                CouchTyper.toMap(mNavDoc.getRender().get(map.get("agenda_type")))
                                        .get("navtype"));
                        rowInflater = NavFragment.RowRenderType.fromString(rowType).getInflater(mNavDoc);
                        rowInflater.setNavDoc(mNavDoc);
                    } else if (mNavDoc.getComments() != null) {
                        try {
                            final ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

                            // The repliers entry is converted into its own NavDocument, whose row
                            // render type supplies the inflater; any exception here skips the row
                            // and leaves its slot null.
                            Map<String, Object> repliersInfo = (Map<String, Object>) mNavDoc.getComments()
                                    .get("repliers");
                            NavDocument repliersNavDoc = mapper.convertValue(repliersInfo, NavDocument.class);
                            rowInflater = repliersNavDoc.getRowRenderType().getInflater(repliersNavDoc);

                        } catch (Exception e1) {
                            return;
                        }
                    } else {
                        return;
                    }

                    BaseRowInflater.BaseRowInfo baseRowInfo = rowInflater.preCalculateRow(rv);
                    res.set(index, new Pair<BaseRowInflater.BaseRowInfo, Map<String, Object>>(baseRowInfo, map));
                }
            });
        }
        try {
            // shutdown lets queued rows finish but accepts no new ones. Waiting is capped at 30
            // seconds, and the list is returned afterwards whether or not every row finished, so
            // unfinished rows read as null.
            executor.shutdown();
            executor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // On interrupt, the trace is printed and the partly filled list is still returned.
            e.printStackTrace();
        }
        return res;
    }
}
