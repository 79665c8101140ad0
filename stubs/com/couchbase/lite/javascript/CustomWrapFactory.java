/*
 * Stand-in for the fork-only com.couchbase.lite.javascript.CustomWrapFactory(Scriptable) used by
 * the app scripts (AsExecutor). couchbase-lite-java-javascript 1.4.1 serves the wrap factory as
 * com.couchbase.lite.javascript.wrapper.CustomWrapFactory (Java maps and lists become JS objects
 * and arrays); this one hands on to it, always wrapping into the scope it was made with.
 */
package com.couchbase.lite.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class CustomWrapFactory extends com.couchbase.lite.javascript.wrapper.CustomWrapFactory {

    private final Scriptable mScope;

    public CustomWrapFactory(Scriptable scope) {
        mScope = scope;
    }

    @Override
    public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class staticType) {
        return super.wrapAsJavaObject(cx, mScope, javaObject, staticType);
    }
}
