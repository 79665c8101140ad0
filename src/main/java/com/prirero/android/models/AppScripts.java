/*
 * Lazily created singleton that holds the app-scripts document and serves script sources out of
 * it. setSources strips metadata, records the revision and swaps the map in between the unload and
 * load script hooks. getJsSourceCode walks a slash-separated path through the nested maps.
 */
package com.prirero.android.models;

import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.AsGlobalEventHandlers;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.Map;

public class AppScripts {
    private static AppScripts instance;
    private static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = AppScripts.class.getSimpleName();

    private String currentRevision;
    private Map<String, Object> sources;

    public static AppScripts getInstance() {
        if (instance == null) instance = new AppScripts();
        return instance;
    }

    public static boolean appScriptsEnabled() {
        return mApp.getActiveEvent() != null && mApp.getActiveEvent().getManifest().getAppScripts() != null;
    }

    /**
     * Mutates the caller's map. Unload hooks run before the swap so they still see the old
     * sources, and they are skipped on the first load while sources is null. The require cache is
     * cleared before the new map goes in.
     */
    public void setSources(Map<String, Object> appScriptsDoc) {
        appScriptsDoc.remove("_id");
        appScriptsDoc.remove("fp_owner");
        appScriptsDoc.remove("fp_repl_priority");
        currentRevision = CouchTyper.toString(appScriptsDoc.remove("_rev"));
        if (sources != null) {
            new AsGlobalEventHandlers().executeOnUnloadScripts();
        }
        AsExecutor.clearRequireCache();
        sources = appScriptsDoc;
        new AsGlobalEventHandlers().executeOnLoadScripts();
    }

    /**
     * Drops only sources; currentRevision keeps its value, and the next setSources skips unload
     * scripts.
     */
    public void initValues() {
        sources = null;
    }

    public Map<String, Object> getLib() {
        return sources == null ? null : CouchTyper.toNullableMap(sources.get("lib"));
    }

    public Map<String, Object> getValue(String key) {
        return sources == null ? null : CouchTyper.toNullableMap(sources.get(key));
    }

    public Map<String, Object> getSources() {
        return sources;
    }

    /**
     * "lib/util" reads sources.get("lib").get("util"). A missing key yields null, which fails on
     * the next get or at the leaf check. A non-map step or a non-string leaf fails the cast. Both
     * cases are rethrown as IOException, and a null sources map fails on the first step.
     */
    public String getJsSourceCode(String JsPath) throws IOException {
        String[] parts = JsPath.split("/");

        Object sources = this.sources;

        try {
            for(String part : parts) {
                sources = ((Map<String, ? extends Object>) sources).get(part);
            }
            if (sources == null) throw new NullPointerException("Missing leaf");

            return (String) sources;
        }
        catch (ClassCastException | NullPointerException cce) {
            String noJsSourceFoundMsg = "No js source found in `appscripts` document for path: " + JsPath;
            PrireRoLog.w(TAG, noJsSourceFoundMsg, cce);
            throw new IOException(noJsSourceFoundMsg, cce);
        }
    }

    public String getCurrentRevision() {
        return Strings.nullToEmpty(currentRevision);
    }
}
