package com.prirero.android.appscripts;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * Basic class for implementing Runnable.
 * <p/>
 * Class is and should be abstract.
 */
public abstract class AsRunnable implements Runnable {
	/* Execution context. */
	private Context mContext;

	/* Execution scope. */
	private Scriptable mScope;

	/* Function parameters. */
	private Object[] mFunctionParams;

	/**
	 * Create new instance.
	 *
	 * @param context
	 *            execution context
	 * @param scope
	 *            execution scope
	 */
	public AsRunnable(Context context, Scriptable scope) {
		mContext = context;
		mScope = scope;
	}

	public Scriptable wrapToJs(Object javaObjectToWrap) {
		if (javaObjectToWrap == null) {
			return null;
		}
		// Uses this runnable's context wrap factory, so the object is wrapped like other script
		// values.
		return getRunnableContext().getWrapFactory().wrapNewObject(getRunnableContext(), getRunnableScope(),
				javaObjectToWrap);
	}

	/**
	 * Utility function which encapsulates boilerplate default functions and
	 * parameters.
	 *
	 * @param function
	 *            JS function to call on the event loop
	 * @param functionParams
	 *            arguments passed to the function
	 */
	public void executeFunctionOnEventLoop(final Function function, final Object[] functionParams) {
		// Calls the JS function later on the event loop, using the context and scope stored at
		// construction.
		AsExecutor.executeOnEventLoop(new Runnable() {
			public void run() {
				// This sets the stored params, but the call below passes the functionParams
				// argument; a null argument reaches function.call unchanged.
				if (getFunctionParams() == null) {
					setFunctionParams(ScriptRuntime.emptyArgs);
				}
				function.call(mContext, mScope, mScope, functionParams);
			}
		});
	}

	/**
	 * Set store function parameters.
	 *
	 * @param functionParams
	 *            function parameters.
	 */
	public void setFunctionParams(Object[] functionParams) {
		mFunctionParams = functionParams;
	}

	/**
	 * Get context of this runnable.
	 *
	 * @return context of this runnable
	 */
	public Context getRunnableContext() {
		return mContext;
	}

	/**
	 * Get scope of this runnable.
	 *
	 * @return scope of this runnable
	 */
	public Scriptable getRunnableScope() {
		return mScope;
	}

	/**
	 * Get stored function parameters of this runnable.
	 *
	 * @return stored function parameters of this runnable
	 */
	public Object[] getFunctionParams() {
		return mFunctionParams;
	}

}
