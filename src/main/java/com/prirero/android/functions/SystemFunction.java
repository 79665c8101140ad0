/*
 * Opens the URI's root form in an external app with an ACTION_VIEW intent; fromUri chooses this
 * handler for every URI whose scheme is not "prirero".
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.prirero.android.utils.PrireRoLog;

public class SystemFunction extends PrireRoFunction {
    @Override
    public void execute(Fragment fr, Activity activity) {
        // Uses the root URI rather than the parsed action parts, so the whole link goes to the
        // other app.
        Intent systemIntent = new Intent(Intent.ACTION_VIEW, getUri().getRootUri());

        //only start the intent if some installed app can handle it
        if (systemIntent.resolveActivity(fr.getActivity().getPackageManager()) != null) {
            fr.getActivity().startActivity(systemIntent);
        } else {
            PrireRoLog.w(TAG, "No external system app registered for URL: " + getUri().getRootUri());
        }
    }
}
