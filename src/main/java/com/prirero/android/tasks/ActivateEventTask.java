/*
 * Makes the given event the app's active one. doInBackground runs the outgoing event's unload
 * scripts when app scripts are enabled, and saves the event as the last event in the MeDocument.
 * It then opens or creates its event and settings databases, sets it active and starts a
 * DirectoryServiceTask. onSuccess stops service activity, clears caches and listeners, and closes
 * the previous event's databases, using the event captured in onPreExecute.
 */
package com.prirero.android.tasks;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.AsGlobalEventHandlers;
import com.prirero.android.appscripts.context.AsDatabase;
import com.prirero.android.appscripts.context.AsEvent;
import com.prirero.android.helpers.ActivatedPersonExtensionsHelper;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.ui.views.SpotManFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.WebViewPool;

public class ActivateEventTask extends LocalDbTask<PrireRoEvent, Void, Void> {
    protected final static String TAG = ActivateEventTask.class.getSimpleName();
    protected final static PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final ServiceManager mSmgr = ServiceManager.getInstance();
    /**
     * Holds the event that was active before the switch; it is set in onPreExecute and read in
     * onSuccess.
     */
    private PrireRoEvent previousEvent;

    @Override
    protected void onPreExecute() {
        previousEvent = mApp.getActiveEvent();
    }

    @Override
    protected Void doInBackground(PrireRoEvent... params) throws Exception {
        MeDocument me = MeDocument.getMeDocument();

        // Unload scripts run for the outgoing event before anything about the new one is stored.
        if (mApp.getActiveEvent() != null && AppScripts.appScriptsEnabled()) {
            AsGlobalEventHandlers handlers = new AsGlobalEventHandlers();
            handlers.executeOnUnloadScripts();
            AppScripts.getInstance().initValues();
        }

        PrireRoEvent event = params[0];
        PrireRoServer conn = mApp.getDeviceServer();
        me.putEvent(event);
        me.setLastEvent(event);
        // The MeDocument is saved before the databases open, so the event stays recorded as last
        // event even if opening fails below.
        me.saveMeDocument();
        PrireRoLog.v(TAG, "Updated event " + event.getEventId() + " on dbdev-prirero/me");

        String eventDatabaseName = PrireRoApi.getEventLocalDatabaseName(event);
        PrireRoDatabase eventDb;
        try {
            eventDb = conn.openDatabase(eventDatabaseName, true);
        } catch (DatabaseAccessException dae) {
            throw new LocalDbException(1481, "general.operation_failed",
                dae);
        }
        event.setDeviceDatabase(eventDb);

        String eventSettingsDbName = PrireRoApi.getEventSettingsDatabaseName(event);
        PrireRoDatabase eventSettingsDb;
        try {
            eventSettingsDb = conn.openDatabase(eventSettingsDbName, true);
        } catch (DatabaseAccessException e) {
            throw new BackEndTask.BackEndException(1204,
                "instantiation.activation_assistance", e);
        }
        event.setEventSettingsDb(eventSettingsDb);

        // The event becomes active only after both databases are attached, so a failure opening
        // either one leaves the previous event active.
        mApp.setActiveEvent(event);
        CrittercismSentry.setUsername(event.getCrittercismUsername());

        WebViewPool.getInstance().flush();
        // Started without waiting for its result.
        new DirectoryServiceTask().execute();
        return null;
    }

    @Override
    protected void onSuccess(Void result) {
        super.onSuccess(result);
        mSmgr.sleep();
        mSmgr.stopChangesFeed();
        RenderValues.clearGlobalMappings();
        WebViewPool.getInstance().flush();
        SpotManFragmentView.cleanSpotManViewsCache();
        AsExecutor.clearRequireCache();
        AsEvent.cleanShared();
        mSmgr.unregisterConfigDocUpdateReceiver();
        ActivatedPersonExtensionsHelper.clearListeners();
        AsDatabase.removeAllDbListeners();

        // The image loader is configured on first use; once configured, only its memory cache is
        // cleared.
        if (!ImageLoader.getInstance().isInited()) {
            PrireRoApplication.getInstance().updateUniversalImageLoaderConfig();
        } else {
            ImageLoader.getInstance().clearMemoryCache();
        }

        // The previous databases are closed only after the new event is active and the caches are
        // cleared. If the same event is reactivated, its databases are left open.
        if (previousEvent != null && previousEvent != mApp.getActiveEvent()) {
            mApp.getDeviceServer().closeDatabase(previousEvent.getDeviceDatabase());
            mApp.getDeviceServer().closeDatabase(previousEvent.getEventSettingsDb());
        }
    }
}
