/*
 * Both Rhino lookup entry points reduce to a document path and end in loadModule, which returns
 * null, NOT_MODIFIED or a fresh source with its own URI.
 */
package com.prirero.android.appscripts;

import com.prirero.android.models.AppScripts;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.commonjs.module.provider.ModuleSource;
import org.mozilla.javascript.commonjs.module.provider.ModuleSourceProvider;

/**
 * Serves CommonJS modules from the app scripts document: the module id is the path of the source
 * in the document ("lib/util" reads sources["lib"]["util"]). Each module gets a URI under
 * {@link #BASE_URI}, so relative ids ("./x", "../y") resolve against the requiring module's path
 * and cannot leave the document.
 * <p/>
 * The source text is the module's validator: a cached module is reused only while the document
 * still holds the same text.
 */
public class AppScriptsModuleProvider implements ModuleSourceProvider {

    protected static final String TAG = AppScriptsModuleProvider.class.getSimpleName();

    protected static final URI BASE_URI = URI.create("appscripts:/");

    protected final AppScripts mAppScripts;

    public AppScriptsModuleProvider(AppScripts appScripts) {
        mAppScripts = appScripts;
    }

    @Override
    public ModuleSource loadSource(String moduleId, Scriptable paths, Object validator)
            throws IOException, URISyntaxException {
        // The search paths are ignored; the id itself is the path in the document.
        return loadModule(moduleId, validator);
    }

    @Override
    public ModuleSource loadSource(URI uri, URI baseUri, Object validator)
            throws IOException, URISyntaxException {
        // Strips the base, so "appscripts:/lib/util" becomes "lib/util", the same path form the id
        // entry point takes.
        return loadModule(BASE_URI.relativize(uri).getPath(), validator);
    }

    /**
     * Returns null for a path the document does not hold, which require() reports as a module
     * that is not found.
     */
    protected ModuleSource loadModule(String moduleId, Object validator) throws URISyntaxException {
        String source;
        try {
            source = mAppScripts.getJsSourceCode(moduleId);
        } catch (IOException e) {
            PrireRoLog.w(TAG, "No module " + moduleId + " in the app scripts");
            return null;
        }

        // A null validator never equals the text, so a module without a cached copy is read in
        // full.
        if (source.equals(validator)) {
            return NOT_MODIFIED;
        }

        // The three-argument URI constructor joins "appscripts" with "/" + "lib/util" into
        // "appscripts:/lib/util".
        URI moduleUri = new URI(BASE_URI.getScheme(), BASE_URI.getPath() + moduleId, null);
        // The source text goes in as the validator, no security domain is set, and BASE_URI is the
        // base that relative ids resolve within.
        return new ModuleSource(new StringReader(source), null, moduleUri, BASE_URI, source);
    }
}
