/*
 * Stand-in for the app's patched copy of Rhino's CommonJS require()
 * (org.mozilla.javascript.commonjs.module.Require), which no registry serves: the same require()
 * function whose cache of loaded modules can be cleared with invalidateCachedModules(), so that
 * modules are loaded again after the app scripts document changes.
 *
 * Rhino's Require keeps its module cache private, so this one hands every require() call to an
 * inner Require built with the same arguments, and clearing the cache replaces that inner Require
 * by a fresh one. It is installed in the scope as the global "require" itself, so scripts always
 * reach the current cache.
 */
package patched.org.mozilla.javascript.commonjs.module;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.commonjs.module.ModuleScriptProvider;
import org.mozilla.javascript.commonjs.module.Require;

public class PatchedRequire extends Require {

    private static final long serialVersionUID = 1L;

    private final Scriptable mNativeScope;
    private final ModuleScriptProvider mModuleScriptProvider;
    private final Script mPreExec;
    private final Script mPostExec;
    private final boolean mSandboxed;

    private volatile Require mModules;

    public PatchedRequire(Context cx, Scriptable nativeScope, ModuleScriptProvider moduleScriptProvider,
            Script preExec, Script postExec, boolean sandboxed) {
        super(cx, nativeScope, moduleScriptProvider, preExec, postExec, sandboxed);
        mNativeScope = nativeScope;
        mModuleScriptProvider = moduleScriptProvider;
        mPreExec = preExec;
        mPostExec = postExec;
        mSandboxed = sandboxed;
        mModules = newModules(cx);
    }

    private Require newModules(Context cx) {
        return new Require(cx, mNativeScope, mModuleScriptProvider, mPreExec, mPostExec, mSandboxed);
    }

    /**
     * Forgets every module loaded so far; the next require() of a module runs its source again.
     * Must run on the thread the scripts run on.
     */
    public void invalidateCachedModules() {
        mModules = newModules(Context.getCurrentContext());
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return mModules.call(cx, scope, thisObj, args);
    }

    @Override
    public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
        return mModules.construct(cx, scope, args);
    }

    @Override
    public Scriptable requireMain(Context cx, String mainModuleId) {
        return mModules.requireMain(cx, mainModuleId);
    }
}
