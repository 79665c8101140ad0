/*
 * Runs an opennav link with the given id, waits up to 10000 ms for a fragment under that id, and
 * fails with the fragment stack if none appears.
 */
package com.prirero.android;

import android.app.Fragment;

/**
 * Opens a screen of the sample event as its links do.
 */
final class NavScreens {

    private NavScreens() {
    }

    static Fragment open(PrireRoActivity activity, String navId) {
        activity.runEvent("prirero://opennav?{\"_id\":\"" + navId + "\"}");
        Fragment fragment = AppDriver.waitForFragment(activity, navId, 10000);
        if (fragment == null) {
            throw new AssertionError("no " + navId + "; fragments: " + AppDriver.fragmentStack(activity));
        }
        // Calls runFor(1500) before returning the fragment.
        AppDriver.runFor(1500);
        return fragment;
    }
}
