/*
 * Replicates a set of documents once and then runs the "on" nav events of type Success or Fail.
 * Parameters bind to ReplicateParams by their JSON names. When success_on_exists holds, which is
 * the default, execute first checks whether every document already exists locally. If they all do,
 * Success events run at once; otherwise replicate is called. replicate can show a LoadingFragment
 * linked to OneTimeReplicationTracker by the doc id set, and starts a background replication only
 * when none is running for that set. The task polls the replicator every second, verifies the
 * documents, clears the tracker entry and runs events once the app is visible.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.replicator.Replication;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dialogs.ErrorDialog;
import com.prirero.android.fragments.LoadingFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.OneTimeReplicationTracker;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.NavEvent;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This function will start the replication for the list of documents give in the form of  list of id given in the parameter
 *
 * executed function :
 * - replication of a list of document
 * - run the success or fail navEvents given in the params
 */
class OneTimeReplicationFunction extends UIPrireRoFunction {
    private static final String TAG = OneTimeReplicationFunction.class.getSimpleName();
    protected static final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper ();

    private ServiceManager mServiceManager = ServiceManager.getInstance();
    PrireRoApplication mApp = PrireRoApplication.getInstance ();

    @Override
    public void execute(Fragment root, final Activity activity) {

        // Unparseable or missing parameters make the call a no-op.
        final ReplicateParams replicateParams = getParameters(ReplicateParams.class);
        if (replicateParams != null) {
            // Duplicates collapse, so ["a","b","a"] becomes {a,b}. "document_ids" is required,
            // because a null list makes the HashSet constructor throw NullPointerException.
            final HashSet<String> uniqueDocIds = new HashSet<>(replicateParams.getDocIds());
            final List<NavEvent> onEvents = replicateParams.getNavEventSpecs();
            final boolean alwaysConsiderAsSuccessIfDocsPresent = replicateParams.isAlwaysConsiderAsSuccessIfDocsPresent();
            // If any document is missing or unreadable, onError falls back to a full replicate. If
            // all are present, onSuccess runs the Success events without showing a loading
            // indicator.
            final SimpleTask checkDocsExistenceTask = new SimpleTask() {

                @Override
                protected void doInBackground() throws Exception {
                    validateDocsExistence(uniqueDocIds);
                }

                @Override
                protected void onError(Throwable t) {
                    replicate(root, replicateParams, activity);
                }

                @Override
                protected void onSuccess() {
                    NavEventsUtils.runEvents(onEvents, NavEvent.NavEventType.Success, new RenderValues(), mApp);
                }
            };

            // Only when the flag is false does the call go straight to replication, skipping the
            // local check.
            if (alwaysConsiderAsSuccessIfDocsPresent) {
                checkDocsExistenceTask.execute();
            } else {
                replicate(root, replicateParams, activity);
            }
        }
    }

    private void replicate(Fragment root, ReplicateParams replicateParams, final Activity activity) {
        // The set is rebuilt here because replicate is also reached from execute's existence-check
        // task.
        final HashSet<String> uniqueDocIds = new HashSet<>(replicateParams.getDocIds());
        final List<NavEvent> onEvents = replicateParams.getNavEventSpecs();
        final boolean showLoadingIndicator = replicateParams.getShowLoadingIndicator();
        final String loadingTitle = replicateParams.getLoadingTitle();

        //Check if the replication of this doc ids has already a loading fragment running
        final boolean replicationAlreadyRunning = OneTimeReplicationTracker.isLoadingDispatcherExists(uniqueDocIds);

        // The running check above is taken before this request's dispatcher is obtained from the
        // tracker. The dispatcher stays null when show_hud is false, and each later use is guarded
        // by showLoadingIndicator or a null check.
        final UrlCacher.LoadingStatusDispatcher<LoadingFragment> dispatcher;
        if (showLoadingIndicator) {
            final LoadingFragment loadingFragment = LoadingFragment.newInstance(true, loadingTitle);
            final String tag = "loading_fragment_" + loadingFragment.hashCode();
            FragmentHelper.addLoadingFragment(loadingFragment, activity);
            dispatcher = OneTimeReplicationTracker.getLoadingDispatcher(uniqueDocIds, loadingFragment);
        } else {
            dispatcher = null;
        }

        // When a replication for the same id set is already running, no task is started. This call
        // then only adds its loading fragment and obtains a dispatcher for it.
        if (!replicationAlreadyRunning) {
            final UrlCacher.LoadingStatusDispatcher<LoadingFragment> finalDispatcher = dispatcher;
            SimpleTask docsLoadingTask = new SimpleTask() {

                @Override
                protected void doInBackground() throws CouchbaseLiteException, InterruptedException, IOException {
                    // The loop below relies on the status reading REPLICATION_ACTIVE until the
                    // replicator finishes.
                    Replication replicator = mServiceManager.startDocsReplication(uniqueDocIds);

                    //Stop the replication if cancel or network expired
                    // Couchbase Lite 1.1.0 starts the replicator on its own executor, so isRunning() is still
                    // false right after start; the status counts a replicator not started yet as active.
                    while (replicator.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE) {
                        // The loop stops when the device goes offline or the HUD asks for
                        // cancellation. showLoadingIndicator is tested first, so the null
                        // dispatcher is never touched without a HUD. With one-second polling, a
                        // stop can lag by up to about a second.
                        if (!NetworkHelper.isOnline() || (showLoadingIndicator && finalDispatcher.isCancellationRequested())) {
                            replicator.stop();
                            break;
                        }
                        Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                    }

                    // Failure is thrown here only when success_on_exists is false. With it true,
                    // an error or lost network still ends in validateDocsExistence. For example,
                    // with ids {a,b}, a replicator error and both documents stored locally, the
                    // task succeeds; if b is missing, the check's exception leads to onError.
                    if ((replicator.getLastError() != null || !NetworkHelper.isOnline()) && !replicateParams.isAlwaysConsiderAsSuccessIfDocsPresent()) {
                        throw new IOException("One Time Replication failed", replicator.getLastError());
                    } else {
                        validateDocsExistence(uniqueDocIds);
                    }
                }

                @Override
                protected void onError(Throwable t) {
                    PrireRoLog.e(TAG, "documents not replicated: " + uniqueDocIds, t);
                    // The tracker entry is removed before anything else, so a later request for
                    // the same ids starts a fresh replication.
                    OneTimeReplicationTracker.removeDispatcher(uniqueDocIds);

                    LoadingFragment currentLoadingFragment = null;
                    if (finalDispatcher != null) {
                        currentLoadingFragment = finalDispatcher.getLoadingStatusReceiver();
                    }

                    // Events run when there was no HUD or the HUD is still attached. If the
                    // loading fragment was already removed, for instance after a cancel, no Fail
                    // events run.
                    if (!showLoadingIndicator || (currentLoadingFragment != null && currentLoadingFragment.isAdded())) {
                        final LoadingFragment fragment = currentLoadingFragment;
                        // Running the events is deferred until AppHelper reports the activity
                        // visible.
                        AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                            @Override
                            public void onAppVisible(FragmentManager currentFragmentManager) {
                                // The HUD is removed here only when there are no events to run;
                                // otherwise it is left in place.
                                if ((onEvents == null || onEvents.isEmpty()) && fragment != null) {
                                    fragment.removeSelf();
                                }
                                //onError of the replication or the network is not online, run the fail event
                                NavEventsUtils.runEvents(onEvents, NavEvent.NavEventType.Fail, new RenderValues(), mApp);
                            }
                        });
                    }

                    // The network-expired dialog appears whenever the device is offline at this
                    // point, whatever the HUD or event state.
                    if (!NetworkHelper.isOnline()) {
                        new ErrorDialog().show(TrHelper.getInstance().findBundled("general.network_expired"));
                    }
                }

                @Override
                protected void onSuccess() {
                    // As in onError, the tracker entry is cleared first, and the same HUD check
                    // decides whether the Success events run.
                    OneTimeReplicationTracker.removeDispatcher(uniqueDocIds);

                    LoadingFragment currentLoadingFragment = null;
                    if (finalDispatcher != null) {
                        currentLoadingFragment = finalDispatcher.getLoadingStatusReceiver();
                    }

                    if (!showLoadingIndicator || (currentLoadingFragment != null && currentLoadingFragment.isAdded())) {
                        final LoadingFragment fragment = currentLoadingFragment;
                        AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                            @Override
                            public void onAppVisible(FragmentManager currentFragmentManager) {
                                if ((onEvents == null || onEvents.isEmpty()) && fragment != null) {
                                    fragment.removeSelf();
                                }
                                NavEventsUtils.runEvents(onEvents, NavEvent.NavEventType.Success, new RenderValues(), mApp);
                            }
                        });
                    }
                }
            };

            docsLoadingTask.execute();
        }
    }

    /**
     * The fetched documents are discarded. The check passes only if every get returns without
     * throwing, so one failing id aborts it, and an empty set passes at once.
     */
    private void validateDocsExistence(HashSet<String> uniqueDocIds) throws IOException {

        PrireRoDatabase eventDatabase = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();

        for (String docId : uniqueDocIds) {
            eventDatabase.get(PrireRoDocument.class, docId);
        }
    }

    /**
     * Jackson target for the function parameters. When absent, show_hud and success_on_exists
     * default to true, while document_ids, "on" and loading_title default to null.
     */
    public static class ReplicateParams {
        @JsonProperty(value = "document_ids")
        List<String> mDocIds;

        @JsonProperty (value = "on")
        List<NavEvent> mNavEventSpecs;

        @JsonProperty(value = "show_hud")
        boolean showLoadingIndicator = true;

        @JsonProperty(value = "loading_title")
        String loadingTitle;

        @JsonProperty(value = "success_on_exists")
        boolean alwaysConsiderAsSuccessIfDocsPresent = true;

        public List<String> getDocIds() {
            return mDocIds;
        }

        public boolean getShowLoadingIndicator() {
            return showLoadingIndicator;
        }

        public List<NavEvent> getNavEventSpecs() {
            return mNavEventSpecs;
        }

        public String getLoadingTitle() {
            return loadingTitle;
        }

        public boolean isAlwaysConsiderAsSuccessIfDocsPresent() {
            return alwaysConsiderAsSuccessIfDocsPresent;
        }
    }
}
