/*
 * Calls the stored function later as a task on the JS event loop, passing the stored scope as both
 * scope and this object.
 */
package com.prirero.android.appscripts;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * Pending function is target JS function which keep scope, which the function
 * is defined in
 */
public class AsPendingFunction {
	private final Function functionToCallBack;
	private final Context functionContext;
	private final Scriptable functionScope;

	public AsPendingFunction(Function function, Context context, Scriptable scope) {
		functionToCallBack = function;
		functionContext = context;
		functionScope = scope;
	}

	public void trigger() {
		trigger(null);
	}

	public void trigger(final Object callBackFunctionArgument) {
		// Returns at once; the function runs only when the event loop reaches this task.
		AsExecutor.executeOnEventLoop(new Runnable() {
			@Override
			public void run() {
				Object[] functionParams;
				// A null argument means no arguments, so trigger() and trigger(null) behave the
				// same; any other value is converted with javaToJS and passed as the sole
				// argument.
				if (callBackFunctionArgument != null) {
					Object scriptableArgument = Context.javaToJS(callBackFunctionArgument, functionScope);
					functionParams = new Object[] { scriptableArgument };
				} else {
					functionParams = ScriptRuntime.emptyArgs;
				}

				functionToCallBack.call(functionContext, functionScope, functionScope, functionParams);
			}
		});
	}
}
