/*
 * Runs an app script named by the "path" parameter. The JavaScript source is loaded through
 * AppScripts and passed to a new AsExecutor together with the optional "params" map. A successful
 * result is ignored. Failures while running are logged by the callback, and failures while loading
 * the source are logged here.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.OnScriptExecutedCallBack;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.AppScripts;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.Map;

public class RunScriptFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment mFrg, Activity activity) {

        final Map<String, Object> queryParams = getParameters();
        if (queryParams == null) {
            return;
        }
        final String pathToJs = CouchTyper.toString(queryParams.get("path"));
        // Nullable conversion, so a missing "params" entry reaches the script as null rather than
        // failing here.
        Map<String, Object> params = CouchTyper.toNullableMap(queryParams.get("params"));
        AsExecutor executor = new AsExecutor();
        try {
            String scriptSource = AppScripts.getInstance().getJsSourceCode(pathToJs);
            executor.runScript(scriptSource, params, pathToJs, new OnScriptExecutedCallBack() {
                @Override
                protected void onSuccessResult(Object resultObj) {

                }

                @Override
                protected void onErrorResult(Throwable exc) {
                    PrireRoLog.e(TAG, "Error at running prirero://runscript (" + pathToJs + ")", exc);
                }
            });

        } catch (IOException exc) {
            // Only IOException from loading the source is caught here; errors during the run
            // arrive through onErrorResult.
            PrireRoLog.e(TAG, "Unable to execute prirero://runscript (" + pathToJs + ")", exc);
        }

    }
}
