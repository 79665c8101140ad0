/*
 * Picks the event to resume: the MeDocument's last event, or else the first stored event whose
 * initial load has completed. It throws when neither exists.
 */
package com.prirero.android.tasks;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;

public abstract class DetectActivationTask extends AsyncTask<Void, Void, PrireRoEvent> {
    protected final static String TAG = DetectActivationTask.class.getSimpleName();
    protected final static PrireRoApplication mApp = PrireRoApplication.getInstance();

    @Override
    protected PrireRoEvent doInBackground(Void... params) throws Exception {
        MeDocument me = MeDocument.getMeDocument();
        PrireRoEvent lastEvent = me.getLastEvent();
        if (lastEvent == null) {
            // Which completed event is chosen depends on the iteration order of the events map.
            for (PrireRoEvent e : me.getEvents().values()) {
                if (e.getInitialLoadCompleted()) {
                    lastEvent = e;
                    break;
                }
            }
            if (lastEvent == null) {
                throw new Exception("Unable to find active events!");
            }
        }
        return lastEvent;
    }
}
