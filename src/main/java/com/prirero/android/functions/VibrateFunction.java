/*
 * Vibrates the device for one second through the system Vibrator service. Any failure is caught
 * and logged, so execute never throws.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Vibrator;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.utils.PrireRoLog;

class VibrateFunction extends PrireRoFunction {
    /**
     * Hides the inherited TAG so that this class's log lines carry its own name.
     */
    protected static final String TAG = VibrateFunction.class.getSimpleName();

    @Override
    public void execute(Fragment fr, Activity activity) {
        Vibrator v;
        try {
            v = (Vibrator) PrireRoApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);

            v.vibrate(1000);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to perform action!", e);
        }
    }
}
