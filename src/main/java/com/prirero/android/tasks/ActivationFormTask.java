/*
 * Posts the form map to the given endpoint through RemoteUrlLoader, with JSON Accept and
 * Content-Type headers plus app branding and device language. The raw Response goes to the
 * subclass, and execute params are ignored.
 */
package com.prirero.android.tasks;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.squareup.okhttp.Response;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class ActivationFormTask extends BackEndTask<Object, Void, Response> {
    protected String endpoint;
    protected Map<String, String> post;
    /**
     * Headers are filled in the constructor, so branding and language are read when the task is
     * created, not when it runs.
     */
    protected Map<String, String> headers = new HashMap<String, String>();

    public ActivationFormTask(String endpoint, Map<String, String> post) {
        this.endpoint = endpoint;
        this.post = post;
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("branding", PrireRoApplication.getInstance().getAppBranding());
        headers.put("language", Locale.getDefault().getLanguage());
    }

    @Override
    protected Response doInBackground(Object... params) throws Exception {
        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(endpoint, headers);
        return remoteUrlLoader.post(post);
    }


}
