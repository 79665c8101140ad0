/*
 * Wraps a remote HTTP response body in a buffered stream that keeps the response's ETag and
 * declared content length. Two factories read both headers, one from an OkHttp Response and one
 * from a Couchbase Lite URLConnection. They pass 0 to CouchTyper.toInt as the fallback for the
 * length. available() reports that declared length rather than the bytes actually buffered.
 */
package com.prirero.android.patched;

import com.couchbase.lite.router.URLConnection;
import com.prirero.android.helpers.CouchTyper;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RemoteBufferedInputStream extends BufferedInputStream {
    public static final String eTagHeader = "ETag";
    public static final String contentLengthHeader = "Content-length";

    final String eTag;
    final int totalBytesToRead;

    public static RemoteBufferedInputStream fromResponse(Response response) throws IOException {
        String eTag = response.header(eTagHeader);
        int totalBytesToRead = CouchTyper.toInt(response.header(contentLengthHeader), 0);

        return new RemoteBufferedInputStream(response.body().byteStream(), eTag, totalBytesToRead);
    }

    public static RemoteBufferedInputStream fromURLConnection(URLConnection conn) {
        String eTag = conn.getHeaderField(eTagHeader);
        int totalBytesToRead = CouchTyper.toInt(conn.getHeaderField(contentLengthHeader), 0);

        return new RemoteBufferedInputStream(conn.getResponseInputStream(), eTag, totalBytesToRead);
    }

    public RemoteBufferedInputStream(InputStream in, String eTag, int totalBytesToRead) {
        super(in);
        this.eTag = eTag;
        this.totalBytesToRead = totalBytesToRead;
    }

    public RemoteBufferedInputStream(InputStream in, int size, String eTag, int totalBytesToRead) {
        super(in, size);
        this.eTag = eTag;
        this.totalBytesToRead = totalBytesToRead;
    }

    @Override
    public synchronized int available() throws IOException {
        // Returns the same declared total on every call, whatever has already been read, and 0
        // when the factories used their fallback.
        return totalBytesToRead;
    }

    public String getETag() {
        return eTag;
    }
}
