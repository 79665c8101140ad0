/*
 * Sends one PUT or POST request to the "url" parameter, with optional "headers" and "body", on a
 * SimpleTask. execute returns before the request finishes. A non-2xx/3xx status, an unsupported
 * method or any exception ends in onError, which only logs, so the caller never learns the
 * outcome.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

import com.prirero.android.api.UrlLoader;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

class HttpReqFunction extends PrireRoFunction {
    protected static final String TAG = HttpReqFunction.class.getSimpleName ();

    @Override
    public void execute(Fragment frg, Activity activity) {
        Map<String, Object> params = getParameters();
        if (params == null) {
            return;
        }

        ArrayList prireroEvents = (ArrayList) params.get("on");
        final String method = (String) params.get("method");
        final String requestBody = (String) params.get("body");
        @SuppressWarnings("unchecked")
        Map<String, String> headers = (Map<String, String>) params.get("headers");

        // The loader is built on the calling thread, and the anonymous task only captures it along
        // with method and requestBody.
        final UrlLoader urlLoader = new UrlLoader((String) params.get("url"), headers);

        //For now you can only execute a PUT or a POST request
        new SimpleTask() {

            @Override
            protected void doInBackground() throws Exception {
                int responseCode;
                // The method is compared ignoring case, so "put" and "Put" both select PUT.
                if ("PUT".equalsIgnoreCase(method)) {
                    //if starting with an '@' char then read the content of the file
                    //for the body request

                    if (requestBody.charAt(0) == '@') {
                        //TODO: check if there is a permission problem with the file to read
                        File bodyFile = new File(requestBody.substring(1));
                        // A body such as "@/data/body.json" uploads the file at /data/body.json,
                        // because the leading '@' is stripped before the File is built.
                        responseCode = urlLoader.put(bodyFile);
                    } else {
                        // PUT encodes an inline body with the platform default charset, while POST
                        // below encodes it explicitly as UTF-8.
                        responseCode = urlLoader.put(requestBody.getBytes());
                    }
                } else if ("POST".equalsIgnoreCase(method)) {
                    // A POST with no "body" parameter is sent through the no-argument post.
                    if (requestBody != null) {
                        responseCode = urlLoader.post(requestBody.getBytes("UTF-8"));
                    } else {
                        responseCode = urlLoader.post();
                    }
                } else {
                    // The method in params is not equals to PUT or POST
                    // We do not know what to do, so let's blow up !
                    String errMsg = "Unimplemented httpreq op: " + params.get("method");
                    PrireRoLog.e(TAG, errMsg);
                    // The exception leaves doInBackground and is handled by onError, so it is
                    // logged twice.
                    throw new IllegalArgumentException(errMsg);
                }

                // Codes 200 through 399 count as success. For example, 302 passes, while 404 or
                // 500 throws IOException.
                if (responseCode < 200 || responseCode >= 400) {
                    throw new IOException("Request failed with code " + responseCode);
                }
            }

            @Override
            protected void onError(Throwable t) {
                PrireRoLog.e(TAG, "Failed with error", t);
            }
        }.execute();
    }
}
