package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.utils.PrireRoLog;

import java.util.Map;

/**
 * Navigates back to an earlier nav named by "_id". For "nav_home1" or "nav_home", it clears the
 * whole back stack and hides the sliding panels. Any other id pops the back stack down to the
 * entry with that name.
 */
class ShowNavFunction extends PrireRoFunction {

	@Override
	public void execute(Fragment frg, Activity activity) {
		PrireRoActivity prireRoActivity = (PrireRoActivity) activity;
		Map<String, Object> params = getParameters();
		if (params == null) {
			return;
		}
		String navDocId = (String) params.get("_id");

		FragmentManager fmgr = frg.getFragmentManager();

		// A missing "_id" makes navDocId null, and this call then throws outside any catch.
		if (navDocId.equals("nav_home1") || navDocId.equals("nav_home")) {
			try {
				FragmentHelper.clearFragmentsBackStack(fmgr, "shownav 'home'");
	            prireRoActivity.showHideSlidingPanels(false);
			} catch (Exception e) {
				PrireRoLog.w(TAG, "Unable to pop backstack to " + navDocId, e);
			}
		} else {
			try {
				CrittercismSentry.leaveBreadcrumb("Going back to " + navDocId + ". Caused by shownav.");
				// Flag 0 pops the entries above the named one but keeps it, so that nav becomes
				// visible. If no entry has that name, nothing is popped.
				fmgr.popBackStackImmediate(navDocId, 0);
			} catch (Exception e) {
				PrireRoLog.w(TAG, "Unable to pop backstack to " + navDocId, e);
			}
		}
	}
}
