/*
 * Runs Couchbase Lite replications for the active event inside a bound Android service and funnels
 * all replication work through one background HandlerThread. Public methods post FLUSH, RELOAD,
 * START or STOP messages. ReplicationHandler loads the event's replication settings, reuses or
 * restarts one Replication per stream type in mReplicators, and posts a delayed REPLICATE message
 * so each stream repeats on its own timer. ReplicatorsStatus attaches a change listener to each
 * replicator it is given, folds all replicators into one global status and progress count, and
 * reports them to the static mListeners map. START has to run first, because FLUSH does nothing
 * until loadReplSettings has filled mReplSettings.
 */
package com.prirero.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Manager;
import com.couchbase.lite.replicator.Replication;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.listeners.ReplicatorsStatusListener;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.ReplSettings;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.ReplicationData;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class ReplicationService extends Service {

    /**
     * Application singleton, read for the active event, the device server, the Couchbase manager
     * and the values sent as request headers.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    /**
     * Static, so registrations outlive a single service instance. Entries are keyed by the string
     * given to addListener. ConcurrentHashMap lets the notify loops iterate while other threads
     * add or remove entries.
     */
    protected static final ConcurrentHashMap<String, ReplicatorsStatusListener> mListeners = new ConcurrentHashMap<>();
    protected static final String TAG = ReplicationService.class.getSimpleName();


    /**
     * Bound to mHandlerThread's looper, so every message runs there one at a time and
     * handleMessage branches never overlap each other. STOP sets it to null.
     */
    protected ReplicationHandler mHandler;
    protected final IBinder mBinder = new LocalBinder();
    protected ReplicatorsStatus mReplicatorsStatus;
    /**
     * Null until the first successful loadReplSettings. Until then FLUSH does nothing and the
     * scheduling code has no interval to read.
     */
    protected ReplSettings mReplSettings;
    /**
     * Holds at most one replicator per stream type. removeReplicator leaves a key mapped to null,
     * so every reader skips null values. The synchronized wrapper guards single get and put calls
     * made from different threads.
     */
    protected Map<ReplStreamType, Replication> mReplicators = Collections.synchronizedMap(
            new HashMap<ReplStreamType, Replication>());
    /**
     * The node database URL and node uuid seen at the last reload are compared on the next reload
     * to detect a new target. Both stay null through the first load, so the second load counts the
     * target as changed unless the uuid is also null.
     */
    protected String mRemoteDatabase;
    protected String mNodeDbUuid;
    protected ObjectMapper mMapper;
    protected HandlerThread mHandlerThread;
    /**
     * Read by updateStatus to force the global status to OFFLINE when there is no active network.
     */
    protected ConnectivityManager connectivityManager;

    /**
     * Clients in the same process get the LocalBinder, call getService, and then call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMapper = ObjectMapperFactory.getObjectMapper();
        // The thread must be started before getLooper, which gives no looper for a thread that is
        // not alive. Background priority keeps replication bookkeeping off the foreground
        // scheduling class.
        mHandlerThread = new HandlerThread("ReplicationHandler", Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        mHandler = new ReplicationHandler(mHandlerThread.getLooper());
        mReplicatorsStatus = new ReplicatorsStatus();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * With START_NOT_STICKY the system does not recreate the service after killing it. Replication
     * resumes only when a client binds and calls startReplication again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown is queued rather than done inline, so messages already due ahead of it still
        // run on the handler thread before STOP clears the rest.
        Message stopMsg = Message.obtain(mHandler, Action.STOP.value);
        mHandler.sendMessage(stopMsg);
        super.onDestroy();
    }

    /**
     * START loads settings and then posts a fresh FLUSH, which starts every stream that applies to
     * the loaded sync mode.
     */
    public void startReplication() {
        Message startMsg = mHandler.obtainMessage(Action.START.value);
        startMsg.sendToTarget();
    }

    public boolean reloadReplicationSettings() {
        // Returns whether the message was queued. The reload itself runs later on the handler
        // thread.
        return mHandler.sendEmptyMessage(Action.RELOAD.value);
    }

    public boolean flushReplications() {
        // An empty message has no "ids" array, so the handler flushes every stream of the current
        // sync mode.
        return mHandler.sendEmptyMessage(Action.FLUSH.value);
    }

    /**
     * The ids are stream type names parsed with ReplStreamType.from, and unknown names are dropped
     * in the handler. A null list sends an empty bundle, which flushes everything like the
     * no-argument overload.
     */
    public void flushReplications(List<String> ids) {
        Message flushMsg = mHandler.obtainMessage(Action.FLUSH.value);
        Bundle bndl = new Bundle();
        if (ids != null) {
            bndl.putStringArray("ids", ids.toArray(new String[ids.size()]));
        }
        flushMsg.setData(bndl);
        flushMsg.sendToTarget();
    }

    /**
     * These getters return the live fields. For example, getReplicators hands out the same
     * synchronized map the handler writes to.
     */
    public ReplSettings getReplicationSettings() {
        return mReplSettings;
    }

    public Map<ReplStreamType, Replication> getReplicators() {
        return mReplicators;
    }

    public ReplicatorsStatus getReplicatorsStatus() {
        return mReplicatorsStatus;
    }

    /**
     * Opens the event's device database if it is not open yet, then reads the "replsettings"
     * document. The first load only stores it. Later loads compare old and new settings, drop the
     * replicators that the new sync mode no longer uses, and request a flush when anything that
     * shapes a replication has changed.
     */
    protected void loadReplSettings() {
        if (mApp.getActiveEvent() != null) {
            try {
                PrireRoDatabase eventDatabase = mApp.getActiveEvent().getDeviceDatabase();
                if (eventDatabase == null) {
                    if (mApp.getDeviceServer() == null)
                    {
                        // Without a device server there is nothing to open, so the settings stay
                        // as they were and nothing is flushed.
                        return;
                    }
                    String eventDatabaseName = PrireRoApi.getEventLocalDatabaseName(mApp.getActiveEvent());
                    try {
                        eventDatabase = mApp.getDeviceServer().openDatabase(eventDatabaseName, true);
                        mApp.getActiveEvent().setDeviceDatabase(eventDatabase);
                    } catch (DatabaseAccessException dae) {
                        throw new LocalDbTask.LocalDbException(1481, "general.operation_failed", dae);
                    }
                }
                ReplSettings settings = eventDatabase.get(ReplSettings.class,
                        "replsettings");
                if (mReplSettings == null) {
                    mReplSettings = settings;
                } else {
                    boolean replTypeChanged = !mReplSettings.getType().equals(settings.getType());
                    boolean rcouchSyncChanged = mReplSettings.isRcouchSyncEnabled() !=
                            settings.isRcouchSyncEnabled();

                    // When rcouch sync is turned on, GLOBAL and PERSONAL give way to SYNCSTREAM;
                    // when it is turned off, the reverse happens. The streams being left are
                    // stopped and their pending timers are removed, so they don't fire again under
                    // the new mode.
                    if (rcouchSyncChanged) {
                        if (settings.isRcouchSyncEnabled()) {
                            removeReplicator(ReplStreamType.GLOBAL, mReplicators.get(ReplStreamType.GLOBAL));
                            removeReplicator(ReplStreamType.PERSONAL, mReplicators.get(ReplStreamType.PERSONAL));
                            unscheduleNextReplication(ReplStreamType.GLOBAL);
                            unscheduleNextReplication(ReplStreamType.PERSONAL);
                        } else {
                            removeReplicator(ReplStreamType.SYNCSTREAM, mReplicators.get(ReplStreamType.SYNCSTREAM));
                            unscheduleNextReplication(ReplStreamType.SYNCSTREAM);
                        }
                        mApp.getActiveEvent().setRcouchSyncEnabled(settings.isRcouchSyncEnabled());
                    }

                    PrireRoEvent ev = mApp.getActiveEvent();
                    String newNodeDatabaseUrl = PrireRoApi.getNodeDatabaseUrl(ev);
                    // mRemoteDatabase is overwritten whether or not a flush follows, so the next
                    // reload compares against this URL.
                    boolean replTargetChanged = !newNodeDatabaseUrl.equals(mRemoteDatabase);
                    mRemoteDatabase = newNodeDatabaseUrl;
                    boolean nodeDbChanged = !Objects.equal(ev.getNodeDbUuid(), mNodeDbUuid);
                    mNodeDbUuid = ev.getNodeDbUuid();
                    // Guava's Objects.equal compares with equals and treats two nulls as equal, so
                    // options that are absent in both settings count as unchanged.
                    boolean bulkHasChanged = !Objects.equal(mReplSettings.isBulkGet(),
                            settings.isBulkGet()) || !Objects.equal(mReplSettings
                            .isIgnoreRemoved(), settings.isIgnoreRemoved()) || !Objects
                            .equal(mReplSettings.getBatchSize(), settings.getBatchSize());
                    if (replTypeChanged || replTargetChanged || nodeDbChanged || rcouchSyncChanged || bulkHasChanged) {
                        // This only posts FLUSH. The current message finishes first, and
                        // mReplSettings is replaced just below, so the flush runs with the new
                        // settings.
                        flushReplications();
                    }
                    mReplSettings = settings;
                }
            } catch (IOException e) {
                // On a read failure the previous settings and targets are kept as they were.
                PrireRoLog.w(TAG, "Failed to load replication settings", e);
            }
        }
    }

    protected void runReplication(ReplStreamType replStream, Action action) {
        // Every stream other than ON_DEMAND runs directly. ON_DEMAND first needs its document id
        // list from a source loader.
        if (replStream != ReplStreamType.ON_DEMAND) {
            performSafeReplication(replStream, action);
        } else if (mApp.getActiveEvent() != null && mApp.getActiveEvent().getInitialLoadCompleted()) {
            // On demand replication only runs once the initial load has completed
            performOnDemandReplication(replStream, action);
        }
    }

    protected void performSafeReplication(ReplStreamType replStream, Action action) {
        performSafeReplication(replStream, null, action);
    }

    /**
     * Any exception is logged, and a REPLICATE message for the same stream is posted two seconds
     * later. When performReplication throws before it reschedules, this retry takes the place of
     * the regular timer, so a stream that keeps failing is retried every two seconds.
     */
    protected void performSafeReplication(ReplStreamType replStream, Set<String> docsToReplicate, Action action) {
        try {
            performReplication(replStream, docsToReplicate);
        } catch (Exception x) {
            String s = action != null ? action.name() : "Replication";
            PrireRoLog.w(TAG, s + " failed on Replication's stream type: " + replStream + " , retrying replication in 2 seconds", x);
            Message reTryReplicationMsg = Message.obtain(mHandler, Action.REPLICATE.value, replStream);
            mHandler.sendMessageDelayed(reTryReplicationMsg, TimeUnit.SECONDS.toMillis(2));
        }
    }

    /**
     * Each loaded row contributes the String under "key" as a document id, and rows without one
     * are skipped. If the config is missing or on-demand replication is disabled, nothing is
     * scheduled, so ON_DEMAND stays idle until the next flush.
     */
    private void performOnDemandReplication(final ReplStreamType replStream, final Action action) {
        // only on demand documents will replicate
        ConfigDocument configDoc = mApp.getActiveEvent().getConfigDoc();
        if (configDoc != null && configDoc.isOnDemandReplicationEnabled()) {
            configDoc.getOnDemandReplicationSourceLoader()
                    .loadSource(new SourceConsumer() {
                        @Override
                        public void onSourceLoaded(List<Map<String, Object>> docsToReplicateData) {
                            Set<String> docsToReplicate = new HashSet<>();
                            for (Map<String, Object> map : docsToReplicateData) {
                                String docId = (String) map.get("key");
                                if (docId != null) {
                                    docsToReplicate.add(docId);
                                }
                            }
                            performSafeReplication(replStream, docsToReplicate, action);
                        }
                    });
        }
    }

    /**
     * Decides whether the stream's current replicator can keep going. Examples: a continuous
     * replicator that is IDLE while settings are still continuous counts as running and is only
     * rescheduled. A one-shot that has STOPPED is not running, so it is recreated. A continuous
     * one whose settings now name a non-continuous type is stopped and recreated. The next run is
     * always scheduled when nothing throws.
     */
    protected void performReplication(ReplStreamType replStream, Set<String> docsToReplicate) throws Exception {
        Replication repl = mReplicators.get(replStream);
        boolean restartRequired;

        if (repl != null) {
            boolean replicationRunning = repl.isRunning()
                    && ((repl.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE)
                    || (repl.isContinuous() && (repl.getStatus() == Replication.ReplicationStatus.REPLICATION_IDLE)));
            boolean switchFromContToRepeatedRequired = repl.isContinuous()
                    && !ReplicationData.ReplicationType.fromString(mReplSettings.getType())
                    .isContinuous();
            restartRequired = !replicationRunning || switchFromContToRepeatedRequired;
            if (restartRequired) {
                repl.stop();
            }
        } else restartRequired = false;

        if (repl == null || restartRequired) {
            if (replStream != ReplStreamType.ON_DEMAND) {
                repl = startReplication(replStream);
            } else {
                repl = startOnDemandReplication(replStream, docsToReplicate);
            }
            // startReplication can return null for invalid data. The null is stored anyway, and
            // ReplicatorsStatus attaches no listener to it.
            addReplicator(replStream, repl);
        }
        scheduleNextReplication(replStream);
    }

    /**
     * The delay is the repeat interval plus a random part in [0, interval) seconds. With an
     * interval of 60 the next run comes 60 to 119 seconds later, which spreads the streams apart.
     * The message object is the stream type, which unscheduleNextReplication matches.
     */
    protected void scheduleNextReplication(ReplStreamType docType) {
        int randomInterval = new Random().nextInt(mReplSettings.getRepeatInterval());
        long nextReplDelay = TimeUnit.SECONDS.toMillis(mReplSettings.getRepeatInterval() + randomInterval);
        Message msg = Message.obtain(mHandler, Action.REPLICATE.value, docType);
        mHandler.sendMessageDelayed(msg, nextReplDelay);
    }

    protected void unscheduleNextReplication(ReplStreamType type) {
        // removeMessages matches the object by identity. Each enum constant is a single instance,
        // so this removes every pending REPLICATE for that stream, including two-second retries.
        mHandler.removeMessages(Action.REPLICATE.value, type);
    }

    /**
     * Starts a one-shot replication for the given ids on the caller's thread. The result is not
     * stored in mReplicators, so it is neither tracked by ReplicatorsStatus nor rescheduled.
     * Returns null for a null or empty set, without an active event, or when the built data is
     * invalid.
     */
    public Replication startDocsReplication(Set<String> docsToReplicate) throws CouchbaseLiteException {
        Replication replication = null;
        if (docsToReplicate != null && !docsToReplicate.isEmpty() &&
                mApp.getActiveEvent() != null) {
            ReplicationData oneShotReplData = ReplicationData
                    .forDocIds(mReplSettings, docsToReplicate, mApp.getActiveEvent());
            replication = startReplication(oneShotReplData, null);
        }
        return replication;
    }

    protected Replication startOnDemandReplication(ReplStreamType replStream,
                                                   Set<String> docsToReplicate) throws Exception {
        ReplicationData replData = ReplicationData.forStreamTypeAndDocIds(mReplSettings, replStream,
                docsToReplicate, mApp.getActiveEvent());
        return startReplication(replData, replStream);
    }

    protected Replication startReplication(ReplStreamType replStream) throws Exception {
        ReplicationData replData = ReplicationData.forStreamType(mReplSettings, replStream,
                mApp.getActiveEvent());
        return startReplication(replData, replStream);
    }

    /**
     * Returns null for invalid data, so every caller must accept null. Headers are set before
     * start so that the first requests carry them.
     */
    private Replication startReplication(ReplicationData replData, ReplStreamType replStream) throws CouchbaseLiteException {
        if (!replData.isValid()) {
            return null;
        } else {
            Manager couchManager = mApp.getCouchbaseManager();
            // Couchbase Lite 1.1.0's Manager.getReplicator hands back any running replication of
            // the same remote database, whatever its filter, so each stream makes its own.
            Replication replicator = replData.newReplicator(couchManager);
            replicator.setHeaders(getAuthHeaders());
            replicator.start();
            return replicator;
        }
    }

    /**
     * Each header is added only when its source is present. X-Auth-Key is gated on the active
     * event, not on the key itself.
     */
    private Map<String, Object> getAuthHeaders() {
        Map<String, Object> headers = new HashMap<>();

        if (mApp.getActiveEvent() != null) {
            headers.put("X-Auth-Key", mApp.getActiveEvent().getAuthKey());
        }

        if (mApp.getUserAgent() != null) {
            headers.put("User-Agent", mApp.getUserAgent());
        }

        if (mApp.getEventXPrireRoId() != null) {
            headers.put("X-PrireRo-ID", mApp.getEventXPrireRoId());
        }

        return headers;
    }

    /**
     * Storing the replicator and registering it with ReplicatorsStatus happen together, so every
     * tracked replicator has a change listener and listeners hear onReplicatorsChanged.
     */
    private void addReplicator(ReplStreamType replStream, Replication replicator) {
        mReplicators.put(replStream, replicator);
        mReplicatorsStatus.addReplicator(replStream, replicator);
    }

    /**
     * The key is mapped to null instead of being removed, and the status readers skip such
     * entries. Listeners are told that the replicator set changed.
     */
    private void removeReplicator(ReplStreamType type, Replication repl) {
        if (repl != null) {
            repl.stop();
        }
        mReplicators.put(type, null);
        mReplicatorsStatus.removeReplicator();
    }

    protected class ReplicationHandler extends Handler {

        public ReplicationHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            Action action = Action.from(msg.what);
            switch (action) {
                case FLUSH:
                    if (mReplSettings != null) {
                        String[] replIds = msg.getData().getStringArray("ids");
                        List<ReplStreamType> streamTypesToFlush;
                        // No ids or an empty array means every stream used by the current sync
                        // mode. UPSTREAM and ON_DEMAND run in both modes.
                        if (replIds == null || replIds.length == 0) {
                            if (mReplSettings.isRcouchSyncEnabled()) {
                                streamTypesToFlush = Arrays.asList(ReplStreamType.SYNCSTREAM,
                                        ReplStreamType.UPSTREAM, ReplStreamType.ON_DEMAND);
                            } else {
                                streamTypesToFlush = Arrays.asList(ReplStreamType.GLOBAL,
                                        ReplStreamType.PERSONAL, ReplStreamType.UPSTREAM,
                                        ReplStreamType.ON_DEMAND);
                            }
                        } else {
                            streamTypesToFlush = new ArrayList<>();
                            for (String id : replIds) {
                                ReplStreamType type = ReplStreamType.from(id);
                                if (type != null) {
                                    streamTypesToFlush.add(type);
                                }
                            }
                        }

                        for (ReplStreamType type : streamTypesToFlush) {
                            // skip streams that don't apply to the current sync mode
                            if (mReplSettings.isRcouchSyncEnabled() && (type.equals(ReplStreamType.GLOBAL) ||
                                    type.equals(ReplStreamType.PERSONAL)) ||
                                    !mReplSettings.isRcouchSyncEnabled() && type.equals(ReplStreamType.SYNCSTREAM)) {
                                continue;
                            }
                            // The pending timer is cleared first because the run schedules a new
                            // one. Without that step a stream would end up with two timers.
                            unscheduleNextReplication(type);
                            runReplication(type, action);
                        }
                    }
                    break;
                case RELOAD:
                    loadReplSettings();
                    break;
                case REPLICATE:
                    ReplStreamType docType = (ReplStreamType) msg.obj;
                    runReplication(docType, action);
                    break;
                case START:
                    loadReplSettings();
                    // Drops any FLUSH already queued, including one that loadReplSettings just
                    // posted on a reload with changes, so exactly one flush follows the load.
                    removeMessages(Action.FLUSH.value);
                    flushReplications();
                    break;
                case STOP:
                    // Clears the whole queue, including every pending REPLICATE timer and retry.
                    // Then it stops each replicator and quits the looper, which ends the handler
                    // thread.
                    removeCallbacksAndMessages(null);
                    mHandler = null;
                    for (Replication replicator : mReplicators.values()) {
                        if (replicator != null) {
                            replicator.stop();
                        }
                    }
                    mReplicators.clear();
                    mHandlerThread.quit();
                    mHandlerThread = null;
                    break;
            }
        }
    }

    public class LocalBinder extends Binder {

        public ReplicationService getService() {
            return ReplicationService.this;
        }
    }

    /**
     * Combines the tracked replicators into one global status and progress count and decides when
     * to report that all replications have finished.
     */
    public class ReplicatorsStatus {

        /**
         * Starts as ACTIVE, so the first update that computes anything else is reported as a
         * change.
         */
        protected Replication.ReplicationStatus mCurrentReplicationStatus = Replication.ReplicationStatus.REPLICATION_ACTIVE;
        /**
         * The ranking runs IDLE 0, STOPPED 1, ACTIVE 2, OFFLINE 3, and the highest rank among the
         * replicators wins. For example, one IDLE and one ACTIVE replicator give ACTIVE.
         */
        protected Map<Replication.ReplicationStatus, Integer> mStatusPriorities = new HashMap<>();
        /**
         * Set only after the mandatory-document check succeeds. It is cleared whenever an update
         * starts from ACTIVE, so the finished event fires once per period of activity.
         */
        protected boolean allReplicationFinishedNotified = false;
        protected final String TAG = ReplicatorsStatus.class.getSimpleName();

        public ReplicatorsStatus() {
            mStatusPriorities.put(Replication.ReplicationStatus.REPLICATION_IDLE, 0);
            mStatusPriorities.put(Replication.ReplicationStatus.REPLICATION_STOPPED, 1);
            mStatusPriorities.put(Replication.ReplicationStatus.REPLICATION_ACTIVE, 2);
            mStatusPriorities.put(Replication.ReplicationStatus.REPLICATION_OFFLINE, 3);
        }

        public void addReplicator(final ReplStreamType type, final Replication replication) {
            if (replication != null) {
                // Each change event recomputes the global status and then passes the stream type
                // and replicator to every listener.
                replication.addChangeListener(new Replication.ChangeListener() {
                    @Override
                    public void changed(Replication.ChangeEvent event) {
                        //TODO better synchronization
                        synchronized (mCurrentReplicationStatus) {
                            updateStatus();
                            for (ReplicatorsStatusListener listener : mListeners.values()) {
                                listener.onReplicationStatusChanged(type, replication);
                            }
                        }
                    }
                });
            }

            if (mListeners != null) {
                for (ReplicatorsStatusListener listener : mListeners.values()) {
                    listener.onReplicatorsChanged();
                }
            }

        }

        public void removeReplicator() {
            if (mListeners != null) {
                for (ReplicatorsStatusListener listener : mListeners.values()) {
                    listener.onReplicatorsChanged();
                }
            }
        }

        /**
         * Sums completed and total changes over the non-null replicators and picks the
         * highest-ranked status. Any replicator with a last error forces OFFLINE, and since
         * nothing ranks above 3 that result stays OFFLINE. isContinuous becomes true once any
         * replicator is continuous.
         */
        public void updateStatus() {
            int replicatedDocs = 0;
            int totalDocs = 0;
            // Starts at OFFLINE with priority -1, so the first non-null replicator of any status
            // replaces it. If every slot is null, the result stays OFFLINE.
            Replication.ReplicationStatus finalStatus = Replication.ReplicationStatus.REPLICATION_OFFLINE;
            int finalStatusPriority = -1;
            boolean isContinuous = false;

            for (Replication replication : mReplicators.values()) {
                if (replication == null) continue;
                replicatedDocs += replication.getCompletedChangesCount();
                totalDocs += replication.getChangesCount();
                int priority = mStatusPriorities.get(replication.getStatus());
                if (!isContinuous) {
                    isContinuous = replication.isContinuous();
                } else {
                    isContinuous = true;
                }

                if (priority > finalStatusPriority) {
                    finalStatus = replication.getStatus();
                    finalStatusPriority = priority;
                }

                if (replication.getLastError() != null) {
                    finalStatus = Replication.ReplicationStatus.REPLICATION_OFFLINE;
                    finalStatusPriority = 3;
                }
            }

            // This reads the status from before this update, so the reset follows a period that
            // was ACTIVE.
            if (mCurrentReplicationStatus == Replication.ReplicationStatus.REPLICATION_ACTIVE) {
                allReplicationFinishedNotified = false;
            }

            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                // No network, or a network that is not connecting, overrides whatever the
                // replicators report.
                if (!isConnected) {
                    finalStatus = Replication.ReplicationStatus.REPLICATION_OFFLINE;
                }
            }

            if (mCurrentReplicationStatus != finalStatus) {
                mCurrentReplicationStatus = finalStatus;
                if (mListeners != null) {
                    for (ReplicatorsStatusListener listener : mListeners.values()) {
                        listener.onGlobalStatusChanged(mCurrentReplicationStatus);
                    }
                }

            }

            // && binds tighter than ||, so isContinuous only qualifies the OFFLINE branch.
            // Examples: 10 of 10 while IDLE or STOPPED runs the check. 5 of 5 while OFFLINE runs
            // it only if some replicator is continuous. 0 of 0 while OFFLINE does not.
            if ((mListeners != null) && !allReplicationFinishedNotified &&
                    (replicatedDocs == totalDocs) &&
                    ((mStatusPriorities.get(mCurrentReplicationStatus) < 2) ||
                            ((replicatedDocs != 0) && (mCurrentReplicationStatus == Replication.ReplicationStatus.REPLICATION_OFFLINE)) && isContinuous)) {
                new CheckMandatoryDocs() {
                    @Override
                    protected void onSuccess() {
                        allReplicationFinishedNotified = true;
                        for (ReplicatorsStatusListener listener : mListeners.values()) {
                            listener.onAllReplicationsFinished();
                        }
                    }
                }.execute();
            }

            if (mListeners != null) {
                for (ReplicatorsStatusListener listener : mListeners.values()) {
                    // Progress is not reported while the global status is OFFLINE.
                    if (mCurrentReplicationStatus == Replication.ReplicationStatus.REPLICATION_OFFLINE) {
                        continue;
                    }
                    listener.onProgressChanged(replicatedDocs, totalDocs);
                }
            }

        }

        /**
         * Adding with a key that is already present replaces the earlier listener.
         */
        public synchronized void addListener(String nav, ReplicatorsStatusListener listener) {
            mListeners.put(nav, listener);
        }

        public Replication.ReplicationStatus getCurrentReplicationStatus() {
            return mCurrentReplicationStatus;
        }

        public Map<ReplStreamType, Replication> getReplicators() {
            return ReplicationService.this.mReplicators;
        }

        public void removeListener(String nav) {
            mListeners.remove(nav);
        }
    }

    /**
     * Each value is the Message.what code used on the handler. from gives null for a code that
     * matches no constant.
     */
    public enum Action {
        FLUSH(1), RELOAD(2), REPLICATE(3), START(4), STOP(5);

        public int value;

        Action(int val) {
            value = val;
        }

        public static Action from(int val) {
            for (Action v : values()) {
                if (v.value == val) {
                    return v;
                }
            }
            return null;
        }
    }

    /**
     * Reads each document the event needs and throws the results away, so the check rests only on
     * whether a read throws.
     */
    private class CheckMandatoryDocs extends SimpleTask {

        @Override
        protected void doInBackground() throws Exception {

            PrireRoEvent event = mApp.getActiveEvent();
            PrireRoDatabase db = event.getDeviceDatabase();

            //Check for mandatory documents
            db.get(ConfigDocument.class, "config");
            db.get(NavDocument.class, "nav_spotman");
            db.get(Map.class, "i18n");

            // The home navigation document id depends on whether the manifest carries a home
            // blocks config.
            if (event.getManifest() != null && event.getManifest().getHomeBlocksConfig() != null) {
                db.get(NavDocument.class, "nav_home");
            } else {
                db.get(NavDocument.class, "nav_home1");
            }

        }

        @Override
        protected void onError(Throwable t) {
            // This override only logs and leaves allReplicationFinishedNotified untouched, so a
            // later update that meets the condition runs the check again.
            PrireRoLog.e(TAG, "Some mandatory docs are missing ", t);
        }
    }
}
