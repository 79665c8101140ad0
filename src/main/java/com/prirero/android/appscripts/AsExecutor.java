package com.prirero.android.appscripts;

import com.couchbase.lite.javascript.CustomWrapFactory;
import com.couchbase.lite.javascript.FixedScopeFunctionObject;
import com.couchbase.lite.util.Log;
import com.prirero.android.appscripts.context.AsContext;
import com.prirero.android.appscripts.utils.AsObjectFactory;
import com.prirero.android.appscripts.utils.LoggingRunnableDecorator;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.AppScripts;
import com.prirero.android.utils.PrireRoLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.commonjs.module.ModuleScriptProvider;
import org.mozilla.javascript.commonjs.module.RequireBuilder;
import org.mozilla.javascript.commonjs.module.provider.ModuleSourceProvider;
import org.mozilla.javascript.commonjs.module.provider.SoftCachingModuleScriptProvider;

import patched.org.mozilla.javascript.commonjs.module.PatchedRequire;

/**
 * Runs app scripts with Rhino on one shared event loop thread; all context, scope and require
 * state is static and belongs to that thread.
 */
public class AsExecutor {
	protected static final String TAG = AsExecutor.class.getSimpleName();

	/* Execution context of JS runtime. */
	private static Context mContext;

	/* Execution scope of JS runtime. */
	private static Scriptable mScope;

	/* Object wrapper of JS runtime. */
	private static WrapFactory mWrapFactory;

	/* Require engine of JS runtime. */
	private static PatchedRequire mRequire;

	/* ExecutorService for JS event loop */
	private static ExecutorService eventLoopExecutorService = Executors
			.newSingleThreadExecutor(new JsDefaultThreadFactory());

	/* ExecutorService for AppScripts background workers */
	private static ExecutorService workersExecutorService = Executors.newFixedThreadPool(4,
			new JsDefaultThreadFactory());

	/* Timeouts */
	private static Map<Integer, SimpleTask> timeouts = new HashMap<Integer, SimpleTask>();

	static {
		// The single thread executor ensures that only a single JS event loop is
		// used.
		eventLoopExecutorService.submit(new Runnable() {
			// This task is queued first, so the runtime is set up before any script submitted
			// later runs.
			@Override
			public void run() {
				// Context creation and entering current thread.
				mContext = Context.enter();

				// Run scripts in interpreted mode.
				mContext.setOptimizationLevel(-1);

				// Initialize scope of current context.
				mScope = new AppScriptsFunctionContainer(Context.getCurrentContext());

				// Enable java object wrapping inside JavaScript.
				mWrapFactory = new CustomWrapFactory(mScope);
				// The wrap factory must be set before console is converted, so the wrapping uses
				// it.
				mContext.setWrapFactory(mWrapFactory);
				mScope.put("console", mScope, Context.javaToJS(new AsConsole(), mScope));

				// Register global functions.
				registerFunction("setTimeout", mScope);
				// Names must match methods declared on AppScriptsFunctionContainer; an unknown
				// name is skipped without notice.
				registerFunction("clearTimeout", mScope);

				try {
					ModuleSourceProvider sourceProvider = new AppScriptsModuleProvider(AppScripts.getInstance());
					ModuleScriptProvider scriptProvider = new SoftCachingModuleScriptProvider(sourceProvider);
					RequireBuilder builder = new RequireBuilder();
					builder.setModuleScriptProvider(scriptProvider);
					// If this fails, mRequire stays null and later require use or
					// clearRequireCache fails on the event loop.
					mRequire = new PatchedRequire(mContext, mScope, scriptProvider, null, null, true);
					// Put 'require' function into global scope for accessibility
					// in javascript.
					mRequire.setParentScope(mScope);
					// The require object is both parented to and prototyped on the global scope,
					// then installed as the global 'require'.
					mRequire.setPrototype(mScope);
					mRequire.install(mScope);
				} catch (Exception e) {
					Log.e("CBLite", "Unable to load require function!", e);
				}
			}
		});
	}

	/**
	 * Runs on the event loop, so it cannot race with a script that is loading modules.
	 */
	public static void clearRequireCache() {
		eventLoopExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				mRequire.invalidateCachedModules();
			}
		});
	}

	/**
	 * Execute JS content on event loop in given scope.
	 *
	 * @param scriptSource
	 *            executable content, source code of JS script
	 * @param params
	 *            parameters of function, key - param name, value - param value
	 * @param jsSourceName
	 *            name of executed source, path is default as name
	 * @param callbackFunction
	 *            callback function which is called after executing given
	 *            content or on error, object is callBackParam object of
	 *            called JS script, optionally can return some object of
	 *            executed JS script
	 */
	public void runScript(final String scriptSource, final Map<String, Object> params, final String jsSourceName,
			final OnScriptExecutedCallBack callbackFunction) {
		// Both early returns call the callback on the caller's thread, not on the event loop.
		if (scriptSource == null) {
			callbackFunction.handleErrorResult("Unable to execute null script for path: " + jsSourceName);
			return;
		}
		if (!AppScripts.appScriptsEnabled()) {
			callbackFunction.handleErrorResult("App Script is not enabled");
			return;
		}
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The callback gets the name and params before running, so they are available when
				// reporting errors.
				callbackFunction.setJsScriptNameAndParams(jsSourceName, params);
				BaseFunction callBackWrapper = new CallBackWrapper(callbackFunction);
				try {
					// Scripts are compiled as a function called with (context, params, callback);
					// params is an empty JS object when null or empty.
					Object[] functionParams = new Object[3];
					functionParams[0] = AsObjectFactory.newObject(mScope, AsContext.class);
					if (params != null && !params.isEmpty()) {
						functionParams[1] = Context.javaToJS(params, mScope);
					} else {
						functionParams[1] = new NativeObject();
					}
					functionParams[2] = callBackWrapper;
					// Compiled anew on every call; the line numbers in errors start at 1.
					Function fct = mContext.compileFunction(mScope, scriptSource, jsSourceName, 1, null);
					fct.call(mContext, mScope, mScope, functionParams);
				} catch (Exception e) {
					PrireRoLog.e(TAG, "Unable to execute JS: " + jsSourceName, e);
					// Only synchronous throws land here; errors after an async callback must be
					// reported by the script itself.
					callbackFunction.handleErrorResult(e);
				}
			}
		};
		executeOnEventLoop(runnable);
	}

	/**
	 * Execute JS content on event loop synchronously.
	 *
	 * @param scriptSource
	 *            executable content, source code of JS script
	 * @param params
	 *            parameters of function, key - param name, value - param value
	 * @param jsSourceName
	 *            name of executed source, path is default as name
	 * @return results of java script execution
	 * @throws Throwable
	 *             is thrown when the java script failed or time ran out
	 */
	public Object runScriptSynchronously(final String scriptSource, final Map<String, Object> params,
			final String jsSourceName) throws Throwable {
		// Default timeout of 30 seconds.
		return runScriptSynchronously(scriptSource, params, jsSourceName, 30);
	}

	/**
	 * Execute JS content on event loop synchronously.
	 *
	 * @param scriptSource
	 *            executable content, source code of JS script
	 * @param params
	 *            parameters of function, key - param name, value - param value
	 * @param jsSourceName
	 *            name of executed source, path is default as name
	 * @return results of java script execution
	 * @throws Throwable
	 *             Throwable is thrown when the java script failed or time ran
	 *             out
	 */
	public Object runScriptSynchronously(String scriptSource, Map<String, Object> params, String jsSourceName,
			int maxSecondsToWaitJsExecution) throws InterruptedException, Throwable {
		// The latch is released once, by either the success or the error callback.
		final CountDownLatch jsFinishedLatch = new CountDownLatch(1);
		final AtomicReference<Object> resultReference = new AtomicReference<Object>();
		final AtomicReference<Throwable> errorReference = new AtomicReference<Throwable>();

		runScript(scriptSource, params, jsSourceName, new OnScriptExecutedCallBack() {
			@Override
			protected void onSuccessResult(Object resultObj) {
				resultReference.set(resultObj);
				jsFinishedLatch.countDown();
			}

			@Override
			protected void onErrorResult(Throwable error) {
				errorReference.set(error);
				jsFinishedLatch.countDown();
			}
		});

		// If the caller is on the event loop thread itself, it blocks the script it waits for
		// until it times out.
		boolean scriptExecuted = jsFinishedLatch.await(maxSecondsToWaitJsExecution, TimeUnit.SECONDS);

		// On timeout the script keeps running; its late result is thrown away.
		if (!scriptExecuted) {
			throw new TimeoutException("Execution of JS (" + jsSourceName + ") took more then "
					+ maxSecondsToWaitJsExecution + " seconds.");
		}

		Throwable errorFromJs = errorReference.get();
		if (errorFromJs != null) {
			throw errorFromJs;
		}

		return resultReference.get();
	}

	public static void executeOnEventLoop(Runnable runnable) {
		// Single-threaded, so submitted tasks run one after another in submit order.
		eventLoopExecutorService.submit(new LoggingRunnableDecorator(runnable));
	}

	public static void executeAppScriptsWorkers(Runnable runnable) {
		// Pool of 4 threads; JS functions must still run through executeOnEventLoop, not here.
		workersExecutorService.submit(new LoggingRunnableDecorator(runnable));
	}

	/**
	 * Help method for registering function name to JavaScript scope
	 *
	 * @param name
	 *            function name
	 * @param scope
	 *            JavaScript scope
	 */
	private static void registerFunction(String name, Scriptable scope) {
		try {
			// The first declared method with that name is used; overloads are not told apart.
			for (Method method : AppScriptsFunctionContainer.class.getDeclaredMethods()) {
				if (method.getName().equals(name)) {
					FunctionObject fn = new FixedScopeFunctionObject(name, method, scope, scope);
					scope.put(name, scope, fn);
					break;
				}
			}
		} catch (SecurityException e) {
			Log.w("CBLite", String.format("Unable to get method '%s' from class '%s'.", name,
					AppScriptsFunctionContainer.class.getName()));
		}
	}

	/*
	 * This is one-time class instance in global scope. Function as
	 * 'setTimeout()' and other global functions should be placed here
	 */
	static class AppScriptsFunctionContainer extends ImporterTopLevel {

		private static final long serialVersionUID = -1747645576543133567L;

		public AppScriptsFunctionContainer(Context cx) {
			super(cx);
		}

		public int setTimeout(final Function function, final Double delay) {
			// The id is random, not sequential, so two timeouts could share an id and the later
			// one would replace the earlier in the map.
			final int timeoutId = randomWithRange(0, Integer.MAX_VALUE);

			SimpleTask task = new SimpleTask() {

				@Override
				protected void doInBackground() throws Exception {
					// Sleeps on a SimpleTask thread, not the event loop; the delay is cut to whole
					// milliseconds.
					Thread.sleep(CouchTyper.toInt(delay));
					executeOnEventLoop(new Runnable() {
						public void run() {
							// Cleared before calling, so clearTimeout from inside the callback
							// does nothing.
							timeouts.remove(timeoutId);
							function.call(mContext, mScope, mScope, ScriptRuntime.emptyArgs);
						}
					});
				}
			};
			// The timeouts map is a plain HashMap shared by the event loop and the task threads.
			timeouts.put(timeoutId, task);
			task.execute();
			return timeoutId;
		}

		public void clearTimeout(int timeoutId) {
			SimpleTask task = timeouts.get(timeoutId);
			if (task != null) {
				// Interrupting ends the sleep; a callback already queued on the event loop still
				// runs.
				task.cancel(true);
				timeouts.remove(timeoutId);
			}
		}

		/**
		 * Method for generating a random non-negative integer.
		 *
		 * @param min
		 *            minimal returned number
		 * @param max
		 *            maximal returned number
		 * @return random integer
		 */
		private int randomWithRange(int min, int max) {
			// With min 0 and max Integer.MAX_VALUE, range overflows to Integer.MIN_VALUE.
			// Math.random() times that is negative, and abs makes it non-negative, except
			// abs(MIN_VALUE), which stays negative.
			int range = (max - min) + 1;
			return Math.abs((int) (Math.random() * range) + min);
		}
	}

	/*
	 * Internal class to wrap callback as BaseFunction.
	 */
	private static class CallBackWrapper extends BaseFunction {
		private static final long serialVersionUID = 7774618789289040750L;
		private final OnScriptExecutedCallBack callback;

		public CallBackWrapper(OnScriptExecutedCallBack callback) {
			this.callback = callback;
		}

		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] callBackData) {
			// Whatever arguments the script passes to its callback go to onDone unchanged.
			callback.onDone(callBackData);
			return Undefined.instance;
		}
	}

}
