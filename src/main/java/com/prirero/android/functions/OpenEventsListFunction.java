/*
 * Opens the events and invitations pager full screen and then closes the navigation drawer. The
 * activity must be a PrireRoActivity.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.fragments.EventsInvitationsPagerFragment;

public class OpenEventsListFunction extends PrireRoFunction {
    protected static final String TAG = OpenNavFunction.class.getSimpleName();

    @Override
    public void execute(Fragment root, Activity activity) {
        //Get reference of the activity
        final PrireRoActivity prireRoActivity = (PrireRoActivity) activity;
        final FragmentManager fmgr = prireRoActivity.getFragmentManager();

        // The pager slides in from the bottom on add and out on pop, while the screen beneath
        // stays frozen. Because it is on the back stack as "events", Back removes it. Each call
        // adds another instance.
        fmgr.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_bottom, R.anim.freeze, R.anim.freeze, R.anim.slide_out_bottom)
                .add(R.id.fullscreen_container, new EventsInvitationsPagerFragment(), "events")
                .addToBackStack("events")
                .commit();

        prireRoActivity.closeNavDrawer();
    }
}
