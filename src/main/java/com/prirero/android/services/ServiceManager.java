/*
 * Singleton that binds the replication, notification and beacons dispatcher services to the
 * application and forwards calls to whichever of them is connected. All state is guarded by the
 * instance lock. Each ServiceConnection sets its service reference under that lock and then runs
 * the queued callbacks outside it, so a callback can call back into the manager. Sleeping and
 * waking only bind and unbind the replication service. No method here unbinds the notification
 * service, and the beacons dispatcher is started and stopped separately. The config document links
 * the notification service to broadcast reload triggers.
 */
package com.prirero.android.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Status;
import com.couchbase.lite.replicator.Replication;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.delayed.SimpleDelayedAppReloadReceiver;
import com.prirero.android.listeners.BeaconsServiceCallBack;
import com.prirero.android.listeners.ReplicationServicesCallBack;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Process-wide facade over the background services. The services are bound through the
 * application context, so the bindings outlive any activity; calls are handed on to the bound
 * service and dropped (or deferred, for the connection callbacks) while it is not bound.
 * <p/>
 * The manager starts asleep: {@link #wakeup()} binds the replication service, which then loads
 * the replication settings of the active event and flushes every stream; {@link #sleep()} unbinds
 * it, which stops every replicator.
 */
public class ServiceManager {

    protected static final String TAG = ServiceManager.class.getSimpleName();

    /**
     * Created lazily in getInstance, under the class lock.
     */
    private static ServiceManager instance;

    /**
     * This is captured when the singleton is created, so the application instance must exist by
     * the first getInstance call.
     */
    protected final PrireRoApplication mApp = PrireRoApplication.getInstance();

    /**
     * A service reference is non-null only while that service is connected. Its bound flag can be
     * true while the reference is still null, during the binding.
     */
    protected ReplicationService mReplicationService;
    protected NotificationService.NotificationServiceBinder mNotificationService;
    protected BeaconsDispatcherService mBeaconsDispatcherService;

    /**
     * Kept after the replication service is unbound, so callers removing their listeners still
     * reach the (static) listener map.
     */
    protected ReplicationService.ReplicatorsStatus mReplicatorsStatus;

    /**
     * Each bound flag records a bindService request that succeeded. The flag is reset when
     * bindService returns false and cleared on unbind.
     */
    protected boolean mReplicationBound = false;
    protected boolean mNotificationBound = false;
    protected boolean mBeaconsDispatcherBound = false;

    /**
     * mSleeping starts true, so flushes before the first wakeup are skipped. mSleepPending records
     * a sleep that was deferred while mNewEventReplicating was set.
     */
    protected boolean mSleeping = true;
    protected boolean mNewEventReplicating = false;
    protected boolean mSleepPending = false;

    /**
     * Callbacks wait here while the matching service is not connected. Each connection drains its
     * list once, so a queued callback runs at most once.
     */
    protected final List<ReplicationServicesCallBack> mReplicationCallBacks = new ArrayList<>();
    protected final List<BeaconsServiceCallBack> mBeaconsCallBacks = new ArrayList<>();

    /**
     * The last config document given to loadConfigDocument; it is used when a notification reload
     * has to wait for the notification service to connect.
     */
    protected ConfigDocument mConfigDoc;
    protected boolean mNotificationsReloadPending = false;
    protected BaseAppReloadReceiver mConfigDocUpdateReceiver;

    protected final ServiceConnection mReplicationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            List<ReplicationServicesCallBack> callBacks;
            synchronized (ServiceManager.this) {
                // A connection arriving after the service was unbound again is ignored.
                if (!mReplicationBound) {
                    return;
                }
                // A null binder leaves mReplicationService null and keeps the queued callbacks for
                // a later connection.
                if (binder == null) {
                    PrireRoLog.w(TAG, "Replication service bound without a binder: " + name);
                    return;
                }
                mReplicationService = ((ReplicationService.LocalBinder) binder).getService();
                mReplicatorsStatus = mReplicationService.getReplicatorsStatus();
                // Loads the settings of the active event and flushes every stream.
                mReplicationService.startReplication();
                // The queue is copied and cleared under the lock, then run outside it. A callback
                // that calls addServiceConnectedCallBack therefore runs at once instead of being
                // queued into the list being drained.
                callBacks = new ArrayList<>(mReplicationCallBacks);
                mReplicationCallBacks.clear();
            }
            PrireRoLog.i(TAG, "Replication service connected");
            for (ReplicationServicesCallBack callBack : callBacks) {
                callBack.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only called when the service's process goes away; the binding stays and the system
            // connects it again, which starts replication again.
            synchronized (ServiceManager.this) {
                // mReplicationBound is left true, so the reconnection passes the bound check in
                // onServiceConnected. Callbacks added until then are queued and run on that
                // reconnection.
                mReplicationService = null;
            }
        }
    };

    protected final ServiceConnection mNotificationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            boolean reloadNotifications;
            synchronized (ServiceManager.this) {
                // No bound-flag check is needed here, since no method of this class unbinds the
                // notification service.
                if (binder == null) {
                    PrireRoLog.w(TAG, "Notification service bound without a binder: " + name);
                    return;
                }
                mNotificationService = (NotificationService.NotificationServiceBinder) binder;
                // The pending flag is read and cleared under the lock, so a reload requested by
                // loadConfigDocument before the connection runs exactly once.
                reloadNotifications = mNotificationsReloadPending;
                mNotificationsReloadPending = false;
            }
            PrireRoLog.i(TAG, "Notification service connected");
            // A config document loaded before the binding completed schedules its notifications now.
            if (reloadNotifications) {
                mNotificationService.reloadLocalNotifications(mConfigDoc);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (ServiceManager.this) {
                mNotificationService = null;
            }
        }
    };

    protected final ServiceConnection mBeaconsDispatcherConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            List<BeaconsServiceCallBack> callBacks;
            synchronized (ServiceManager.this) {
                // A connection that arrives after stopBeaconsDispatcherService has cleared the
                // bound flag is ignored, so a stopped dispatcher is not picked up again.
                if (!mBeaconsDispatcherBound) {
                    return;
                }
                if (binder == null) {
                    PrireRoLog.w(TAG, "Beacons dispatcher service bound without a binder: " + name);
                    return;
                }
                mBeaconsDispatcherService = ((BeaconsDispatcherService.LocalBinder) binder).getService();
                // This is the same copy-and-clear as in the replication connection, so each
                // beacons callback runs once.
                callBacks = new ArrayList<>(mBeaconsCallBacks);
                mBeaconsCallBacks.clear();
            }
            PrireRoLog.i(TAG, "Beacons dispatcher service connected");
            for (BeaconsServiceCallBack callBack : callBacks) {
                callBack.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (ServiceManager.this) {
                mBeaconsDispatcherService = null;
            }
        }
    };

    /**
     * The constructor is private, so the only instance comes from getInstance.
     */
    private ServiceManager() {
    }

    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /* sleeping and waking */

    /**
     * Binds the replication service, which starts replicating the active event once connected.
     * When already awake, replication is started again so the settings of the (possibly new)
     * active event are reloaded and every stream is flushed.
     */
    public synchronized void wakeup() {
        PrireRoLog.i(TAG, "Waking up");
        // Clearing mSleepPending cancels a sleep deferred by sleep(), so the later end of a new
        // event's load does not put the manager back to sleep.
        mSleeping = false;
        mSleepPending = false;
        bindNotificationService();
        // The flag is set before bindService because the connection callback drops connections
        // while it is false. When the service is already bound but still connecting, neither
        // branch acts; onServiceConnected starts replication when it arrives.
        if (!mReplicationBound) {
            mReplicationBound = true;
            if (!mApp.bindService(new Intent(mApp, ReplicationService.class), mReplicationConnection,
                    Context.BIND_AUTO_CREATE)) {
                mReplicationBound = false;
                PrireRoLog.e(TAG, "Unable to bind the replication service");
            }
        } else if (mReplicationService != null) {
            mReplicationService.startReplication();
        }
    }

    /**
     * Unbinds the replication service, which stops every replicator. While a new event is being
     * loaded for the first time the sleep is held back until {@link #setNewEventReplicating(boolean)}
     * reports the end of that load, so the first download is not cut off.
     */
    public synchronized void sleep() {
        // Example: sleep() during the first load only sets mSleepPending.
        // setNewEventReplicating(false) later calls sleep() again, which then goes ahead.
        if (mNewEventReplicating) {
            PrireRoLog.i(TAG, "New event is replicating, sleeping once it is loaded");
            mSleepPending = true;
            return;
        }
        PrireRoLog.i(TAG, "Going to sleep");
        mSleeping = true;
        if (mReplicationBound) {
            // Unbinding leaves mReplicatorsStatus as it is, and mReplicationCallBacks stay queued
            // for the next wakeup.
            mApp.unbindService(mReplicationConnection);
            mReplicationBound = false;
            mReplicationService = null;
        }
    }

    public synchronized boolean isSleeping() {
        return mSleeping;
    }

    /**
     * Marks whether a new event's first load is running. Ending the load while a sleep is pending
     * performs that sleep now, under the same lock.
     */
    public synchronized void setNewEventReplicating(boolean newEventReplicating) {
        mNewEventReplicating = newEventReplicating;
        if (!newEventReplicating && mSleepPending) {
            mSleepPending = false;
            sleep();
        }
    }

    /* replication */

    /**
     * Runs the callback once the replication service is connected: right away when it already
     * is, otherwise on the main thread when the binding completes.
     */
    public void addServiceConnectedCallBack(ReplicationServicesCallBack callBack) {
        // The check happens under the lock but the callback runs outside it, so the callback may
        // call into the manager. When it is queued instead, onServiceConnected runs it.
        synchronized (this) {
            if (mReplicationService == null) {
                mReplicationCallBacks.add(callBack);
                return;
            }
        }
        callBack.onServiceConnected();
    }

    public synchronized ReplicationService.ReplicatorsStatus getReplicatorsStatus() {
        return mReplicatorsStatus;
    }

    public synchronized void reloadReplicationSettings() {
        // While not bound there is nothing to reload: the settings are loaded on connection.
        if (mReplicationService != null) {
            mReplicationService.reloadReplicationSettings();
        }
    }

    public void flushReplication(ReplStreamType streamType) {
        // A single stream is flushed by its id; for example, PERSONAL becomes "personal".
        flushReplications(Collections.singletonList(streamType.toString()), false);
    }

    public void flushReplications() {
        flushReplications(false);
    }

    public void flushReplications(boolean force) {
        flushReplications(null, force);
    }

    /**
     * Flushes the given streams (every stream of the current mode for null). While sleeping the
     * flush is skipped unless forced, in which case the manager wakes up, and connecting flushes
     * every stream. While the binding is still in progress nothing is needed for the same reason.
     */
    public synchronized void flushReplications(List<String> streamIds, boolean force) {
        if (mReplicationService != null) {
            mReplicationService.flushReplications(streamIds);
        } else if (mSleeping) {
            if (force) {
                // Calling wakeup here is allowed while the lock is held, because both methods
                // synchronize on this same instance and Java locks are reentrant.
                wakeup();
            } else {
                PrireRoLog.v(TAG, "Sleeping, flush of " + streamIds + " skipped");
            }
        }
    }

    /**
     * One-shot replication of the given documents; the caller follows the returned replicator.
     */
    public Replication startDocsReplication(Set<String> docIds) throws CouchbaseLiteException {
        ReplicationService replicationService;
        // The service is read under the lock and used outside it, so the call into the service
        // does not hold the manager's lock.
        synchronized (this) {
            replicationService = mReplicationService;
        }
        if (replicationService == null) {
            // A service that is not connected, whether asleep or still binding, makes this fail
            // with INTERNAL_SERVER_ERROR instead of queueing the request.
            throw new CouchbaseLiteException("Replication service is not running", Status.INTERNAL_SERVER_ERROR);
        }
        return replicationService.startDocsReplication(docIds);
    }

    /* changes feed */

    public void startChangesFeed() {
        // The call is handed to the ChangesFeed singleton and is not tied to the sleep state here.
        ChangesFeed.getInstance().startChangesFeed();
    }

    public void stopChangesFeed() {
        ChangesFeed.getInstance().stopChangesFeed();
    }

    /* notifications and the config document */

    public synchronized NotificationService.NotificationServiceBinder getNotificationService() {
        return mNotificationService;
    }

    /**
     * A second call while bound does nothing. On failure the flag is reset, so the next call tries
     * again.
     */
    protected synchronized void bindNotificationService() {
        if (!mNotificationBound) {
            mNotificationBound = true;
            if (!mApp.bindService(new Intent(mApp, NotificationService.class), mNotificationConnection,
                    Context.BIND_AUTO_CREATE)) {
                mNotificationBound = false;
                PrireRoLog.e(TAG, "Unable to bind the notification service");
            }
        }
    }

    /**
     * Takes the config document of the active event: its local notifications are scheduled, and
     * scheduled again whenever one of the reload triggers of their data source is broadcast.
     */
    public synchronized void loadConfigDocument(ConfigDocument configDoc) {
        // The previous receiver is removed and any pending reload is dropped first, so only the
        // newest document's triggers stay registered.
        unregisterConfigDocUpdateReceiver();
        mConfigDoc = configDoc;
        // A null document, or one with local notifications turned off, stops here and leaves no
        // receiver. This method does not clear notifications that were already scheduled.
        if (configDoc == null || !configDoc.isLocalNotificationsEnabled()) {
            return;
        }

        bindNotificationService();
        // If the service is already connected, notifications reload now. Otherwise the flag makes
        // the connection callback reload them with mConfigDoc.
        if (mNotificationService != null) {
            mNotificationService.reloadLocalNotifications(configDoc);
        } else {
            mNotificationsReloadPending = true;
        }

        mConfigDocUpdateReceiver = new SimpleDelayedAppReloadReceiver() {
            @Override
            protected void onReloadTriggered() {
                // The service is fetched through the synchronized getter because the broadcast
                // arrives later, outside this method's lock.
                NotificationService.NotificationServiceBinder notificationService = getNotificationService();
                if (notificationService != null) {
                    // Reads the config document of the active event, which the changes feed keeps
                    // up to date.
                    notificationService.reloadLocalNotifications();
                }
            }
        };
        // Only local broadcasts reach this receiver, and its filter is built from the document's
        // reload triggers, so other triggers never reach it.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mConfigDocUpdateReceiver,
                new AppReloadFilter(configDoc.getLocalNotificationsReloadTriggers()));
    }

    public synchronized void unregisterConfigDocUpdateReceiver() {
        if (mConfigDocUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mConfigDocUpdateReceiver);
            mConfigDocUpdateReceiver = null;
        }
        // A pending reload is dropped too, so a connection arriving after this does not schedule
        // notifications for a document that was replaced or cleared.
        mNotificationsReloadPending = false;
    }

    /* beacons */

    /**
     * Starts and binds the beacons dispatcher. Scripts hear of it through
     * AsBeaconsManager once the service has connected to the beacon library.
     */
    public synchronized void startBeaconsDispatcherService() {
        // Already bound means already started, so a second call neither starts nor binds again.
        if (mBeaconsDispatcherBound) {
            return;
        }
        Intent intent = new Intent(mApp, BeaconsDispatcherService.class);
        // The service is started as well as bound, so it keeps running apart from the binding
        // until it is stopped.
        mApp.startService(intent);
        mBeaconsDispatcherBound = true;
        if (!mApp.bindService(intent, mBeaconsDispatcherConnection, Context.BIND_AUTO_CREATE)) {
            mBeaconsDispatcherBound = false;
            PrireRoLog.e(TAG, "Unable to bind the beacons dispatcher service");
        }
    }

    /**
     * Releases ranging and Bluetooth, then lets the service stop; its destruction is reported to
     * scripts by the service itself.
     */
    public synchronized void stopBeaconsDispatcherService() {
        // A connected service stops itself after releasing its resources; otherwise stopService
        // ends a service that was started but never connected.
        if (mBeaconsDispatcherService != null) {
            mBeaconsDispatcherService.releaseResourcesAndStopSelf();
        } else {
            mApp.stopService(new Intent(mApp, BeaconsDispatcherService.class));
        }
        if (mBeaconsDispatcherBound) {
            mApp.unbindService(mBeaconsDispatcherConnection);
            mBeaconsDispatcherBound = false;
        }
        // The reference is cleared after unbinding and the queued callbacks are dropped, so
        // callbacks added before a stop never run for that start.
        mBeaconsDispatcherService = null;
        mBeaconsCallBacks.clear();
    }

    /**
     * Started means connected and stopped means not bound, so between bindService and the
     * connection both methods return false.
     */
    public synchronized boolean isBeaconsDispatcherStarted() {
        return mBeaconsDispatcherService != null;
    }

    public synchronized boolean isBeaconsDispatcherStopped() {
        return !mBeaconsDispatcherBound;
    }

    public synchronized BeaconsDispatcherService getBeaconsDispatcherService() {
        return mBeaconsDispatcherService;
    }

    /**
     * Runs the callback once the beacons dispatcher is bound: right away when it already is,
     * otherwise when the binding completes.
     */
    public void addServiceConnectedCallBack(BeaconsServiceCallBack callBack) {
        synchronized (this) {
            // Queued callbacks run when the dispatcher connects, or are discarded by
            // stopBeaconsDispatcherService.
            if (mBeaconsDispatcherService == null) {
                mBeaconsCallBacks.add(callBack);
                return;
            }
        }
        callBack.onServiceConnected();
    }
}
