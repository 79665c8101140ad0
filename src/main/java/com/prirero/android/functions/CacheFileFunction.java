/*
 * Caches the file at a given URL in a background task, then runs the caller's "on" navigation
 * events: Fail on error, or Success with the cached file's URI. CacheTaskTracker keeps one loading
 * dispatcher per URL, shared across calls. A request for a URL that is already being cached starts
 * no new task and, when the HUD is on, only attaches its own loading fragment. Events are
 * delivered only once the app is visible.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dialogs.ErrorDialog;
import com.prirero.android.fragments.LoadingFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.NavEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

class CacheFileFunction extends UIPrireRoFunction {

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper();
    private static final String TAG = CacheFileFunction.class.getSimpleName();

    @Override
    public void execute(final Fragment root, final Activity activity) {

        // CacheParams is filled from the parameters; when it is null, nothing happens.
        CacheParams cacheParams = getParameters(CacheParams.class);
        if(cacheParams != null) {
            final String urlToCache = cacheParams.getUrlToCache();
            final List<NavEvent> onEvents = cacheParams.getNavEventSpecs();
            final boolean showLoadingIndicator = cacheParams.getShowLoadingIndicator();
            String loadingTitle = cacheParams.getLoadingTitle();

            // This is checked before getLoadingDispatcher below, so it reflects only tasks started
            // by earlier calls and not a dispatcher this call may register.
            boolean cacheTaskAlreadyRunning = UrlCacher.CacheTaskTracker.isLoadingDispatcherExists(urlToCache);

            final UrlCacher.LoadingStatusDispatcher<LoadingFragment> dispatcher;
            // With show_hud false, no loading fragment or dispatcher is created and the cacher
            // gets a null dispatcher.
            if (showLoadingIndicator) {
                final LoadingFragment loadingFragment = LoadingFragment.newInstance(false, loadingTitle);
                String s = "loading_fragment_" + loadingFragment.hashCode();
                FragmentHelper.addLoadingFragment(loadingFragment, activity);
                dispatcher = UrlCacher.CacheTaskTracker.getLoadingDispatcher(urlToCache, loadingFragment);
            } else {
                dispatcher = null;
            }

            // When a task for this URL is already running, this call ends here and its own events
            // never run; only the running task's events fire.
            if (!cacheTaskAlreadyRunning) {
                new SimpleTask() {

                    private String cachedFilePath;

                    @Override
                    protected void doInBackground() throws FileNotFoundException {
                        File cachedFile = null;
                        try {
                            // An IOException is only logged. FileHelper.validate then checks the
                            // result before its URI string is stored for onSuccess.
                            cachedFile = UrlCacher.getCachedFile(urlToCache, dispatcher);
                        } catch (IOException e) {
                            PrireRoLog.e(TAG, " Unable to cache: " + urlToCache, e);
                        }

                        FileHelper.validate(cachedFile);
                        // toURI gives a file: URI, so /data/a.pdf becomes file:/data/a.pdf, which
                        // Success events receive as cached_uri.
                        cachedFilePath = cachedFile.toURI().toString();
                    }

                    @Override
                    protected void onError(Throwable t) {
                        PrireRoLog.e(TAG, "File not cached: " + urlToCache, t);

                        // The dispatcher entry is removed first so that a new request for the same
                        // URL can start a fresh task.
                        UrlCacher.CacheTaskTracker.removeDispatcher(urlToCache);
                        // The receiver is read from the dispatcher at completion time rather than
                        // taken from the fragment created above.
                        final LoadingFragment currentLoadingFragment = dispatcher != null ? dispatcher.getLoadingStatusReceiver() : null;

                        // Events run when the HUD was off, or when the loading fragment is still
                        // attached. If that fragment was removed in the meantime, no events fire.
                        if (!showLoadingIndicator || (currentLoadingFragment != null && currentLoadingFragment.isAdded())) {
                            final LoadingFragment fragment = currentLoadingFragment;
                            AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                                @Override
                                public void onAppVisible(FragmentManager currentFragmentManager) {
                                    // no loading fragment exists when the HUD is hidden
                                    if ((onEvents == null || onEvents.isEmpty()) && fragment != null) {
                                        // The loading fragment is removed here only when there are
                                        // no events; with events it stays in place. Fail events
                                        // get an empty RenderValues.
                                        fragment.removeSelf();
                                    }

                                    NavEventsUtils.runEvents(onEvents, NavEvent.NavEventType.Fail, new RenderValues(), mApp);
                                }
                            });
                        }

                        // Separately from the events, an error dialog with the bundled
                        // general.network_expired text appears when the device is offline.
                        if(!NetworkHelper.isOnline()) {
                            ErrorDialog  errorDialog = new ErrorDialog();
                            errorDialog.show(TrHelper.getInstance().findBundled("general.network_expired"));
                        }
                    }

                    @Override
                    protected void onSuccess() {
                        UrlCacher.CacheTaskTracker.removeDispatcher(urlToCache);

                        final LoadingFragment currentLoadingFragment = dispatcher != null ? dispatcher.getLoadingStatusReceiver() : null;

                        // Same rule as in onError: events are skipped when a loading fragment was
                        // shown and is no longer attached.
                        if ( !showLoadingIndicator || (currentLoadingFragment != null && currentLoadingFragment.isAdded()) ) {
                            final LoadingFragment fragment = currentLoadingFragment;
                            AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                                @Override
                                public void onAppVisible(FragmentManager currentFragmentManager) {
                                    // no loading fragment exists when the HUD is hidden
                                    if ((onEvents == null || onEvents.isEmpty()) && fragment != null) {
                                        fragment.removeSelf();
                                    }

                                    RenderValues rv = new RenderValues();

                                    rv.put("cached_uri", cachedFilePath);

                                    NavEventsUtils.runEvents(onEvents, NavEvent.NavEventType.Success, rv, mApp);
                                }
                            });
                        }
                    }


                }.execute();
            }
        }
    }

    public static class CacheParams {
        @JsonProperty("url")
        String urlToCache;

        @JsonProperty("on")
        List<NavEvent> navEventSpecs;

        /**
         * Defaults to true when show_hud is absent from the parameters, because Jackson leaves
         * unset fields at their initial value.
         */
        @JsonProperty("show_hud")
        boolean showLoadingIndicator = true;

        @JsonProperty("loading_title")
        String loadingTitle;

        public String getUrlToCache() {
            return urlToCache;
        }

        public List<NavEvent> getNavEventSpecs() {
            return navEventSpecs;
        }

        public boolean getShowLoadingIndicator() {
            return showLoadingIndicator;
        }

        public String getLoadingTitle() {
            return loadingTitle;
        }
    }
}
