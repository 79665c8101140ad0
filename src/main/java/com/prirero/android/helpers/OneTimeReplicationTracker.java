package com.prirero.android.helpers;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OneTimeReplicationTracker {

    /**
     * Keys are document sets, so lookups depend on Set equality and hashCode; a set changed after
     * registration will not be found again.
     */
    private static ConcurrentHashMap<Set<String>, UrlCacher.LoadingStatusDispatcher> mActiveDispatchers = new ConcurrentHashMap<Set<String>, UrlCacher.LoadingStatusDispatcher>();

    private OneTimeReplicationTracker() {
    }

    /**
     * Get loading dispatcher for given set of docs and attach this fragment to listen for download updates
     *
     * @param docsToReplicate   set of docs which replication waiting for.
     * @param loadingFragment   receiver to attach to the dispatcher
     * @return the existing or newly created dispatcher
     */
    public static synchronized UrlCacher.LoadingStatusDispatcher getLoadingDispatcher(Set<String> docsToReplicate, UrlCacher.LoadingStatusReceiver loadingFragment) {
        // Synchronised so get-or-create is atomic and every caller for the same set of docs shares
        // one dispatcher.
        UrlCacher.LoadingStatusDispatcher cancelReplicationDispatcher = mActiveDispatchers.get(docsToReplicate);
        if (cancelReplicationDispatcher == null) {
            cancelReplicationDispatcher = new UrlCacher.LoadingStatusDispatcher<>();
            mActiveDispatchers.put(docsToReplicate, cancelReplicationDispatcher);
        }

        // The receiver is attached to both new and existing dispatchers.
        cancelReplicationDispatcher.attach(loadingFragment);
        return cancelReplicationDispatcher;
    }

    /**
     * For given set of docs will remove existing dispatcher
     *
     * @param docsToReplicate set of docs the dispatcher was registered for
     */
    public static synchronized void removeDispatcher(Set<String> docsToReplicate) {
        // Drops only the registry entry; receivers already attached to that dispatcher are not
        // detached here.
        mActiveDispatchers.remove(docsToReplicate);
    }

    public static synchronized boolean isLoadingDispatcherExists(Set<String> docsToReplicate) {
        return mActiveDispatchers.containsKey(docsToReplicate);
    }

}
