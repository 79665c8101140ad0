/*
 * Watches the active event's device database for document changes and rebroadcasts each change
 * inside the app as local intents. It also runs three repeating timers that broadcast ticks every
 * one, three and five minutes. startChangesFeed starts the timers and attaches the change
 * listener, and stopChangesFeed undoes both. For each change, the listener makes sure the revision
 * body is loaded, then hands it to broadcastChange. broadcastChange first runs handleSpecialCase,
 * which updates shared application state (translations, config, event document, theme, settings,
 * navigation cache, activated person) for known document ids and types. Only after that does it
 * send intents keyed by document id and by fp_type.
 */
package com.prirero.android.services;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DocumentChange;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.appreload.AppReloadIntent;
import com.prirero.android.appscripts.context.AsSettings;
import com.prirero.android.helpers.ActivatedPersonExtensionsHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.ActivatedPersonExtensions;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.EventDocument;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.WebViewPool;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ChangesFeed {

    /**
     * Lazily created by getInstance and shared by every caller afterwards.
     */
    private static ChangesFeed instance;

    /**
     * Message codes for TimerHandler; each code stands for its own self-reposting message, so the
     * three timers can be started and removed independently.
     */
    protected static final int FIVE_MIN_TIMER_MSG = 5;
    protected static final int THREE_MIN_TIMER_MSG = 3;
    protected static final int ONE_MIN_TIMER_MSG = 1;

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = ChangesFeed.class.getSimpleName();

    private PrireRoDatabase db;
    private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mApp);

    /**
     * Built with Handler's default constructor, so its messages run on the Looper of the thread
     * that first creates ChangesFeed.
     */
    protected final TimerHandler mTimerHandler = new TimerHandler();
    protected ServiceManager mServiceManager = ServiceManager.getInstance();

    /**
     * Registered on the device database by startChangesFeed and called with a batch of changes;
     * each change in the batch is handled separately.
     */
    private Database.ChangeListener changeListener = new Database.ChangeListener() {
        @Override
        public void changed(Database.ChangeEvent event) {
            for (DocumentChange documentChange : event.getChanges()) {
                PrireRoLog.i(TAG, "Document change: " + documentChange.getDocumentId()
                        + ", rev: " + documentChange.getRevisionId());
                // Couchbase Lite 1.1.0 releases a pulled revision's body before posting its
                // change, so it is loaded again from the database.
                if (documentChange.getAddedRevision().getProperties() == null) {
                    try {
                        db.getDatabase().loadRevisionBody(documentChange.getAddedRevision(),
                                EnumSet.noneOf(Database.TDContentOptions.class));
                    } catch (CouchbaseLiteException e) {
                        PrireRoLog.w(TAG, "Unable to load changed document " + documentChange.getDocumentId(), e);
                        // A change whose body cannot be loaded is skipped, so no broadcast goes
                        // out without document properties.
                        continue;
                    }
                }
                broadcastChange(documentChange);
            }
        }
    };

    public static ChangesFeed getInstance(){
        if(instance == null){
            instance = new ChangesFeed();
        }
        return instance;
    }

    public void startChangesFeed() {
        PrireRoLog.i(TAG, "Starts the changes feed service");

        startTimers();

        // The database is captured here, and stopChangesFeed removes the listener from this same
        // reference even if the active event changes in between.
        db = mApp.getActiveEvent().getDeviceDatabase();

        db.getDatabase().addChangeListener(changeListener);
    }

    public void stopChangesFeed() {
        stopTimers();

        // Guards a stop call made before any start, when no database has been captured yet.
        if (db != null) {
            db.getDatabase().removeChangeListener(changeListener);
        }
    }

    protected void broadcastChange(DocumentChange change) {
        // State updates run before any intent is sent, so receivers reacting to the broadcast
        // already see the new translation, config, theme or person data.
        handleSpecialCase(change);

        String docId = change.getDocumentId();
        // Cast to HashMap so that putExtra takes the Serializable overload.
        @SuppressWarnings("unchecked")
        HashMap<String, Object> changedDoc = (HashMap<String, Object>) change.getAddedRevision().getProperties();

        // Each change produces one intent named after the document id and, when fp_type is
        // present, a second one named after the type. For example, document "abc" with fp_type
        // "nav" yields AppReloadIntent("abc") and AppReloadIntent("nav"), both carrying the same
        // map and id.
        Intent idIntent = new AppReloadIntent(docId);
        idIntent.putExtra("changed_doc", changedDoc);
        idIntent.putExtra("changed_doc_id", docId);
        broadcastManager.sendBroadcast(idIntent);

        // Also send docs based on fp_type
        if (changedDoc != null && changedDoc.get("fp_type") != null) {
            String fpType = CouchTyper.toString(changedDoc.get("fp_type"));
            Intent typeIntent = new AppReloadIntent(fpType);
            typeIntent.putExtra("changed_doc", changedDoc);
            typeIntent.putExtra("changed_doc_id", docId);
            broadcastManager.sendBroadcast(typeIntent);
        } else {
            PrireRoLog.i(TAG, "Changed doc has no fp_type: " + docId);
        }
    }

    /**
     * Handle some special internal logic after receiving an update from replication.
     */
    protected void handleSpecialCase(DocumentChange change) {
        PrireRoEvent activeEvent = mApp.getActiveEvent();
        // The activated person's id, used further down to detect changes to that person's document
        // and photo.
        String currentPerson = (String) activeEvent.getActivatedPerson().get("_id");

        String changeDocId = change.getDocumentId();
        Map<String, Object> newDocument = change.getAddedRevision().getProperties();

        // Ids are compared case-insensitively. The first four branches exclude each other; in the
        // final else, the theme check and the settings chain below it can both run for one
        // document.
        if (changeDocId.equalsIgnoreCase("replsettings")) {
            mServiceManager.reloadReplicationSettings();
        } else if (changeDocId.equalsIgnoreCase("i18n")) {
            activeEvent.setTranslationDocument(newDocument);
            broadcastManager.sendBroadcast(new AppReloadIntent("i18n_updated"));
        } else if (changeDocId.equalsIgnoreCase("config")) {
            ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
            ConfigDocument configDoc = mapper.convertValue(newDocument, ConfigDocument.class);
            activeEvent.setConfigDoc(configDoc);
            // A new config document also reloads local notifications, since updateNotifications
            // reads the config just stored.
            updateNotifications();
        } else if (changeDocId.equalsIgnoreCase(activeEvent.getEventId())) {
            EventDocument eventDoc = ObjectMapperFactory.getObjectMapper().convertValue(newDocument, EventDocument.class);
            activeEvent.setEventDoc(eventDoc);
            // A failure in putEvent of any kind, including a LocalDbException, is caught by the
            // inner handler, which then saves the me document instead. The outer handler only
            // catches a LocalDbException thrown by that save.
            try {
                try {
                    MeDocument.getMeDocument().putEvent(mApp.getActiveEvent());
                } catch (Exception e) {
                    e.printStackTrace();
                    MeDocument.getMeDocument().saveMeDocument();
                }
            } catch (LocalDbTask.LocalDbException e) {
                e.printStackTrace();
            }

            PrireRoLog.i(TAG, "event document updated!");
        } else {
            // Not exclusive: a "theme" document matches none of the following ids, so it continues
            // to the fp_type check and returns there if it has no type.
            if (changeDocId.equalsIgnoreCase("theme")) {
                ThemeHelper themeHelper = ThemeHelper.getInstance();
                ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
                JsonNode theme = mapper.convertValue(newDocument, JsonNode.class);
                EventTheme currentTheme = new EventTheme(theme, false);
                themeHelper.loadEventTheme(currentTheme);
                // Notify that the theme changed
                Intent intent = new Intent("com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION");
                LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
            }

            // Settings are applied only when the manifest declares context settings; otherwise a
            // "settings" document falls through to the fp_type handling.
            if (activeEvent.getManifest().getContextSettings() != null && changeDocId.equalsIgnoreCase("settings")) {
                // Settings for AppScripts
                newDocument.remove("_id");
                newDocument.remove("fp_owner");
                newDocument.remove("_rev");
                RenderValues.addGlobalMapping("settings", newDocument);
                AsSettings.setProperties(newDocument);
            } else if (activeEvent.getManifest().getContextActivatedPersonExtensions() != null && changeDocId.equalsIgnoreCase("activatedperson_extensions")) {
                ActivatedPersonExtensions ape = ObjectMapperFactory.getObjectMapper().convertValue(newDocument, ActivatedPersonExtensions.class);

                // Drop the existing listeners before registering them again for the updated doc
                ActivatedPersonExtensionsHelper.clearListeners();

                // Extract extensions, register listeners, and add them to activated person
                ActivatedPersonExtensionsHelper.updateActivatedPersonExtensionsAndRegisterListeners(ape.getDsValues());
            } else if (AppScripts.appScriptsEnabled() && changeDocId.equalsIgnoreCase("appscripts")) {
                AppScripts.getInstance().setSources(newDocument);
            } else {
                // Check for an fp_type
                if (newDocument.get("fp_type") == null) {
                    // Stops special handling only; broadcastChange still sends the id-keyed intent
                    // for this document.
                    PrireRoLog.i(TAG, "At special case handling: doc without fp_type: " + changeDocId);
                    return;
                }

                // fp_type is cast to String, so a value of any other type throws here.
                PrireRoApi.FpType fpType = PrireRoApi.FpType.fromString((String) newDocument.get("fp_type"));
                if (fpType == PrireRoApi.FpType.FlushWebViewPool) {
                    PrireRoLog.v(TAG, "Flushing webview pool");
                    WebViewPool.getInstance().flush();
                } else {
                    // Notifications are reloaded for LocalNotification documents and for any
                    // document that carries a local_notification element, whatever its type.
                    boolean hasLocalNotification = newDocument.get("local_notification") != null;
                    // Reload notifications if there is a local notification element
                    if (fpType == PrireRoApi.FpType.LocalNotification || hasLocalNotification) {
                        updateNotifications();
                    }

                    if (fpType == PrireRoApi.FpType.NavDocument) {
                        Map<String, Map<String, Object>> allCachedNavs = mApp.getAllNavs();
                        // Keeps the cached navigation map in step with the database, keyed by
                        // document id.
                        allCachedNavs.put(changeDocId, newDocument);
                    }

                    // If PersonPhoto is updated, clear out the memory cache for the photo
                    if (fpType == PrireRoApi.FpType.PersonPhoto) {
                        // For document id "p1", the removed cache key is the event's local
                        // database URL followed by "/p1/photo", so the next load fetches the new
                        // image.
                        String personPhotoFile = changeDocId + "/photo";
                        String personPhotoUri = PrireRoApi.getEventLocalDatabaseUrl(activeEvent) + "/" + personPhotoFile;
                        MemoryCacheUtils.removeFromCache(personPhotoUri, ImageLoader.getInstance().getMemoryCache());
                    }

                    // The fields of the new document are merged into the existing activated person
                    // map, so keys that are missing from the new revision keep their old values.
                    if (fpType == PrireRoApi.FpType.Person && changeDocId.equalsIgnoreCase(currentPerson)) {
                        Map<String, Object> activatedPerson = activeEvent.getActivatedPerson();
                        activatedPerson.putAll(newDocument);

                        activeEvent.setActivatedPerson(activatedPerson);

                        broadcastManager.sendBroadcast(new AppReloadIntent("activatedperson_updated"));
                    }

                    // If we see the activated person's photo the app needs to reload their photo so send out a broadcast
                    if (changeDocId.equalsIgnoreCase(currentPerson + "-photo")) {
                        broadcastManager.sendBroadcast(new AppReloadIntent("activatedperson_updated"));
                    }
                }
            }
        }
    }

    /**
     * Does nothing when there is no config document yet or the notification service is not bound.
     */
    protected void updateNotifications() {
        ConfigDocument cfg = mApp.getActiveEvent().getConfigDoc();
        if (cfg != null) {
            NotificationService.NotificationServiceBinder service = mServiceManager.getNotificationService();
            if (service != null) {
                service.reloadLocalNotifications(cfg);
            }
        }
    }

    protected void startTimers() {
        // Clears pending ticks first, so calling start again restarts the timers instead of
        // queuing duplicate repeating messages.
        stopTimers();

        mTimerHandler.sendEmptyMessageDelayed(ONE_MIN_TIMER_MSG, TimeUnit.MINUTES.toMillis(1));
        mTimerHandler.sendEmptyMessageDelayed(THREE_MIN_TIMER_MSG, TimeUnit.MINUTES.toMillis(3));
        mTimerHandler.sendEmptyMessageDelayed(FIVE_MIN_TIMER_MSG, TimeUnit.MINUTES.toMillis(5));
    }

    protected void stopTimers() {
        mTimerHandler.removeMessages(ONE_MIN_TIMER_MSG);
        mTimerHandler.removeMessages(THREE_MIN_TIMER_MSG);
        mTimerHandler.removeMessages(FIVE_MIN_TIMER_MSG);
    }

    /**
     * Each case broadcasts its tick and then posts the same message again with its own delay,
     * which keeps the timer repeating until stopTimers removes it.
     */
    static class TimerHandler extends Handler {
        private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mApp);

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ONE_MIN_TIMER_MSG:
                    broadcastManager.sendBroadcast(new AppReloadIntent("1min_timer"));
                    sendEmptyMessageDelayed(ONE_MIN_TIMER_MSG, TimeUnit.MINUTES.toMillis(1));
                    break;
                case THREE_MIN_TIMER_MSG:
                    broadcastManager.sendBroadcast(new AppReloadIntent("3min_timer"));
                    sendEmptyMessageDelayed(THREE_MIN_TIMER_MSG, TimeUnit.MINUTES.toMillis(3));
                    break;
                case FIVE_MIN_TIMER_MSG:
                    broadcastManager.sendBroadcast(new AppReloadIntent("5min_timer"));
                    sendEmptyMessageDelayed(FIVE_MIN_TIMER_MSG, TimeUnit.MINUTES.toMillis(5));
                    break;
            }
        }
    }
}
