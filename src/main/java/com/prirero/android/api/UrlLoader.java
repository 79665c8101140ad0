/*
 * Loads data from a URL, either as a stream or parsed with Jackson, and also sends HEAD, PUT and
 * POST requests. Each request first decides from the URL's host whether the target is local. Local
 * requests run in-process against the active event's device database, through getStream or
 * getRequestLocal. All other requests go through a new RemoteUrlLoader that carries the same
 * headers. Local calls need an active event, because its device database is read without a null
 * check.
 */
package com.prirero.android.api;

import com.couchbase.lite.router.URLConnection;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.UrlUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * UrlLoader is used to load data from the remote or
 * local server, either as a stream or as a parsed object
 */
public class UrlLoader {

    /**
     * One shared mapper from the factory turns the response streams into typed objects.
     */
    private final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper();

    protected final String mUrl;

    /**
     * Null when built with the one-argument constructor, and passed along as is on every path.
     */
    protected final Map<String, String> mHeaders;

    public UrlLoader(String url) {
        this.mUrl = url;
        this.mHeaders = null;
    }


    public UrlLoader(String url, Map<String, String> headers) {
        this.mUrl = url;
        this.mHeaders = headers;
    }

    public InputStream getInputStream(Map<String, String> params) throws IOException {
        // The URL is parsed again on every call, so a malformed mUrl shows up as a
        // MalformedURLException, which is an IOException.
        URL trueUrl = new URL(mUrl);
        boolean isLocalServer = NetworkHelper.isLocalIpAddress(trueUrl);
        InputStream stream;

        if (isLocalServer) {
            // On the local path the params are merged into the URL's query before routing. On the
            // remote path they are handed to RemoteUrlLoader instead.
            String localUrl = UrlUtils.buildQueryParams(mUrl, params);
            PrireRoDatabase database = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();

            // This local GET passes null for headers, while head, put and post pass mHeaders.
            stream = database.getStream(UrlBuilder.fromUrl(new URL(localUrl)), "GET", null, null);
        } else {
            stream = new RemoteUrlLoader(mUrl, mHeaders).getInputStream(params);
        }

        return stream;
    }

    public InputStream getInputStream() throws IOException {
        // Passes null params, so the URL is used as stored.
        return getInputStream(null);
    }

    public <T> T get(Map<String, String> params, Class<T> klass) throws IOException {
        // A body that does not match klass fails with a Jackson exception, which is also an
        // IOException.
        return mMapper.readValue(getInputStream(params), klass);
    }

    public <T> T get(Class<T> klass) throws IOException {
        return mMapper.readValue(getInputStream(), klass);
    }

    /**
     * Use this for generic targets such as new TypeReference<Map<String, Object>>(){}, which a
     * Class cannot express.
     */
    public <T> T get(TypeReference<T> type) throws IOException {
        return mMapper.readValue(getInputStream(), type);
    }

    /**
     * Returns only the status code, either from the local connection or from the remote Response.
     */
    public int head() throws IOException {

        URL trueUrl = new URL(mUrl);
        boolean isLocalServer = NetworkHelper.isLocalIpAddress(trueUrl);
        int result;

        if (isLocalServer) {

            PrireRoDatabase database = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();

            URLConnection connection = database.getRequestLocal(UrlBuilder.fromUrl(new URL(mUrl)), "HEAD", null, mHeaders);
            result = connection.getResponseCode();

        } else {
            result = new RemoteUrlLoader(mUrl, mHeaders).head().code();
        }

        return result;
    }

    /**
     * Returns the named response header, or null when it is absent.
     */
    public String head(String header) throws IOException {

        URL trueUrl = new URL(mUrl);
        boolean isLocalServer = NetworkHelper.isLocalIpAddress(trueUrl);
        String result;

        if (isLocalServer) {

            PrireRoDatabase database = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();

            URLConnection connection = database.getRequestLocal(UrlBuilder.fromUrl(new URL(mUrl)), "HEAD", null, mHeaders);
            result = connection.getHeaderField(header);

        } else {

            result = new RemoteUrlLoader(mUrl, mHeaders).head().header(header);
        }

        return result;
    }

    public int put(byte[] data) throws IOException {

        URL trueUrl = new URL(mUrl);
        boolean isLocalServer = NetworkHelper.isLocalIpAddress(trueUrl);
        int result;

        if (isLocalServer) {

            PrireRoDatabase database = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();
            // The byte array is wrapped as a stream, because the local router takes the request
            // body as an InputStream.
            InputStream dataStream = new ByteArrayInputStream(data);

            URLConnection connection = database.getRequestLocal(UrlBuilder.fromUrl(new URL(mUrl)), "PUT", dataStream, mHeaders);
            result = connection.getResponseCode();

        } else {

            result = new RemoteUrlLoader(mUrl, mHeaders).put(data).code();
        }

        return result;
    }

    public int put(File contents) throws IOException {

        URL trueUrl = new URL(mUrl);
        boolean isLocalServer = NetworkHelper.isLocalIpAddress(trueUrl);
        int result;

        if (isLocalServer) {

            PrireRoDatabase database = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();
            // Opening the file fails with FileNotFoundException before any request is made if it
            // does not exist.
            InputStream dataStream = new FileInputStream(contents);

            URLConnection connection = database.getRequestLocal(UrlBuilder.fromUrl(new URL(mUrl)), "PUT", dataStream, mHeaders);
            result = connection.getResponseCode();

        } else {

            // On the remote path the File itself is handed over rather than a stream.
            result = new RemoteUrlLoader(mUrl, mHeaders).put(contents).code();
        }

        return result;
    }

    public int post(byte[] data) throws IOException {

        URL trueUrl = new URL(mUrl);
        boolean isLocalServer = NetworkHelper.isLocalIpAddress(trueUrl);
        int result;

        if (isLocalServer) {

            PrireRoDatabase database = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();
            InputStream dataStream = new ByteArrayInputStream(data);

            URLConnection connection = database.getRequestLocal(UrlBuilder.fromUrl(new URL(mUrl)), "POST", dataStream, mHeaders);
            result = connection.getResponseCode();

        } else {

            result = new RemoteUrlLoader(mUrl, mHeaders).post(data).code();
        }

        return result;
    }

    /**
     * Sends a POST with a zero-length body, for endpoints that need only the request itself.
     */
    public int post() throws IOException {

        byte[] emptyData = {};

        return post(emptyData);
    }
}
