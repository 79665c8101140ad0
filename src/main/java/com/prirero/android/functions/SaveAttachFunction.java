/*
 * Updates a document at a URL and then attaches a file to it, choosing one of two transports by
 * the URL's server. A local server is reached through the event's local database, and any other
 * server over OkHttp. Both paths follow the same steps on a background task. First the document is
 * fetched, then templated "body" fields are merged into it, and the result is PUT back. The
 * returned revision is then used to PUT the file named by "attach" as a JPEG attachment. Response
 * details are stored in RenderValues so later templates and "on" event targets can use them. Each
 * "on" entry whose event matches "success" or "failure" runs its target URI as a function.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

import com.couchbase.lite.router.URLConnection;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveAttachFunction extends PrireRoFunction {
    protected static final String TAG = SaveAttachFunction.class.getSimpleName();
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    @Override
    public void execute(Fragment frg, Activity activity) {

        RenderValues rv = new RenderValues();

        Map<String, Object> params = getParameters();
        if (params == null) {
            return;
        }
        // The URL is rendered while rv is still empty, so only values RenderValues supplies by
        // itself can appear in it.
        final String url = MustacheHelper.execute((String) params.get("url"), rv);
        // Expected shapes: "headers" and "body" map keys to string templates, "attach" holds
        // "name" and "filepath", and "on" is a list of maps with "event" and "target".
        final Map<String, Object> headers = (Map<String, Object>) params.get("headers");
        final Map<String, Object> body = (Map<String, Object>) params.get("body");
        final Map<String, Object> attach = (Map<String, Object>) params.get("attach");
        final List<Map<String, String>> events = (List<Map<String, String>>) params.get("on");

        new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
                OkHttpClient client = mApp.getHttpClient();
                // map for local db
                Map<String, String> headerParams = new HashMap<>();
                // map for remote db
                Headers.Builder okHeaders = new Headers.Builder();

                // Each header is rendered once and stored in both forms, because the local
                // database call takes a plain map and OkHttp takes a Headers builder.
                if (headers != null) {
                    for (Map.Entry<String, Object> h : headers.entrySet()) {
                        String key = MustacheHelper.execute(h.getKey(), rv);
                        String value = MustacheHelper.execute((String) h.getValue(), rv);
                        headerParams.put(key, value);
                        okHeaders.add(key, value);
                    }
                }

                Map<String, Object> doc;

                URL requestURL = new URL(url);
                // Protocol, host and port decide whether the request goes through the local
                // database or over HTTP.
                PrireRoServer server = new PrireRoServer(requestURL.getProtocol(), requestURL.getHost(), requestURL.getPort());

                if (server.isLocal()) {
                    // local server: process requests through the local database
                    String eventDb = PrireRoApi.getEventLocalDatabaseName(mApp.getActiveEvent());
                    String pathToDoc = requestURL.getPath().replace(eventDb + "/", "");
                    PrireRoDatabase db = server.openDatabase(eventDb);

                    // GET request should return JSON from the db
                    URLConnection conn = db.getRequestLocal(UrlBuilder.fromUrl(requestURL), "GET", null, headerParams);
                    String response = conn.getResponseBody().getJSONString();
                    // Filled before the body is rendered, so body templates can use status_code,
                    // localized_status_code, headers and body from this GET.
                    rv.put("status_code", conn.getResponseCode());
                    rv.put("localized_status_code", conn.getResponseMessage());
                    rv.put("headers", conn.getHeaderFields());
                    rv.put("body", response);

                    // Codes 200–399 count as success. Otherwise the document starts empty and
                    // "error" holds the response, so the PUT still goes ahead with only the body
                    // fields.
                    if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 400) {
                        try {
                            doc = mapper.readValue(response, Map.class);
                        } catch (Exception exc) {
                            throw exc;
                        }
                    } else {
                        rv.put("error", response);
                        doc = new HashMap<String, Object>();
                    }

                    // merge body to doc
                    if (body != null) {
                        // Rendered keys and values override fetched fields with the same name.
                        // Values must be strings or the cast fails and the task errors.
                        for (Map.Entry<String, Object> e : body.entrySet()) {
                            doc.put(MustacheHelper.execute(e.getKey(), rv), MustacheHelper.execute((String) e.getValue(), rv));
                        }
                    }

                    String docAsString = mapper.writeValueAsString(doc);

                    // resolve put doc using url
                    URLConnection putConn = db.getRequestLocal(UrlBuilder.fromUrl(requestURL), "PUT", new ByteArrayInputStream(docAsString.getBytes("UTF-8")), headerParams);
                    int putResponseCode = putConn.getResponseCode();

                    if (putResponseCode >= 200 && putResponseCode < 400) {
                        Map<String, Object> putResponseObject = mapper.readValue(putConn.getResponseBody().getJson(), Map.class);
                        // A PUT that reports "ok" true must also carry "rev"; that revision is
                        // required when adding the attachment to the document.
                        if ((Boolean) putResponseObject.get("ok") == true) {
                            String rev = (String) putResponseObject.get("rev");

                            // get the url to post attachment data to, add doc rev
                            String attachUrl = url + "/" + attach.get("name") + "?rev=" + rev;
                            String filename = (String) attach.get("filepath");
                            // The shared header map is reused for the attachment, so its
                            // Content-Type is switched to JPEG here.
                            headerParams.put("Content-Type", "image/jpeg");
                            // resolve using put file using url
                            putConn = db.getRequestLocal(UrlBuilder.fromUrl(new URL(attachUrl)), "PUT", new FileInputStream(new File(filename)), headerParams);
                            int attachResponseCode = putConn.getResponseCode();
                            if (attachResponseCode < 200 || attachResponseCode >= 400) {
                                throw new Exception("Failed to PUT attachment to remote url: Error code: " + attachResponseCode);
                            }

                        } else {
                            throw new Exception("Server replied non-ok status");
                        }
                    } else {
                        throw new Exception("Failed to PUT doc to remote url");
                    }

                } else {
                    // add json header for remote doc
                    okHeaders.add("Content-Type", "application/json");
                    // retrieve the doc from the remote url
                    Request getRequest = new Request.Builder().url(requestURL).headers(okHeaders.build()).get().build();
                    // The remote path has added a JSON Content-Type to every request built from
                    // okHeaders, including this GET.
                    Response getResponse = client.newCall(getRequest).execute();

                    // get the json string contents of the remote doc & process the response.
                    String response = getResponse.body().string();
                    int responseCode = getResponse.code();
                    // Response headers are flattened to one value per name before being stored in
                    // rv.
                    Map<String, String> responseHeaders = new HashMap<String, String>();
                    for (String s : getResponse.headers().names()) {
                        responseHeaders.put(s, getResponse.header(s));
                    }
                    rv.put("status_code", responseCode);
                    rv.put("localized_status_code", getResponse.message());
                    rv.put("headers", responseHeaders);
                    rv.put("body", response);

                    // Same rule as the local path: a non-2xx/3xx GET gives an empty document plus
                    // "error", and the PUT still proceeds.
                    if (responseCode >= 200 && responseCode < 400) {
                        try {
                            doc = mapper.readValue(response, Map.class);
                        } catch (Exception exc) {
                            throw exc;
                        }
                    } else {
                        rv.put("error", response);
                        doc = new HashMap<String, Object>();
                    }

                    // merge body to doc
                    if (body != null) {
                        for (Map.Entry<String, Object> e : body.entrySet()) {
                            doc.put(MustacheHelper.execute(e.getKey(), rv), MustacheHelper.execute((String) e.getValue(), rv));
                        }
                    }

                    String docAsString = mapper.writeValueAsString(doc);

                    // put updated doc to remote url
                    Request putRequest = new Request.Builder().url(url).headers(okHeaders.build()).put(RequestBody.create(MediaType.parse("application/json"), docAsString)).build();
                    // The document is PUT to the original url string, not the parsed URL object,
                    // with the merged JSON as its body.
                    Response putResponse = client.newCall(putRequest).execute();
                    int putResponseCode = putResponse.code();

                    if (putResponseCode >= 200 && putResponseCode < 400) {
                        Map<String, Object> putResponseObject = mapper.readValue(putResponse.body().byteStream(), Map.class);

                        if ((Boolean) putResponseObject.get("ok") == true) {
                            String rev = (String) putResponseObject.get("rev");

                            // get the url to post attachment data to, add doc rev
                            String attachUrl = url + "/" + attach.get("name") + "?rev=" + rev;
                            String filename = (String) attach.get("filepath");
                            // The file is streamed as an image/jpeg request body; a missing file
                            // fails the task through onError.
                            Request filePutRequest = new Request.Builder().url(attachUrl).headers(okHeaders.build()).put(RequestBody.create(MediaType.parse("image/jpeg"), new File(filename))).build();
                            putResponse = client.newCall(filePutRequest).execute();
                            int filePutResponseCode = putResponse.code();
                            if (filePutResponseCode < 200 || filePutResponseCode >= 400) {
                                throw new Exception("Failed to PUT attachment to remote url: Error code: " + filePutResponseCode);
                            }

                        } else {
                            throw new Exception("Server replied non-ok status");
                        }
                    } else {
                        throw new Exception("Failed to PUT doc to remote url");
                    }
                }
            }

            @Override
            protected void onError(Throwable t) {
                // The failure message is stored as "error" before the events run, so failure
                // targets can include it in their templates.
                PrireRoLog.w(TAG, t.getMessage());
                rv.put("error", t.getMessage());
                executeEvents("failure");
            }

            @Override
            protected void onSuccess() {
                executeEvents("success");
            }

            // Matching ignores case, and targets run in list order. Each target is rendered
            // against rv, parsed as a URI and its function executed with the original fragment and
            // activity. A null list does nothing.
            protected void executeEvents(String eventType) {
                if (events == null)
                    return;
                for (Map<String, String> m : events) {
                    String event = m.get("event");
                    if (event == null || !event.equalsIgnoreCase(eventType))
                        continue;

                    String uri = MustacheHelper.execute(m.get("target"), rv);
                    PrireRoUri.parse(uri).getFunction().execute(frg, activity);
                }
            }

        }.execute();
    }
}
