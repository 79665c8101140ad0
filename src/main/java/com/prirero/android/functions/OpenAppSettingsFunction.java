/*
 * Pushes a new SettingsFragment on top under the tag "app_settings" through FragmentHelper and
 * then closes the navigation drawer. The activity must be a PrireRoActivity, or the cast throws.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.fragments.SettingsFragment;
import com.prirero.android.helpers.FragmentHelper;

public class OpenAppSettingsFunction extends PrireRoFunction {
    protected static final String TAG = OpenAppSettingsFunction.class.getSimpleName();

    @Override
    public void execute(Fragment root, Activity activity) {
        FragmentHelper.addTopFragment(new SettingsFragment(), "app_settings", false, activity);
        //Get reference of the activity
        PrireRoActivity prireRoActivity = (PrireRoActivity) activity;
        prireRoActivity.closeNavDrawer();
    }
}
