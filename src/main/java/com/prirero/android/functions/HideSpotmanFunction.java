/*
 * Closes the navigation drawer of the hosting activity. The activity must be a PrireRoActivity, or
 * the cast throws ClassCastException.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

import com.prirero.android.PrireRoActivity;

class HideSpotmanFunction extends PrireRoFunction {

    protected static final String TAG = OpenNavFunction.class.getSimpleName();

    @Override
    public void execute(Fragment root, Activity activity) {
        //Get reference of the activity
        PrireRoActivity prireRoActivity = (PrireRoActivity) activity;
        prireRoActivity.closeNavDrawer();
    }
}
