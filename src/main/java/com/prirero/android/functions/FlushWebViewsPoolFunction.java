/*
 * Empties the shared WebViewPool singleton, ignoring the fragment, the activity and all
 * parameters.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

import com.prirero.android.utils.WebViewPool;

public class FlushWebViewsPoolFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment frg, Activity activity) {
        WebViewPool.getInstance().flush();
    }
}
