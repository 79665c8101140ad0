/*
 * Runs a JavaScript snippet from the "js" parameter in the WebView of the current screen,
 * preferring the scan container over the regular one.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.prirero.android.R;
import com.prirero.android.utils.PrireRoLog;

import java.util.Map;

class EvalFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment frg, Activity activity) {

        Map<String, Object> eventData = getParameters();
        if (eventData == null) {
            return;
        }
        String functionName = ((String) eventData.get("js"));

        // A NullPointerException, for example from a null activity or from an empty container
        // whose first child is null, is logged and swallowed.
        try {
            ViewGroup lastWebViewContainer = (ViewGroup) activity.findViewById(R.id.scan_webview_container);
            if (lastWebViewContainer == null) {
                lastWebViewContainer = (ViewGroup) activity.findViewById(R.id.webview_container);
            }

            if (lastWebViewContainer != null) {
                // The WebView is taken to be the container's first child. For example, js
                // "refresh()" loads javascript:refresh().
                WebView lastWebView = ((WebView) lastWebViewContainer.getChildAt(0));
                lastWebView.loadUrl("javascript:" + functionName);
            }
        } catch (NullPointerException e) {
            //impossible to load js in this case
            PrireRoLog.e(EvalFunction.class.getSimpleName(), "Impossible to execute eval function: ", e);
        }
    }
}
