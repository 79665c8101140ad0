/*
 * Closes the top full-screen navigation by popping the back stack once the app is visible, then
 * runs the "on" events: Success after the pop, or Fail if popping throws.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.models.NavEvent;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;

public class CloseFullScreenNavFunction extends PrireRoFunction {

    protected static final String TAG = CloseFullScreenNavFunction.class.getSimpleName();

    @Override
    public void execute(final Fragment frg, final Activity activity) {
        // Without an activity, nothing is scheduled and no events run.
        if (activity != null) {
            AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                @Override
                public void onAppVisible(FragmentManager currentFragmentManager) {
                    CloseParams closeParams = getParameters(CloseParams.class);
                    List<NavEvent> onEvents = closeParams.getNavEventSpecs();
                    RenderValues rv = new RenderValues();
                    try {
                        // popBackStackImmediate returns false rather than throwing when the stack
                        // is empty, so Success events still run in that case.
                        currentFragmentManager.popBackStackImmediate();
                        // Events receive the activity, not the fragment, together with an empty
                        // RenderValues.
                        NavEventsUtils.runEvents(onEvents, NavEvent.NavEventType.Success, rv, activity);
                    } catch (Exception e) {
                        PrireRoLog.w(TAG, "Unable to pop backstack!");
                        NavEventsUtils.runEvents(onEvents, NavEvent.NavEventType.Fail, rv, activity);
                    }
                }
            });

        }
    }

    public static class CloseParams {
        /**
         * Maps the "on" key of the parameters to the event list.
         */
        @JsonProperty("on")
        List<NavEvent> mNavEventSpecs;

        public List<NavEvent> getNavEventSpecs() {
            return mNavEventSpecs;
        }
    }
}
