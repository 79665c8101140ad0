/*
 * Hosts a navigation document in a WebView and ties the page to the fragment lifecycle. onResume
 * installs the URL listener and JS only when a document is present, then resumes the WebView.
 * onPause mirrors this: it releases JS, marks the view inactive and pauses the WebView.
 * PrireRoWebViewPageListener decides which URLs stay in the WebView, hands others to an external
 * app, and runs app URLs as PrireRoFunction objects.
 */
package com.prirero.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.prirero.android.R;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.ui.views.WebViewFragmentView;
import com.prirero.android.utils.PrireRoLog;

public class WebViewNavFragment extends NavFragment<WebViewFragmentView> {
    protected static final String TAG = WebViewNavFragment.class.getSimpleName();

    protected WebViewFragmentView mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_webview_nav);
        mView = new WebViewFragmentView(this, getNavDoc(), view);
        mView.setFragmentViewContainer(container);
        mView.setupViews();
        return mView.getView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // mView is null until onCreateView has run, so resume and pause skip all work before then.
        if(mView != null) {
            if (getNavDoc() != null) {
                mView.setOnUrlRequestedListener(new PrireRoWebViewPageListener());
                mView.loadJs();
            }

            if (mView.getWebView() != null) {
                mView.getWebView().onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(mView != null) {
            if (getNavDoc() != null) {
                mView.releaseJs();
            }

            mView.setWebViewInactive();

            if (mView.getWebView() != null) {
                mView.getWebView().onPause();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the listener so the web view no longer holds this fragment's inner listener once
        // the view is gone.
        mView.setOnUrlRequestedListener(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onReloadTriggered() {
        mView.getWebView().reload();
    }

    @Override
    public void setNavMenu() {
    }

    public WebView getWebView() {
        return mView != null ? mView.getWebView() : null;
    }

    class PrireRoWebViewPageListener implements PrireRoWebView.WebViewPageListener {
        @Override
        public boolean checkUrlAllowed(String url) {
            if( url.contains("callback=")
                    || url.startsWith("http://" + mApp.getDeviceServer().getHost())
                    || url.startsWith("https://" + mApp.getDeviceServer().getHost())) {
                return true;
            }
            else if( getNavDoc() != null
                    && url.startsWith("http")) {
                if(getNavDoc().getWebviewRedirectAllowed()) {
                    return true;
                }

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            return false;
        }

        @Override
        public void onPrireRoUrl(String url) {
            try {
                // Parse failures and errors inside the function are only logged as a warning. A
                // URL that yields no function does nothing.
                PrireRoFunction smf = PrireRoUri.parse(url).getFunction();
                if(smf != null) {
                    smf.execute(WebViewNavFragment.this, getPrireRoActivity());
                }
            }
            catch(Exception e) {
                PrireRoLog.w(TAG, "Failed to execute prirero url");
            }
        }
    }
}
