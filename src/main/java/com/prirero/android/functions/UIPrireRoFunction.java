/*
 * Base for functions that show a fragment on top. FragmentHelper places it full screen when the
 * caller forces it or the URI carries the before-start flag.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

import com.prirero.android.helpers.FragmentHelper;

public abstract class UIPrireRoFunction extends PrireRoFunction {

    protected void addTopFragment(Fragment loadingFragment, String mimeType, Activity activity) {
        // Defaults forceFullScreen to false, so the before-start flag alone decides.
        addTopFragment(loadingFragment, mimeType, false, activity);
    }

    protected void addTopFragment(Fragment frg, String mimeType, boolean forceFullScreen, Activity activity) {
        boolean isFullScreen = forceFullScreen || mUri.isBeforeStart();

        FragmentHelper.addTopFragment(frg, mimeType, isFullScreen, activity);
    }


}
