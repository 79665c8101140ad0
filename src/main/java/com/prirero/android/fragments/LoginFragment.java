/*
 * Login screen that fills a pager from ActivationInfo. If no info is held when the view is
 * created, it loads it in the background: the full activation info when online, a fallback
 * configuration when offline, both with cached translations. The loaded info stays in a field, so
 * a later onCreateView reuses it without loading. The screen hides the action bar, sets the
 * soft-input mode to pan while shown and back to resize on destroy, and leaves screen breadcrumbs
 * on start, stop and destroy.
 */
package com.prirero.android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.prirero.android.R;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.ActivationHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.ActivationInfo;
import com.prirero.android.reporting.utils.CrittercismUtils;
import com.prirero.android.ui.views.LoginFragmentView;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;

public class LoginFragment extends CoreFragment {
    private static final String BREAD_CRUMB_NAME = "log-in";
    protected LoginFragmentView mView;
    protected ActivationInfo activationInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        CrittercismUtils.leaveOpenScreenBreadcrumb(BREAD_CRUMB_NAME);
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_login, null);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mView = new LoginFragmentView(this, layout);

        if (activationInfo != null) {
            mView.setPager(activationInfo);
            // When DeviceHelper.isJellyBeanMR1() is false, the same info is applied to the pager
            // once more, 500 ms after the first call.
            if (!DeviceHelper.isJellyBeanMR1()) {
                mView.getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mView.setPager(activationInfo);
                    }
                }, 500);
            }
        } else {
            // Network state picks the source. The result is written to the field on the background
            // thread and read in onSuccess.
            new SimpleTask() {
                @Override
                protected void doInBackground() throws IOException {
                    if (NetworkHelper.isOnline()) {
                        activationInfo = ActivationHelper.loadActivationInfoWithCachedi18n();
                    } else {
                        activationInfo = ActivationHelper.getLoginConfigurationFallbackWithCachedi18n();
                    }
                }

                @Override
                protected void onError(final Throwable t) {
                    PrireRoLog.w(TAG, "Unable to load login config fallback [1721]", t);
                    ErrorUiNotifier.showDialogBundled(1721, "activation.login_conf_failed");
                }

                @Override
                protected void onSuccess() {
                    // A null result leaves the pager unset.
                    if (activationInfo != null) {
                        mView.setPager(activationInfo);
                    }
                }
            }.execute();
        }

        return mView.getView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mView.configChange(newConfig);
        // Marks the splash as not yet rendered after the configuration change, before the views
        // are themed again.
        mView.getViewHolder().splash.setAlreadyRendered(false);
        mView.reThemeViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden both on resume and in setNavMenu, so the bar stays hidden whichever of them runs
        // last.
        getActionBar().hide();
    }

    @Override
    public void onStop() {
        CrittercismUtils.leaveOpenScreenBreadcrumb(BREAD_CRUMB_NAME);
        super.onStop();
    }

    @Override
    public void setNavMenu() {
        getActionBar().hide();
    }

    @Override
    public void onDestroy() {
        CrittercismUtils.leaveCloseScreenBreadcrumb(BREAD_CRUMB_NAME);
        // Restores resize mode, undoing the pan mode set in onCreateView.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mView.onDestroy();
        super.onDestroy();
    }
}
