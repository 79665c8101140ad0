/*
 * Deliberately does nothing, so a URI that targets home never loads the home screen through this
 * function mechanism.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

class ShowHomeFunction extends PrireRoFunction {

    protected static final String TAG = OpenNavFunction.class.getSimpleName();

    @Override
    public void execute(Fragment root, Activity activity) {
        // not doing anything, functions called by URIs should only load non-home fragments
    }
}
