/*
 * Full-screen loading indicator that receives download progress through
 * UrlCacher.LoadingStatusReceiver. Byte counts may arrive off the UI thread, so they are posted to
 * it as text and a percentage, unless the fragment is indeterminate. The indeterminate flag and
 * the optional title are kept in the fragment arguments set by newInstance, so they survive
 * re-creation. Cancellation goes the other way: the receiver hands over an AtomicBoolean, held
 * only weakly, and requestDownloadingCancellation sets it to true.
 */
package com.prirero.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.views.LoadingFragmentView;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class LoadingFragment extends NavFragment<LoadingFragmentView> implements UrlCacher.LoadingStatusReceiver {
    private static final String TAG = LoadingFragment.class.getSimpleName();
    private static final String KEY_INDETERMINATE = "indeterminate";
    private static final String KEY_LOADING_TITLE = "loading_title";
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    /**
     * Held weakly so this fragment does not keep the tracker alive; once the tracker is collected,
     * a cancellation request does nothing.
     */
    private WeakReference<AtomicBoolean> mCancellationTrackerRef;

    LoadingFragmentView mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup loadingViewContainer = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_loading);
        mView = new LoadingFragmentView(this, getNavDoc(), loadingViewContainer);
        mView.setupViews();
        return loadingViewContainer;
    }

    @Override
    public void onBytesLoaded(final int current, final int total) {
        Activity currentActivity = getActivity();

        // Indeterminate mode ignores byte counts, and a detached fragment has no activity to post
        // to.
        if (isIndeterminate() || currentActivity == null) {
            return;
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread because the view may not exist yet when progress
                // arrives.
                if (mView != null) {
                    mView.setTextProgress(current, total);
                    // Computed in float and then truncated, so 512 of 2048 bytes gives 25.
                    int percentage = (int) (current * 100f / total);
                    mView.setProgress(percentage);
                }
            }
        });
    }

    @Override
    public void setCancellationTracker(AtomicBoolean cancellationTracker) {
        mCancellationTrackerRef = new WeakReference<>(cancellationTracker);
    }

    @Override
    protected void onReloadTriggered() {}

    @Override
    public NavDocument getNavDoc() {
        // Returns a new minimal document on each call, whose nav type is LoadingNav.
        return new LoadingNavDocument();
    }

    @Override
    public void setNavMenu() {}

    public void removeSelf() {
        // Removes this fragment with fade-in and fade-out animations; it goes through
        // getActivity(), so the fragment must be attached.
        getActivity().getFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.fade_in,  // enter
                        R.anim.fade_out  // exit
                )
                .remove(LoadingFragment.this)
                .commit();
    }

    public void requestDownloadingCancellation() {
        AtomicBoolean cancellationTracker = mCancellationTrackerRef.get();
        if (cancellationTracker != null) cancellationTracker.set(true);
    }

    /**
     * Stores a null title.
     */
    public static LoadingFragment newInstance(boolean indeterminate) {
        return newInstance(indeterminate, null);
    }

    public static LoadingFragment newInstance(boolean indeterminate, String loadingTitle) {
        LoadingFragment fragment = new LoadingFragment();

        Bundle args = new Bundle();
        args.putBoolean(KEY_INDETERMINATE, indeterminate);
        args.putString(KEY_LOADING_TITLE, loadingTitle);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected String getUserFlowFragmentName() {
        return "data loading";
    }

    public boolean isIndeterminate() {
        return getArguments().getBoolean(KEY_INDETERMINATE);
    }

    public String getLoadingTitle() {
        return getArguments().getString(KEY_LOADING_TITLE);
    }

    /**
     * Overrides only the nav type; everything else comes from NavDocument.
     */
    private static class LoadingNavDocument extends NavDocument {

        private static final long serialVersionUID = 2639269733428217284L;

        @Override
        public NavFragmentType getNavType() {
            return NavFragmentType.LoadingNav;
        }
    }

}
