/*
 * Loads the events stored in the MeDocument in the background and returns its event map's values.
 * If the MeDocument cannot be loaded, the stack trace is printed and the task returns null instead
 * of a collection.
 */
package com.prirero.android.tasks;

import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;

import java.util.Collection;

public class LoadIntalledEventsTask extends AsyncTask<Object, Void, Collection<PrireRoEvent>> {

    @Override
    protected Collection<PrireRoEvent> doInBackground(Object... params) {
        final MeDocument me;
        Collection<PrireRoEvent> events = null;
        try {
            me = MeDocument.getMeDocument();
            events = me.getEvents().values();
        } catch (LocalDbTask.LocalDbException e) {
            e.printStackTrace();
        }

        return events;
    }
}
