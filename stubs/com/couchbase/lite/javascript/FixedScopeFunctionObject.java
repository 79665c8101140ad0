/*
 * Stand-in for the fork-only com.couchbase.lite.javascript.FixedScopeFunctionObject used by the app
 * scripts (AsExecutor registers global functions with it): a Rhino FunctionObject whose Java method
 * always runs against the scope it was registered in, whatever "this" the script calls it with.
 */
package com.couchbase.lite.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

import java.lang.reflect.Member;

public class FixedScopeFunctionObject extends FunctionObject {

    private static final long serialVersionUID = 4118409137206823131L;

    private final Scriptable mFixedScope;

    public FixedScopeFunctionObject(String name, Member methodOrConstructor, Scriptable scope, Scriptable fixedScope) {
        super(name, methodOrConstructor, scope);
        mFixedScope = fixedScope;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return super.call(cx, mFixedScope, mFixedScope, args);
    }
}
