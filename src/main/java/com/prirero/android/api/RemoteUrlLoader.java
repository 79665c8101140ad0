/*
 * Wraps one URL with a fixed header set and issues blocking GET, HEAD, POST and PUT calls through
 * the application's shared HTTP client. Headers are built once in the constructor from the
 * caller's map or JSON defaults, then from the active event's id and, for node addresses, its auth
 * key. Later requests reuse that snapshot even if the active event changes. Object and stream
 * bodies are reduced to bytes and sent as JSON, while File bodies use a database/couchdb media
 * type. Responses go back to the caller unchecked, except in getInputStream and get(Class), which
 * check status first.
 */
package com.prirero.android.api;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.patched.RemoteBufferedInputStream;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.UrlUtils;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RemoteUrlLoader {

    protected final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    protected final String mUrl;
    protected final Headers mHeaders;

    public RemoteUrlLoader(String url) {
        this(url, null);
    }

    public RemoteUrlLoader(String url, Map<String, String> headers) {
        mUrl = url;

        Headers.Builder builder = new Headers.Builder();

        builder.add("User-Agent", mApp.getUserAgent());

        /* Without custom headers, default to JSON for both accept and content type */
        if (headers == null || headers.isEmpty()) {
            builder.add("Accept", "application/json");
            builder.add("Content-Type", "application/json");
        } else {
            // A non-empty map replaces both JSON defaults, so callers that still want them must
            // include Accept and Content-Type themselves.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }

        // Read once here; an event activated after construction does not affect this loader's
        // headers.
        PrireRoEvent activeEvent = mApp.getActiveEvent();

        if (activeEvent != null) {
            // set (not add) replaces any caller-supplied X-PrireRo-ID, so the active event's id
            // always wins.
            builder.set("X-PrireRo-ID", mApp.getEventXPrireRoId());

            /* The event auth-key header is only passed for events that have an auth-key set up
            * and when the requested url points to a node address
            */
            if (NetworkHelper.isNodeAddress(url) && activeEvent.hasAuthKey()) {
                builder.set("X-Auth-Key", activeEvent.getAuthKey());
            }
        }

        mHeaders = builder.build();
    }

    public RemoteBufferedInputStream getInputStream(Map<String, String> queryParams) throws IOException {
        final Response response = get(queryParams);

        // On a non-2xx status the body is closed here before throwing, since the caller never
        // receives this Response. On success the response is handed to
        // RemoteBufferedInputStream.fromResponse.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("UnSuccessful request: " + response.code() + " ; " + response.message());
        }

        return RemoteBufferedInputStream.fromResponse(response);
    }

    public RemoteBufferedInputStream getInputStream() throws IOException {
        return getInputStream(null);
    }

    public Response get(Map<String, String> queryParams) throws IOException {
        Request request = new Request.Builder()
                .url(UrlUtils.buildQueryParams(mUrl, queryParams))
                .get()
                .headers(mHeaders)
                .build();

        // execute blocks the calling thread until the response headers arrive, so these calls
        // belong off the Android main thread.
        return mApp.getHttpClient().newCall(request).execute();
    }

    public Response get() throws IOException {
        // The cast picks the Map overload over get(Class) for a null argument.
        return get((Map<String, String>) null);
    }

    public <T> T get(Class<T> klass) throws IOException {
        // Goes through getInputStream, so a non-2xx status throws IOException instead of reaching
        // the mapper.
        return ObjectMapperFactory.getObjectMapper().readValue(getInputStream(), klass);
    }

    public Response head(Map<String, String> queryParams) throws IOException {
        Request request = new Request.Builder()
                .url(UrlUtils.buildQueryParams(mUrl, queryParams))
                .head()
                .headers(mHeaders)
                .build();

        return mApp.getHttpClient().newCall(request).execute();
    }

    public Response head() throws IOException {
        return head(null);
    }

    public Response post(File fileToSend) throws IOException {
        MediaType databaseMediaType = MediaType.parse("database/couchdb");
        // The file is streamed as the request body; both File overloads label it database/couchdb
        // instead of JSON.
        RequestBody requestBody = RequestBody.create(databaseMediaType, fileToSend);

        Request request = new Request.Builder()
                .url(mUrl)
                .post(requestBody)
                .headers(mHeaders)
                .build();

        return mApp.getHttpClient().newCall(request).execute();
    }

    public Response post() throws IOException {
        // A raw HashMap resolves to post(Object), so the body is an empty map serialized by the
        // shared mapper.
        return post(new HashMap());
    }

    public Response post(Object pojoBody) throws IOException {
        final byte[] bytesBody = ObjectMapperFactory.getObjectMapper().writeValueAsBytes(pojoBody);

        return post(bytesBody);
    }

    public Response post(ByteArrayOutputStream baos) throws IOException {
        final byte[] content = baos.toByteArray();

        return post(content);
    }

    public Response post(byte[] content) throws IOException {
        // The object and stream overloads of post all end here, with the JSON media type; the
        // stream overload copies its whole buffer first.
        RequestBody body = RequestBody.create(JSON, content);

        Request request = new Request.Builder()
                .url(mUrl)
                .post(body)
                .headers(mHeaders)
                .build();

        return mApp.getHttpClient().newCall(request).execute();
    }

    public Response put(Object pojoBody) throws IOException {
        final byte[] bytesBody = ObjectMapperFactory.getObjectMapper().writeValueAsBytes(pojoBody);

        return put(bytesBody);
    }

    public Response put(ByteArrayOutputStream baos) throws IOException {
        final byte[] content = baos.toByteArray();

        return put(content);
    }

    public Response put(byte[] content) throws IOException {
        // Same path as post(byte[]) but with PUT; the object and stream overloads of put end here.
        RequestBody body = RequestBody.create(JSON, content);

        Request request = new Request.Builder()
                .url(mUrl)
                .put(body)
                .headers(mHeaders)
                .build();

        return mApp.getHttpClient().newCall(request).execute();
    }

    public Response put(File fileToSend) throws IOException {
        MediaType databaseMediaType = MediaType.parse("database/couchdb");
        RequestBody requestBody = RequestBody.create(databaseMediaType, fileToSend);

        Request request = new Request.Builder()
                .url(mUrl)
                .put(requestBody)
                .headers(mHeaders)
                .build();

        return mApp.getHttpClient().newCall(request).execute();
    }
}
