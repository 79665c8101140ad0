/*
 * Bridges a script's callback(error, result) to Java: onDone picks error or success, toThrowable
 * and toJava turn script values into Java ones, errors are logged and reported, and the chosen
 * handler runs through execute, on the threader when one is set. The script name and params must
 * be set before an error arrives if they are to appear in the report.
 */
package com.prirero.android.appscripts;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Receives the outcome of a script run by {@link AsExecutor}. Scripts call their callback node
 * style, callback(error, result): a present error goes to {@link #onErrorResult(Throwable)},
 * otherwise the result, converted to plain Java values (maps, lists, strings, numbers, booleans),
 * goes to {@link #onSuccessResult(Object)}.
 * <p/>
 * Without a {@link Threader} both run on the thread reporting the outcome, usually the script
 * event loop; with one, they run where the threader puts them.
 */
public abstract class OnScriptExecutedCallBack {

    protected static final String TAG = OnScriptExecutedCallBack.class.getSimpleName();

    /**
     * Decides on which thread the results are delivered.
     */
    public interface Threader {
        void execute(Runnable callBack);
    }

    /**
     * Null means results are delivered synchronously on the thread calling onDone or
     * handleErrorResult.
     */
    private final Threader mThreader;

    /**
     * Optional; while unset, errors are reported without script details.
     */
    private String mJsScriptName;
    private Map<String, Object> mJsScriptParams;

    public OnScriptExecutedCallBack() {
        this(null);
    }

    public OnScriptExecutedCallBack(Threader threader) {
        mThreader = threader;
    }

    protected abstract void onSuccessResult(Object resultObj);

    protected abstract void onErrorResult(Throwable error);

    /**
     * Name and params of the script run, used when its errors are reported.
     */
    public void setJsScriptNameAndParams(String jsScriptName, Map<String, Object> jsScriptParams) {
        mJsScriptName = jsScriptName;
        mJsScriptParams = jsScriptParams;
    }

    /**
     * Called with the arguments the script passed to its callback.
     */
    public void onDone(Object[] callBackData) {
        // For example, callback() and callback(null, 5) both count as success, the first with a
        // null result; any other first argument, even false or 0, is an error.
        Object error = callBackData.length > 0 ? callBackData[0] : null;
        if (error != null && !Undefined.isUndefined(error)) {
            handleErrorResult(toThrowable(error));
        } else {
            // Arguments after the second are ignored.
            Object result = callBackData.length > 1 ? toJava(callBackData[1]) : null;
            handleSuccessResult(result);
        }
    }

    public void handleErrorResult(String errorMessage) {
        handleErrorResult(new ErrorResultException(errorMessage));
    }

    /**
     * Reports the error with the script's name and params, then hands it to onErrorResult.
     */
    public void handleErrorResult(final Throwable error) {
        // Logging and reporting happen on the calling thread before the threader gets the error,
        // so they occur even when delivery is deferred.
        PrireRoLog.w(TAG, "App script " + mJsScriptName + " failed", error);
        if (mJsScriptName != null) {
            PrireRoApplication.getInstance().getAppScriptsReporter()
                    .reportAppScriptError(error, mJsScriptName, mJsScriptParams);
        } else {
            PrireRoApplication.getInstance().getAppScriptsReporter().reportAppScriptError(error);
        }

        execute(new Runnable() {
            @Override
            public void run() {
                onErrorResult(error);
            }
        });
    }

    protected void handleSuccessResult(final Object result) {
        execute(new Runnable() {
            @Override
            public void run() {
                onSuccessResult(result);
            }
        });
    }

    /**
     * Without a threader the handler runs inline, so an exception it throws propagates to the
     * caller of onDone.
     */
    private void execute(Runnable runnable) {
        if (mThreader != null) {
            mThreader.execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * A Java throwable passed by the script is kept; anything else becomes an
     * ErrorResultException with the error's message (its "message" property when it has one).
     */
    protected static Throwable toThrowable(Object jsError) {
        // A Java object handed to the script comes back wrapped and is unwrapped first.
        Object error = jsError instanceof Wrapper ? ((Wrapper) jsError).unwrap() : jsError;
        if (error instanceof Throwable) {
            return (Throwable) error;
        }
        // For example, {message: "boom"} gives "boom"; a bare string "boom" falls through to
        // Context.toString and also gives "boom".
        if (error instanceof Map && ((Map<?, ?>) error).get("message") != null) {
            return new ErrorResultException(String.valueOf(toJava(((Map<?, ?>) error).get("message"))));
        }
        return new ErrorResultException(Context.toString(error));
    }

    /**
     * Converts a script value to plain Java values, deeply: JS objects to maps, arrays to lists,
     * strings to String, undefined to null; wrapped Java objects are unwrapped.
     */
    protected static Object toJava(Object value) {
        if (value == null || Undefined.isUndefined(value)) {
            return null;
        }
        if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        }
        // Rhino may hold strings as other CharSequence types, for example after concatenation, so
        // all of them are turned into String.
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            // Each item is converted recursively, keeping its order.
            for (Object item : (List<?>) value) {
                list.add(toJava(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become strings, so index key 0 becomes "0"; LinkedHashMap keeps the entry
                // order of the source.
                map.put(String.valueOf(entry.getKey()), toJava(entry.getValue()));
            }
            return map;
        }
        // Script dates are neither lists nor maps, so they are recognised by class name and
        // converted to java.util.Date.
        if (value instanceof Scriptable && "Date".equals(((Scriptable) value).getClassName())) {
            return Context.jsToJava(value, java.util.Date.class);
        }
        // Numbers, booleans and other unwrapped Java objects pass through as they are.
        return value;
    }
}
