/*
 * Presents a nav as a fresh stack: it clears the fragment back stack, hides the spotman view, then
 * opens the nav through OpenNavFunction.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.prirero.android.helpers.FragmentHelper;

public class PresentNavFunction extends OpenNavFunction {
	@Override
	public void execute(Fragment root, Activity activity) {
		FragmentManager fmgr = activity.getFragmentManager();
		// Clearing first means the new nav is added on an empty back stack; the string is passed
		// along as the reason for the clear.
		FragmentHelper.clearFragmentsBackStack(fmgr, "presentnav");

		HideSpotmanFunction hideSpotmanFunction = new HideSpotmanFunction();
		hideSpotmanFunction.execute(root, activity);

		super.execute(root, activity);
	}
}
