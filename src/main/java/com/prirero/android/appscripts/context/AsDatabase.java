/*
 * Exposes the active event's device database to JavaScript app scripts through request, get,
 * insert, destroy, view and list calls, plus change listeners. The data calls wrap their work in
 * an AsRunnable handed to AsExecutor.executeAppScriptsWorkers. They look the database up through
 * the application's active event when that work runs. They report back by calling the script
 * callback through executeFunctionOnEventLoop with Node-style (error, result) arguments, both
 * passed through wrapToJs. Change listeners sit in one static map keyed by listener id, shared by
 * every instance and guarded by the class lock. One static Couchbase change listener is attached
 * while that map has entries and passes each change on to all of them.
 */
package com.prirero.android.appscripts.context;

import android.support.annotation.NonNull;
import android.util.Log;

import com.couchbase.lite.Database;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.router.URLConnection;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.AsListenerFunction;
import com.prirero.android.appscripts.AsRunnable;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.UrlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class AsDatabase extends AsScriptableObject {

    private static final long serialVersionUID = 2629583079154560765L;
    private static final String TAG = AsDatabase.class.getSimpleName();

    /**
     * Script listeners keyed by the id from AsListenerFunction.getId(). The map is static, so
     * listeners added through any AsDatabase instance land here. It is read and written only under
     * the AsDatabase.class monitor: in the static synchronized methods and in the copy taken in
     * jsChangeListener.
     */
    protected static HashMap<String, AsListenerFunction> mAppScriptsDbListeners = new HashMap<>();

    /**
     * Turns an exception into the map handed to script callbacks as the error argument. When
     * getMessage() is null, as for a bare NullPointerException, the message falls back to
     * toString(), such as "java.lang.NullPointerException". That keeps the value non-null, which
     * ImmutableMap.of requires.
     */
    @NonNull
    private ImmutableMap<String, String> toErrorMapForJs(Exception e) {
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        return ImmutableMap.of("message", message, "stackTrace", Log.getStackTraceString(e));
    }

    /**
     * Resolved through the active event on every call, so each operation uses whichever event is
     * active at that moment. In the runnables below, that moment is when the work runs, not when
     * the script made the call.
     */
    private PrireRoDatabase getDeviceDatabase() {
        return mApp.getActiveEvent().getDeviceDatabase();
    }

    @JSGetter
    public String getName() {
        return getDeviceDatabase().getDatabaseName();
    }

    /**
     * Base URL of the device database; requestLocal uses it as the prefix for relative paths.
     */
    @JSGetter
    public String getUrl() throws CharacterCodingException {
        return getDeviceDatabase().getUrlBuilder().toUrlString();
    }

    /**
     * Sends an HTTP request to the local database and calls back with (error, {statusCode,
     * headers, body}). The argument is either a path string or an object with method, headers,
     * path, body and query; an empty or missing method falls back to GET.
     */
    @JSFunction
    public void request(final Object requestParams, final Function callBackFunction) {
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            @Override
            public void run() {
                PrireRoEvent activeEvent = mApp.getActiveEvent();
                PrireRoDatabase db = activeEvent.getDeviceDatabase();

                Map<String, String> error = null;
                Map<String, Object> resp = new HashMap<>();
                NativeObject params = null;
                String path = null;
                // A string argument is taken as the path and leaves params null, so the request
                // becomes a GET with no headers and no body.
                if (requestParams instanceof String) {
                    path = CouchTyper.toString(requestParams);
                } else {
                    //can be either NativeObject or null
                    params = (NativeObject) requestParams;
                }
                NativeObject headers = null;
                NativeObject body = null;
                Map<String, Object> query = null;
                String method = "GET";

                try {
                    if (params != null) {
                        if (CouchTyper.toString(params.get("method")).equals("")) {
                            method = "GET";
                        } else {
                            method = CouchTyper.toString(params.get("method"));
                        }
                        headers = (NativeObject) params.get("headers");
                        path = CouchTyper.toString(params.get("path"));
                        body = (NativeObject) params.get("body");
                        query = CouchTyper.toNullableMap(params.get("query"));
                    }

                    // The string built by buildQueryParams is appended to the path after "?", so
                    // the path passed in should not already carry a query string when query is
                    // also given.
                    if (query != null) {
                        path += "?" + buildQueryParams(query);
                    }

                    URLConnection conn = requestLocal(db, method, headers, path, body);
                    // resp is filled one entry at a time. A failure after the status code was read
                    // leaves the earlier entries in place, so the callback receives both the error
                    // and a partial resp.
                    resp.put("statusCode", conn.getResponseCode());
                    resp.put("headers", conn.getHeaderFields());
                    resp.put("body", db.getResponseObject(conn));
                } catch (Exception e) {
                    // Only the message is reported here, without the stackTrace entry that
                    // toErrorMapForJs adds in the other calls. It may be null if the exception
                    // carries none.
                    error = Collections.singletonMap("message", e.getMessage());
                }

                Object[] functionParams = {wrapToJs(error), wrapToJs(resp)};
                executeFunctionOnEventLoop(callBackFunction, functionParams);
            }
        };
        AsExecutor.executeAppScriptsWorkers(runnable);
    }

    //db.get(docId, [options], callback)
    @JSFunction
    public void get(final String docId, final Object paramsOrCallBack, Object possibleCallBack) {
        final Function callBack;
        if (possibleCallBack instanceof Function) {
            callBack = (Function) possibleCallBack;
        } else if (paramsOrCallBack instanceof Function) {
            callBack = (Function) paramsOrCallBack;
        } else {
            PrireRoLog.e(TAG, "ctx.event.db.get() is called for " + docId + " doc, but call-back is missing.");
            return;
        }
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            @Override
            public void run() {
                Map<String, String> error = null;
                Map doc = null;
                try {
                    doc = getDeviceDatabase().get(Map.class, docId);
                } catch (IOException | NullPointerException e) {
                    error = toErrorMapForJs(e);
                }

                Object[] functionParams = {wrapToJs(error), wrapToJs(doc)};
                executeFunctionOnEventLoop(callBack, functionParams);
            }
        };

        AsExecutor.executeAppScriptsWorkers(runnable);
    }

    protected boolean isNewDoc(NativeObject jsDoc) {
        return jsDoc.containsKey("_rev");
    }

    //insert in Couchbase
    @JSFunction
    public void insert(final NativeObject document, final Object paramsOrCallBack, Object possibleCallBack) {
        final Function callBack;
        if (possibleCallBack instanceof Function) {
            callBack = (Function) possibleCallBack;
        } else if (paramsOrCallBack instanceof Function) {
            callBack = (Function) paramsOrCallBack;
        } else {
            callBack = null;
        }

        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            @Override
            public void run() {

                Map<String, String> error = null;
                Map<String, Object> newDoc = null;
                try {
                    newDoc = getDeviceDatabase().create(document);
                } catch (IOException | NullPointerException e) {
                    error = toErrorMapForJs(e);
                }

                if (callBack != null) {
                    Object[] functionParams = {wrapToJs(error), wrapToJs(newDoc)};
                    executeFunctionOnEventLoop(callBack, functionParams);
                }
            }
        };

        AsExecutor.executeAppScriptsWorkers(runnable);
    }

    @JSFunction
    public void destroy(final String docId, final Object paramsOrCallBack, Object possibleCallBack) {
        final Function callBack;
        if (possibleCallBack instanceof Function) {
            callBack = (Function) possibleCallBack;
        } else if (paramsOrCallBack instanceof Function) {
            callBack = (Function) paramsOrCallBack;
        } else {
            callBack = null;
        }

        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            @Override
            public void run() {

                Map<String, String> error = null;
                Map okResponse = null;
                try {
                    getDeviceDatabase().delete(docId);
                    okResponse = ImmutableMap.of("ok", "true");
                } catch (IOException | NullPointerException e) {
                    error = toErrorMapForJs(e);
                }

                if (callBack != null) {
                    Object[] functionParams = {wrapToJs(error), wrapToJs(okResponse)};
                    executeFunctionOnEventLoop(callBack, functionParams);
                } else {
                    PrireRoLog.v(TAG, "Missing call-back for ctx.event.db.destroy(" + docId + ")");
                }
            }
        };

        AsExecutor.executeAppScriptsWorkers(runnable);
    }

    @JSFunction
    public void view(final String designDocName, final String viewName, final Object paramsOrCallBack, final Object possibleCallBack) {
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            @Override
            public void run() {

                NativeObject jsQueryParams = null;
                Function callBackFunction = null;
                if (paramsOrCallBack instanceof NativeObject) {
                    jsQueryParams = (NativeObject) paramsOrCallBack;
                    callBackFunction = (Function) undefinedToNull(possibleCallBack);
                } else if (paramsOrCallBack instanceof Function) {
                    callBackFunction = (Function) paramsOrCallBack;
                }


                Map<String, String> queryParams = UrlUtils.fromJsToStringQueryParams(jsQueryParams);

                Map<String, String> error = null;
                // Starts as an empty map, so a failed query passes an empty response rather than
                // null next to the error.
                Map resp = new HashMap<>();
                try {
                    PrireRoDatabase db = getDeviceDatabase();
                    // Builds <db url>/_design/<designDocName>/_view/<viewName> plus one query
                    // parameter per entry. For example, design "app", view "byDate" and {limit:
                    // "10"} give .../_design/app/_view/byDate?limit=10.
                    final UrlBuilder urlBuilder = db.getUrlBuilder()
                            .pathSegment("_design").pathSegment(designDocName)
                            .pathSegment("_view").pathSegment(viewName);
                    for (Map.Entry<String, String> queryParam : queryParams.entrySet()) {
                        urlBuilder.queryParam(queryParam.getKey(), queryParam.getValue());
                    }
                    resp = db.getObject(urlBuilder, "GET", null, null, new TypeReference<Map>() {});
                } catch (Exception e) {
                    error = toErrorMapForJs(e);
                }

                if (callBackFunction != null) {
                    Object[] functionParams = {wrapToJs(error), wrapToJs(resp)};
                    executeFunctionOnEventLoop(callBackFunction, functionParams);
                }
            }
        };
        AsExecutor.executeAppScriptsWorkers(runnable);
    }

    @JSFunction
    public void list(final String designDocName, final String viewName, final String listFuncName, final Object paramsOrCallBack, final Object possibleCallBack) {
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            @Override
            public void run() {

                NativeObject jsQueryParams = null;
                Function callBackFunction = null;
                if (paramsOrCallBack instanceof NativeObject) {
                    jsQueryParams = (NativeObject) paramsOrCallBack;
                    callBackFunction = (Function) undefinedToNull(possibleCallBack);
                } else if (paramsOrCallBack instanceof Function) {
                    callBackFunction = (Function) paramsOrCallBack;
                }


                Map<String, String> queryParams = UrlUtils.fromJsToStringQueryParams(jsQueryParams);

                Map<String, String> error = null;
                Map resp = new HashMap<>();
                try {
                    PrireRoDatabase db = getDeviceDatabase();
                    // The list function name comes before the view name:
                    // .../_design/<designDocName>/_list/<listFuncName>/<viewName>.
                    final UrlBuilder urlBuilder = db.getUrlBuilder()
                            .pathSegment("_design").pathSegment(designDocName)
                            .pathSegment("_list").pathSegment(listFuncName).pathSegment(viewName);
                    for (Map.Entry<String, String> queryParam : queryParams.entrySet()) {
                        urlBuilder.queryParam(queryParam.getKey(), queryParam.getValue());
                    }
                    resp = db.getObject(urlBuilder, "GET", null, null, new TypeReference<Map>() {});
                } catch (Exception e) {
                    error = toErrorMapForJs(e);
                }

                if (callBackFunction != null) {
                    Object[] functionParams = {wrapToJs(error), wrapToJs(resp)};
                    executeFunctionOnEventLoop(callBackFunction, functionParams);
                }
            }
        };
        AsExecutor.executeAppScriptsWorkers(runnable);
    }

    @JSFunction
    private Map<String, Object> responseRequestLocal(PrireRoDatabase db, String method, Map<String, String> headers, String path, Map<String, Object> body) throws Exception {
        URLConnection conn = requestLocal(db, method, headers, path, body);
        Object resp = db.getResponseObject(conn);
        return CouchTyper.toNullableMap(resp);
    }

    @JSFunction
    private URLConnection requestLocal(PrireRoDatabase db, String method, Map<String, String> headers, String path, Map<String, Object> body) throws Exception {
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

        UrlBuilder queryUrl = UrlBuilder.fromUrl(new URL(getUrl() + "/" + path));
        Date d1 = new Date();

        String postString = mapper.writeValueAsString(body);
        URLConnection result = db.getRequestLocal(queryUrl, method, new ByteArrayInputStream(postString.getBytes("UTF-8")), headers);

        Date d2 = new Date();
        PrireRoLog.i(TAG, "requestLocal for appscripts: " + queryUrl.toUrlString() + " took " + (d2.getTime() - d1.getTime()) + " ms");
        return result;
    }

    @JSFunction
    public String addEventListener(String event, Function function) {
        String id = null;
        if ("change".equals(event) && function != null) {
            AsListenerFunction pendingFunction = new AsListenerFunction(function, getContext(), getScope());
            addDbListener(pendingFunction);
            id = pendingFunction.getId();
        }
        return id;
    }

    @JSFunction
    public void removeEventListener(String listenerId) {
        removeDbListener(listenerId);
    }

    @JSFunction
    public void removeAllEventListeners() {
        removeAllDbListeners();
    }

    //CREATE ONLY single Couch Change listener, which calls NodeJS change listeners
    private static Database.ChangeListener jsChangeListener = new Database.ChangeListener() {
        @Override
        public void changed(Database.ChangeEvent event) {
            // Each change in the batch is delivered on its own to every listener, as the
            // properties of its added revision.
            for (DocumentChange documentChange : event.getChanges()) {
                PrireRoLog.w(TAG, "Document change for Js: " + documentChange.getDocumentId() + ", rev: " + documentChange.getRevisionId());
                //pass change documentChange to listener
                //TODO: check if it is right on database conflict
                HashMap<String, Object> changedDoc = (HashMap<String, Object>) documentChange.getAddedRevision().getProperties(); // 1.1.0 declares Map (a HashMap at run time), cast as ChangesFeed does

                // The listeners are copied under the class lock and triggered outside it. A
                // listener that adds or removes listeners while changes are being delivered
                // therefore does not alter this loop, and registration is not blocked while
                // listeners run.
                List<AsListenerFunction> listeners;
                synchronized (AsDatabase.class) {
                    listeners = new ArrayList<>(mAppScriptsDbListeners.values());
                }
                for (AsListenerFunction listenerFunction : listeners) {
                    listenerFunction.trigger(changedDoc);
                }
            }
        }
    };


    /**
     * The Couchbase listener is attached only when the map goes from empty to non-empty, so it is
     * added once however many script listeners exist. It goes onto the database of the event
     * active at this moment.
     */
    private static synchronized void addDbListener(AsListenerFunction pendingFunction) {
        if (mAppScriptsDbListeners.isEmpty()) {
            PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();
            db.getDatabase().addChangeListener(jsChangeListener);
        }

        mAppScriptsDbListeners.put(pendingFunction.getId(), pendingFunction);
    }

    /**
     * Removing an unknown id leaves the map unchanged. Whenever the map is empty after removal,
     * the Couchbase listener is detached from the active event's database.
     */
    private static synchronized void removeDbListener(String listenerId) {
        mAppScriptsDbListeners.remove(listenerId);

        if (mAppScriptsDbListeners.isEmpty()) {
            PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();
            db.getDatabase().removeChangeListener(jsChangeListener);
        }
    }

    /**
     * Clears every script listener and detaches the Couchbase listener without checking whether it
     * was attached. It is public and static, so Java code can call it without a script-side
     * instance.
     */
    public static synchronized void removeAllDbListeners() {
        mAppScriptsDbListeners.clear();

        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();
        db.getDatabase().removeChangeListener(jsChangeListener);
    }
}
