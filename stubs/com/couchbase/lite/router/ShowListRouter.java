/*
 * Stand-in for the _show and _list requests that only the app maker's Couchbase Lite answered: the
 * served Couchbase Lite 1.1.0 Router has neither. PrireRoDatabase.getRequestLocal hands its local
 * requests here before the Router. As CouchDB does, a show runs the design document's
 * shows.<name>(doc, req) with Rhino and answers its "json", its "body" or its string; a list
 * queries the view with the request's parameters through the Router, then runs
 * lists.<name>(head, req) with getRow(), send() and start(), and answers what it sent and returned.
 */
package com.couchbase.lite.router;

import com.couchbase.lite.Manager;
import com.couchbase.lite.internal.Body;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ShowListRouter {

    /** CouchDB's list API and the shapes of a show's answer, around the design document's function. */
    private static final String API = "var __out = [], __rows = [], __next = 0;"
            + "function getRow() { return __next < __rows.length ? __rows[__next++] : null; }"
            + "function send(chunk) { __out.push(chunk); }"
            + "function start(response) {}"
            + "function __show(f, doc, req) {"
            + "  var r = f(JSON.parse(doc), JSON.parse(req));"
            + "  return r == null ? '' : typeof r != 'object' ? String(r) : r.json !== undefined ? JSON.stringify(r.json) : String(r.body);"
            + "}"
            + "function __list(f, view, req) {"
            + "  view = JSON.parse(view); __rows = view.rows || [];"
            + "  var tail = f({total_rows: view.total_rows, offset: view.offset}, JSON.parse(req));"
            + "  return __out.join('') + (tail == null ? '' : tail);"
            + "}";

    private ShowListRouter() {
    }

    /**
     * Answers a request for _design/<ddoc>/_show/<name>/<docid> or _design/<ddoc>/_list/<name>/<view>
     * on the connection; false, with nothing answered, for any other request.
     */
    @SuppressWarnings("unchecked")
    public static boolean answer(Manager manager, URLConnection connection) throws IOException {
        URL url = connection.getURL();
        // "", database, "_design", ddoc, "_show" or "_list", name, doc id or view
        String[] path = url.getPath().split("/");
        boolean show = path.length >= 6 && "_show".equals(path[4]);
        if (path.length < 6 || !"_design".equals(path[2]) || !(show || "_list".equals(path[4]))) {
            return false;
        }
        String design = "/" + path[1] + "/_design/" + path[3];
        Map<String, Object> designDoc = get(manager, url, design);
        Map<String, Object> functions = designDoc != null ? (Map<String, Object>) designDoc.get(show ? "shows" : "lists") : null;
        Object source = functions != null ? functions.get(path[5]) : null;
        if (source == null || (!show && path.length < 7)) {
            respond(connection, 404, "{\"status\":404,\"error\":\"not_found\"}");
            return true;
        }

        Map<String, Object> req = new LinkedHashMap<>();
        req.put("method", connection.getRequestMethod());
        req.put("query", query(url.getQuery()));
        Object data = show
                ? (path.length > 6 ? get(manager, url, "/" + path[1] + "/" + path[6]) : null)
                : get(manager, url, design + "/_view/" + path[6] + (url.getQuery() != null ? "?" + url.getQuery() : ""));

        Context cx = Context.enter();
        try {
            ScriptableObject scope = cx.initStandardObjects();
            cx.evaluateString(scope, API, "couchdb", 1, null);
            Function function = cx.compileFunction(scope, source.toString(), path[5], 1, null);
            Object result = ((Function) scope.get(show ? "__show" : "__list", scope)).call(cx, scope, scope, new Object[]{
                    function, Manager.getObjectMapper().writeValueAsString(data), Manager.getObjectMapper().writeValueAsString(req)});
            respond(connection, 200, Context.toString(result));
        } catch (RhinoException e) {
            respond(connection, 500, Manager.getObjectMapper().writeValueAsString(
                    Collections.singletonMap("error", e.getMessage())));
        } finally {
            Context.exit();
        }
        return true;
    }

    /** The JSON of a GET through the Router, or null when it fails. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> get(Manager manager, URL url, String path) throws IOException {
        URLConnection connection = new URLConnection(new URL(url, path));
        connection.setRequestMethod("GET");
        new Router(manager, connection).start();
        Body body = connection.getResponseBody();
        return connection.getResponseCode() < 300 && body != null ? (Map<String, Object>) body.getObject() : null;
    }

    private static Map<String, String> query(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static void respond(URLConnection connection, int status, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        connection.setResponseCode(status);
        connection.setResponseBody(new Body(bytes));
        connection.setResponseInputStream(new ByteArrayInputStream(bytes));
    }
}
