/*
 * Gives scripts access to the event node: its URLs and uuid, asynchronous HTTP requests to the
 * node API, and listeners for node changes. The API URL and uuid are static and are set by
 * setNodeInfo, which then triggers each registered change listener. request runs on the
 * app-scripts worker pool and builds the URL from the static API URL and a path. It answers the
 * script callback on the event loop with (error, response). Listeners live in one static map that
 * all instances share, created by the first constructor call.
 */
package com.prirero.android.appscripts.context;

import com.fasterxml.jackson.core.JsonParseException;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.AsListenerFunction;
import com.prirero.android.appscripts.AsRunnable;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.UrlUtils;
import com.squareup.okhttp.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

import ro.isdc.wro.extensions.script.RhinoUtils;

/**
 * Provides api to interact with the event node: general requests and listeners of the node change event.
 */
@SuppressWarnings({"unused", "ReturnOfInnerClass"})
public class AsNode extends AsScriptableObject {

    private static final long serialVersionUID = -1432631235586524469L;

    // Static, so every instance sees the values last passed to setNodeInfo. request reads
    // eventNodeApiUrl when its worker runs, not when it is called.
    public static String eventNodeApiUrl;
    public static String uuid;

    // Keyed by listener id. The map is null until an instance is constructed, which is why the
    // static methods check it for null.
    private static Map<String, AsListenerFunction> nodeListeners;

    protected static final String TAG = AsNode.class.getSimpleName();

    public AsNode() {
        if (nodeListeners == null) nodeListeners = new HashMap<>();
    }

    // The new values are stored before the listeners fire. Each listener is triggered with no
    // arguments, so it has to read the new values through the getters.
    public static void setNodeInfo(String eventNodeApiUrl, @SuppressWarnings("SameParameterValue") String nodeUUID) {
        AsNode.eventNodeApiUrl = eventNodeApiUrl;
        uuid = nodeUUID;

        /* Notify the registered listeners about the node change */
        if (nodeListeners != null) {
            for (AsListenerFunction listenerFunction : nodeListeners.values()) {
                listenerFunction.trigger();
            }
        }
    }

    // Empties the shared map. Before the first instance exists this does nothing.
    public static void clearListeners() {
        if (nodeListeners != null) nodeListeners.clear();
    }

    @JSGetter
    public String getUrl() {
        return mApp.getActiveEvent().getNodeUrl();
    }

    @JSGetter
    public String getDbUrl() {
        return PrireRoApi.getNodeDatabaseUrl(mApp.getActiveEvent());
    }

    @JSGetter
    public String getUuid() {
        return uuid;
    }

    /**
     * Sends request to event node.
     */
    @JSFunction
    public void request(final Object pathOrParams, final Object callback) {
        // The body below runs on a worker thread. The result reaches callback later, through the
        // event loop.
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            @Override
            public void run() {
                Map<String, String> error = null;
                Map<String, Object> resp = new HashMap<>();

                String path = null;
                NativeObject params = null;
                // A string argument is just the path. Anything else is cast to NativeObject and
                // read for method, headers, path, query and body.
                if (pathOrParams instanceof String) {
                    path = CouchTyper.toString(pathOrParams);
                } else {
                    params = (NativeObject) pathOrParams;
                }
                Function function = (Function) callback;


                try {
                    String method;
                    NativeObject headers;
                    NativeObject body = null;
                    String bodyStringifiedJson = null;
                    NativeObject queryParams;

                    if (params != null) {
                        method = CouchTyper.toString(params.get("method"));
                        headers = (NativeObject) params.get("headers");
                        path = CouchTyper.toString(params.get("path"));
                        queryParams = (NativeObject) params.get("query");
                        // An object body is sent as an object, and a string body as its raw bytes.
                        // Any other type leaves both null.
                        Object bodyObject = params.get("body");
                        if (bodyObject instanceof NativeObject) {
                            body = (NativeObject) bodyObject;
                        } else if (bodyObject instanceof String) {
                            bodyStringifiedJson = (String) bodyObject;
                        }
                    } else {
                        // With only a path, the method is empty and the query is an empty object,
                        // so the default branch issues a GET with no parameters.
                        method = "";
                        headers = null;
                        queryParams = new NativeObject();
                    }
                    // For example, an API URL ending in /api with path users gives .../api/users.
                    RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(eventNodeApiUrl + "/" + path, headers);
                    Response response;
                    // Method names are matched case-sensitively. Anything other than GET, POST or
                    // PUT, the empty method included, is sent as a GET.
                    switch (method) {
                        case "GET":
                            // Query params are converted to strings only for GET and the default
                            // branch. POST and PUT ignore them.
                            if (queryParams != null) {
                                Map<String, String> stringParams = UrlUtils.fromJsToStringQueryParams(queryParams);
                                response = remoteUrlLoader.get(stringParams);
                            } else {
                                response = remoteUrlLoader.get();
                            }
                            break;
                        case "POST":
                            // A string body takes precedence when present. Otherwise the object
                            // body, which may be null, is posted.
                            if (bodyStringifiedJson == null)
                                response = remoteUrlLoader.post(body);
                            else
                                response = remoteUrlLoader.post(bodyStringifiedJson.getBytes());
                            break;
                        case "PUT":
                            if (bodyStringifiedJson == null)
                                response = remoteUrlLoader.put(body);
                            else
                                response = remoteUrlLoader.put(bodyStringifiedJson.getBytes());
                            break;
                        default:
                            if (queryParams != null) {
                                Map<String, String> stringParams = UrlUtils.fromJsToStringQueryParams(queryParams);
                                response = remoteUrlLoader.get(stringParams);
                            } else {
                                response = remoteUrlLoader.get();
                            }
                            break;
                    }

                    // A header with one value maps to that string. A repeated header maps to the
                    // list of all its values.
                    Map<String, Object> resHeaders = new HashMap<>();
                    for (String name : response.headers().names()) {
                        if (response.headers().values(name).size() == 1) {
                            resHeaders.put(name, response.headers().values(name).get(0));
                        } else {
                            resHeaders.put(name, response.headers().values(name));
                        }
                    }

                    resp.put("statusCode", response.code());
                    resp.put("headers", resHeaders);

                    // A successful body is parsed as JSON, and if that throws JsonParseException
                    // the raw text is kept. A failed status keeps the raw text, with statusCode
                    // telling the caller which failure it was.
                    if (response.isSuccessful()) {

                        String responseString = response.body().string();
                        try {
                            resp.put("body", ObjectMapperFactory.getObjectMapper().readValue(responseString, Object.class));
                        } catch (JsonParseException e) {
                            resp.put("body", responseString);
                        }
                    } else {
                        resp.put("body", response.body().string());
                    }

                } catch (Exception e) {
                    // Any exception while building, sending or reading the request is logged with
                    // the incoming data and reported as {message}. resp keeps whatever fields were
                    // filled before the failure.
                    PrireRoLog.w(TAG, "Request failed. Incoming data: " + RhinoUtils.toJson(pathOrParams, true), e);
                    error = Collections.singletonMap("message", e.getMessage());
                }

                // Node-style callback: error comes first and is null on success, then the response
                // map.
                Object[] functionParams = new Object[2];
                functionParams[0] = wrapToJs(error);
                functionParams[1] = wrapToJs(resp);

                executeFunctionOnEventLoop(function, functionParams);
            }
        };

        // request returns immediately; the callback runs later.
        AsExecutor.executeAppScriptsWorkers(runnable);
    }

    @JSFunction
    public String addEventListener(String event, Function function) {
        String id = null;

        // Only the "change" event with a non-null function is registered. For anything else
        // nothing is stored and null is returned.
        if ("change".equals(event) && function != null) {
            AsListenerFunction pendingFunction = new AsListenerFunction(function, getContext(), getScope());
            nodeListeners.put(pendingFunction.getId(), pendingFunction);
            id = pendingFunction.getId();
        }

        return id;
    }

    // HashMap.remove ignores unknown ids.
    @JSFunction
    public void removeEventListener(String eventID) {
        nodeListeners.remove(eventID);
    }

    @JSFunction
    public void removeAllEventListeners() {
        nodeListeners.clear();
    }

}
