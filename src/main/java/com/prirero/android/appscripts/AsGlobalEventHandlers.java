/*
 * Gathers scripts at construction by searching the app script sources for keys containing
 * "_on_load" or "_on_unload". Load scripts are handed to the event loop without waiting. Unload
 * scripts run one after another, and each is awaited.
 */
package com.prirero.android.appscripts;

import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.AppScripts;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AsGlobalEventHandlers {

	private static final String ON_UNLOAD_JS = "_on_unload";
	private static final String ON_LOAD_JS = "_on_load";

	private final String TAG = AsGlobalEventHandlers.class.getSimpleName();

	private List<String> mOnLoadScripts = new ArrayList<String>();
	private List<String> mOnUnloadScripts = new ArrayList<String>();

	public AsGlobalEventHandlers() {
		findGlobalEventsScripts(AppScripts.getInstance().getSources());
	}

	/**
	 * Run all _on_load scripts
	 */
	public void executeOnLoadScripts() {
		// Each load script runs with no params under the source name _on_load, and its result or
		// error is ignored.
		for (String script : mOnLoadScripts) {
			new AsExecutor().runScript(script, null, ON_LOAD_JS, new OnScriptExecutedCallBack() {
				@Override
				protected void onSuccessResult(Object resultObj) {
				}

				@Override
				protected void onErrorResult(Throwable error) {
				}
			});
		}
	}

	/**
	 * Run all _on_unload scripts synchronously
	 */
	public void executeOnUnloadScripts() {
		if (mOnUnloadScripts == null || mOnUnloadScripts.size() == 0) {
			return;
		}

		AsExecutor executor = new AsExecutor();
		for (String script : mOnUnloadScripts) {
			try {
				// Waits up to the executor's default 30 seconds per script; a failure or timeout
				// is logged and the remaining scripts still run.
				executor.runScriptSynchronously(script, null, ON_UNLOAD_JS);
			} catch (Throwable t) {
				PrireRoLog.w(TAG, "Unable to execute _on_unload scripts", t);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void findGlobalEventsScripts(Map<String, Object> values) {
		if (values == null) {
			return;
		}

		for (Map.Entry<String, Object> item : values.entrySet()) {
			// Nested maps are searched recursively, so scripts at any depth are found; the
			// _on_load test comes first, so a key containing both markers is only a load script.
			if (item.getValue() instanceof Map<?, ?>) {
				findGlobalEventsScripts((Map<String, Object>) item.getValue());
				continue;
			}
			if (item.getKey().contains(ON_LOAD_JS)) {
				mOnLoadScripts.add(CouchTyper.toString(item.getValue()));
				continue;
			}
			if (item.getKey().contains(ON_UNLOAD_JS)) {
				mOnUnloadScripts.add(CouchTyper.toString(item.getValue()));
			}
		}
	}
}
