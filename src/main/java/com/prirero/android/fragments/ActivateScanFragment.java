/*
 * Scan screen that turns a scanned string into one of two callbacks. Invitation links carrying
 * both email and invitationToken go to onInvitationEmailScanned. Anything else ends in
 * onActivationCodeScanned, after stripping the app activation scheme prefix or pulling a "code"
 * query parameter from a URL; if neither applies, the string is passed on as scanned. onDestroy
 * reports teardown through onFragmentDestroy after the base class has run its own onDestroy.
 */
package com.prirero.android.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.helpers.ActivationHelper;
import com.prirero.android.ui.views.ScanFragmentView;
import com.prirero.android.utils.PrireRoLog;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class ActivateScanFragment extends ScanNavFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){

        setOwnToolbar(false);
        View view = inflateFragmentView(inflater, container, R.layout.fragment_scan_activation);
        mView = new ScanFragmentView(this, getNavDoc(), view);
        return view;
    }

    @Override
    public void onResume() {
        mActivationScanFragment = true;
        getActionBar().show();
        super.onResume();
    }

    @Override
    public void setNavMenu() {
        super.setNavMenu();
        getActionBar().setTitle(ActivationHelper.translateBranding("instantiation.scan.title"));
    }

    @Override
    protected void runScanEvents(String code) {
        String actcode = code;
        // Matches "invite" anywhere in the string. If either parameter is missing, no other branch
        // runs and the whole string goes on as the activation code.
        if (code.contains("invite")) {
            String email = Uri.parse(code).getQueryParameter("email");
            String invitationToken = Uri.parse(code).getQueryParameter("invitationToken");

            if (email != null && invitationToken != null) {
                onInvitationEmailScanned(invitationToken, email);
                return;
            }
        }
        else if (code.startsWith(mApp.getAppActivationScheme())) {
            // For example, <scheme>://act?ABC123 becomes ABC123; a string with the scheme but
            // another path keeps its prefix.
            actcode = actcode.replace(mApp.getAppActivationScheme() + "://act?", "");
        }
        else {
            // the activation code may be passed as the "code" query parameter of a URL
            String codeFromUrl = getCodeFromUrl(code);
            if (codeFromUrl != null) actcode = codeFromUrl;
        }

        onActivationCodeScanned(actcode);
    }

    protected String getCodeFromUrl(String url) {
        try {
            URL extractedUrl = new URL(url);
            String query = extractedUrl.getQuery();

            if (query == null) return null;

            String[] pairs = query.split("&");
            Map<String, String> params = new HashMap<String, String>();
            for (String pair : pairs) {
                String key = pair.split("=")[0];
                String value = pair.split("=")[1];
                params.put(key, value);
            }

            return params.get("code");
        }
        catch (Exception e) {
            PrireRoLog.e(TAG, "Impossible to parse url with activation code", e);
            return null;
        }
    }

    @Override
    public void onDestroy() {
        // The base class tears down first, then subclasses are told through onFragmentDestroy.
        super.onDestroy();
        onFragmentDestroy();
    }

    public abstract void onActivationCodeScanned(String code);

    public abstract void onInvitationEmailScanned(String token, String email);

    public abstract void onFragmentDestroy();
}
