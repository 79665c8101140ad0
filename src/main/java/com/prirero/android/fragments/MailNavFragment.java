/*
 * Shows a mail item in a web view, marks it as read in the device database when it is first
 * opened, and decides how URLs requested inside the web view are handled. onCreate reads the
 * parent navigation document's data-source context and, for a mail that is not yet read, starts a
 * background task that writes a status record. onCreateView builds the MailFragmentView, and
 * onActivityCreated then sets it up. onResume attaches the page listener and resumes the web view,
 * and onPause pauses it again. The listener keeps some URLs in the web view, sends external links
 * to other apps, and runs functions parsed from app URLs.
 */
package com.prirero.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.ui.views.MailFragmentView;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MailNavFragment extends NavFragment<MailFragmentView> {

    /**
     * Assigned in onCreateView and null before then, which is why onResume and onPause check it
     * first.
     */
    protected MailFragmentView mView;

    /**
     * A single listener instance, attached again on every resume.
     */
    protected MailWebViewPageListener mListener = new MailWebViewPageListener();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on mView from onCreateView, which the fragment lifecycle runs before
        // onActivityCreated.
        mView.setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Map<String, Object> parentContext = getNavDoc().getDsContext();

        // String.valueOf turns a missing status into "null", so a mail with status "unread" or
        // with no status both trigger the write, and only "read" skips it.
        if (parentContext != null && parentContext.get("mail_id") != null) {
            if (!String.valueOf(parentContext.get("mail_status")).equals("read")) {

                (new SimpleTask() {
                    @Override
                    protected void doInBackground() {
                        // Runs off the main thread. Any failure reaches onError and is only
                        // logged, so the mail view still opens.
                        writeStatusDocument(String.valueOf(parentContext.get("mail_id")));
                    }

                    @Override
                    protected void onError(Throwable t) {
                        PrireRoLog.e(TAG, "Failed to update the status: " + t.getMessage(), t);
                    }
                }).execute();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_mail_nav);
        mView = new MailFragmentView(this, getNavDoc(), view);
        return mView.getView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mView != null) {

            if (getNavDoc()!=null) {
                // Attached only when a navigation document exists, because checkUrlAllowed reads
                // its redirect setting.
                mView.setOnUrlRequestedListener(mListener);
            }

            if (mView.getWebView() != null) {
                mView.getWebView().onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mView != null && mView.getWebView() != null) {
            mView.getWebView().onPause();
        }
    }

    @Override
    public void setNavMenu() {
    }

    @Override
    protected void onReloadTriggered() {
    }


    /**
     * Page listener that PrireRoWebView calls for requested URLs and for app-specific URLs.
     */
    class MailWebViewPageListener implements PrireRoWebView.WebViewPageListener {

        @Override
        public boolean checkUrlAllowed(String url) {

            // Check for callback url
            if (url.contains("callback=")) {
                return true;
            }

            // This is a plain prefix match against the host string.
            if (url.startsWith(mApp.getDeviceServer().getHost())) {
                return true;
            }

            // Open external links outside the app unless redirects in the webview are allowed
            if (getNavDoc() != null && url.startsWith("http") && !getNavDoc().getWebviewRedirectAllowed()) {
                // When redirects are disallowed, the link opens in whichever app handles
                // ACTION_VIEW, not in this web view.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);

                return true;
            }

            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPrireRoUrl(String url) {
            // Intercept and try to parse prirero_url
            try {
                // Parsing may fail or yield no function. A null function is ignored, and any
                // exception is caught below and only logged.
                PrireRoFunction smf = PrireRoUri.parse(url).getFunction();
                if (smf != null) {
                    smf.execute(MailNavFragment.this, getPrireRoActivity());
                }
            } catch (Exception e) {
                // We will not do anything here. Just log a warning that we've failed to parse a prireroUri
                PrireRoLog.w(TAG, "Failed to execute prirero url");
            }
        }
    };

    /**
     * Builds a mail_status record and creates it in the active event's device database. The record
     * holds the activated person's _id as owner, the parent mail id, status "read", and a
     * timestamp in whole seconds (12345 ms becomes 12).
     */
    protected void writeStatusDocument(String parentMail) {
        Map<String, Object> message = null;
        try {
            message = new HashMap<String, Object>();
            message.put("fp_type", "mail_status");
            message.put("fp_owner", mApp.getActiveEvent().getActivatedPerson().get("_id"));
            message.put("parent_mail", parentMail);
            message.put("timestamp", System.currentTimeMillis() / 1000);
            message.put("status", "read");
            message.put("fp_repl", "safe");

            final PrireRoDatabase db = mApp.getActiveEvent().getDeviceDatabase();
            db.create(message);
        } catch (IOException e) {
        }
    }
}
