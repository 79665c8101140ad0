/*
 * Reads and writes documents and attachments of one named database on a PrireRoServer. Write and
 * read calls go through request, which checks the status and returns the whole body as bytes,
 * while getStream and getObject give the body of any status. Both paths branch on
 * mServer.isLocal(): getRequestLocal sends to the Couchbase Lite Router in process, and
 * getResponseRemote sends over OkHttp with the server's request builder and client. Every document
 * is serialised and parsed with the one shared DOCUMENT_MAPPER. create and update copy the id and
 * revision the server answers back into the document, so a later update or delete sends a current
 * revision.
 */
package com.prirero.android.api;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.internal.Body;
import com.couchbase.lite.router.Router;
import com.couchbase.lite.router.ShowListRouter;
import com.couchbase.lite.router.URLConnection;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.utils.ObjectMapperFactory;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * One database of a PrireRoServer. Documents are read and written with CouchDB's REST API: for a
 * local server the requests go to the Couchbase Lite manager through its Router (show and list
 * functions through ShowListRouter), otherwise over HTTP with the server's headers.
 */
public class PrireRoDatabase {

    protected static final String TAG = PrireRoDatabase.class.getSimpleName();

    /**
     * Sent with every request that goes through request(); both the local and the remote path read
     * the content type from it.
     */
    protected static final Map<String, String> JSON_HEADERS = Collections.singletonMap("Content-Type", "application/json");

    protected final PrireRoServer mServer;

    protected final String mName;

    /**
     * Writes every CharSequence as text: documents from app scripts hold Rhino's concatenated
     * strings, which are CharSequences but not Strings.
     */
    protected static final ObjectMapper DOCUMENT_MAPPER = ObjectMapperFactory.getObjectMapper().copy()
            .registerModule(new SimpleModule().addSerializer(CharSequence.class, ToStringSerializer.instance));

    protected final ObjectMapper mMapper = DOCUMENT_MAPPER;

    public PrireRoDatabase(PrireRoServer server, String name) {
        mServer = server;
        mName = name;
    }

    public String getDatabaseName() {
        return mName;
    }

    /**
     * The Couchbase Lite database behind a local server (for change listeners); null for a remote
     * server.
     */
    public Database getDatabase() {
        return mServer.isLocal() ? PrireRoServer.mManager.getDatabaseWithoutOpening(mName, false) : null;
    }

    /**
     * A new builder for this database's URL; callers append the path of what they request.
     */
    public UrlBuilder getUrlBuilder() {
        // Each call returns a new builder, so appending path segments never changes a builder that
        // an earlier caller holds.
        return mServer.getUrlBuilder().pathSegment(mName);
    }

    /**
     * Reads a document into the given class (a PrireRoDocument, a Map, a JsonNode...).
     *
     * @throws DatabaseOperationException if the document doesn't exist or can't be read
     */
    public <T> T get(Class<T> klass, String docId) throws IOException {
        // request throws on any non-2xx status, for example a 404 for a missing document, before
        // anything is parsed.
        return mMapper.readValue(request(getUrlBuilder().pathSegment(docId), "GET", null), klass);
    }

    /**
     * Stores a new document (under its id when it has one) and sets the id and revision it got.
     */
    public void create(PrireRoDocument document) throws IOException {
        Map<String, Object> result = save(document.getId(), mMapper.writeValueAsBytes(document), false);
        // A document without an id is POSTed, and the id the server generated is written back
        // here.
        document.setId((String) result.get("id"));
        document.setRevision((String) result.get("rev"));
    }

    /**
     * Stores a new document (under its "_id" when it has one) and returns it with its "_id" and
     * "_rev".
     */
    public Map<String, Object> create(Map<String, Object> document) throws IOException {
        Object id = document.get("_id");
        // The caller's map is left unchanged: the id and revision go into a copy.
        Map<String, Object> result = save(id != null ? id.toString() : null, mMapper.writeValueAsBytes(document), false);
        Map<String, Object> created = new LinkedHashMap<String, Object>(document);
        created.put("_id", result.get("id"));
        created.put("_rev", result.get("rev"));
        return created;
    }

    /**
     * Stores a new revision of the document; its revision must be the current one.
     */
    public void update(PrireRoDocument document) throws IOException {
        // A stale revision gets an error status from the server, which request turns into a
        // DatabaseOperationException, and the document keeps its old revision.
        Map<String, Object> result = save(document.getId(), mMapper.writeValueAsBytes(document), true);
        document.setRevision((String) result.get("rev"));
    }

    public void delete(PrireRoDocument document) throws IOException {
        // Uses the revision held by the document object, so it fails if the stored document was
        // changed since it was read.
        request(getUrlBuilder().pathSegment(document.getId()).queryParam("rev", document.getRevision()), "DELETE", null);
    }

    /**
     * Deletes the current revision of the document with this id.
     */
    public void delete(String docId) throws IOException {
        // Takes two requests: the GET reads the current "_rev" that the DELETE must name, and it
        // throws if the document is missing.
        Map<?, ?> document = get(Map.class, docId);
        request(getUrlBuilder().pathSegment(docId).queryParam("rev", (String) document.get("_rev")), "DELETE", null);
    }

    /**
     * The content of a document's attachment.
     *
     * @throws DatabaseOperationException if there is no such attachment
     */
    public InputStream getAttachment(String docId, String name) throws IOException {
        // The whole attachment is read into memory before the stream is returned.
        return new ByteArrayInputStream(request(getUrlBuilder().pathSegment(docId).pathSegment(name), "GET", null));
    }

    /**
     * The attachment of the current revision of a document in the local Couchbase Lite database,
     * or null if the document or the attachment doesn't exist.
     */
    public Attachment getAttachmentLocalDB(String docId, String name) {
        // Only for a local server: for a remote one getDatabase() returns null.
        Document document = getDatabase().getExistingDocument(docId);
        return document != null && document.getCurrentRevision() != null ? document.getCurrentRevision().getAttachment(name) : null;
    }

    /**
     * Sends a REST request to the local Couchbase Lite manager through its Router (whatever the
     * host of the URL) and returns the connection holding the response.
     */
    public URLConnection getRequestLocal(UrlBuilder urlBuilder, String method, InputStream body, Map<?, ?> headers) throws IOException {
        // The URL only carries the path and query to the Router; nothing is sent over the network.
        URLConnection connection = new URLConnection(new URL(urlBuilder.toUrlString()));
        connection.setRequestMethod(method);
        if (headers != null) {
            for (Map.Entry<?, ?> header : headers.entrySet()) {
                // Header names are case-insensitive, but the Router looks some up in lower case
                // ("content-type") and others capitalised ("If-Match"), so both spellings are set.
                String name = String.valueOf(header.getKey());
                connection.setRequestProperty(name.toLowerCase(Locale.US), String.valueOf(header.getValue()));
                connection.setRequestProperty(capitalizeHeaderName(name), String.valueOf(header.getValue()));
            }
        }
        // Only with a body is output enabled, so GET and DELETE go without one.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestInputStream(body);
        }
        // design documents' show and list functions are answered before the Router, which lacks them
        if (!ShowListRouter.answer(PrireRoServer.mManager, connection)) {
            Router router = new Router(PrireRoServer.mManager, connection);
            router.start();
        }
        return connection;
    }

    /**
     * The response body of a request to this database's server, whatever its status.
     */
    public InputStream getStream(UrlBuilder urlBuilder, String method, InputStream body, Map<?, ?> headers) throws IOException {
        if (mServer.isLocal()) {
            // No status check on this path: an error answer's body is returned like any other.
            return getRequestLocal(urlBuilder, method, body, headers).getInputStream();
        }
        return getBodyStream(getResponseRemote(urlBuilder, method, body, headers));
    }

    /**
     * The response body of a request to this database's server, read as JSON into the given type.
     */
    public <T> T getObject(UrlBuilder urlBuilder, String method, InputStream body, Map<?, ?> headers, TypeReference<T> typeReference) throws IOException {
        InputStream stream = getStream(urlBuilder, method, body, headers);
        try {
            // The stream is closed even when parsing fails.
            return mMapper.readValue(stream, typeReference);
        } finally {
            stream.close();
        }
    }

    /**
     * The JSON body of a local response as maps, lists and values; null when it has none.
     */
    public Object getResponseObject(URLConnection connection) throws IOException {
        Body body = connection.getResponseBody();
        // getJson gives the body's bytes, parsed here into plain maps, lists and values.
        return body != null ? mMapper.readValue(body.getJson(), Object.class) : null;
    }

    /**
     * Gives the local database a new private UUID, so that a database copied from a shared
     * snapshot doesn't share its replication identity with the other copies.
     */
    public void replaceUUIDs() throws IOException {
        try {
            // Couchbase Lite 1.1.0 has this as a protected member of Database only.
            Method replaceUUIDs = Database.class.getDeclaredMethod("replaceUUIDs");
            replaceUUIDs.setAccessible(true);
            // A false answer is reported as a DatabaseOperationException; an exception thrown by
            // the method itself arrives wrapped as a ReflectiveOperationException and becomes an
            // IOException below.
            if (!(Boolean) replaceUUIDs.invoke(getDatabase())) {
                throw new DatabaseOperationException("Unable to replace the UUIDs of " + mName);
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException("Unable to replace the UUIDs of " + mName, e);
        }
    }

    /**
     * Writes a document: PUT under its id, or POST to the database when it has none. Returns the
     * server's answer ("id", "rev").
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> save(String docId, byte[] json, boolean update) throws IOException {
        byte[] result;
        // The id decides the method rather than the flag: a create with an id is also a PUT, which
        // fails if a document with that id already exists.
        if (docId != null) {
            result = request(getUrlBuilder().pathSegment(docId), "PUT", json);
        } else if (update) {
            // Rejected before any request is sent, because a POST would create a new document
            // instead of updating one.
            throw new DatabaseOperationException("Unable to update a document without id in " + mName);
        } else {
            result = request(getUrlBuilder(), "POST", json);
        }
        return mMapper.readValue(result, Map.class);
    }

    /**
     * Sends a JSON request and returns the response body.
     *
     * @throws DatabaseOperationException if the server answers with an error status
     */
    protected byte[] request(UrlBuilder urlBuilder, String method, byte[] json) throws IOException {
        InputStream body = json != null ? new ByteArrayInputStream(json) : null;
        int status;
        byte[] result;
        if (mServer.isLocal()) {
            URLConnection connection = getRequestLocal(urlBuilder, method, body, JSON_HEADERS);
            status = connection.getResponseCode();
            // readFully closes the stream once it has read it.
            result = readFully(connection.getInputStream());
        } else {
            Response response = getResponseRemote(urlBuilder, method, body, JSON_HEADERS);
            status = response.code();
            result = readFully(getBodyStream(response));
        }

        // Any status outside 200 to 299, for example 409 for a revision conflict, throws, and the
        // server's answer is put in the message.
        if (status < 200 || status >= 300) {
            throw new DatabaseOperationException(method + " " + urlBuilder.toUrlString() + " failed with HTTP status " + status + ": " + new String(result, "UTF-8"));
        }
        return result;
    }

    protected Response getResponseRemote(UrlBuilder urlBuilder, String method, InputStream body, Map<?, ?> headers) throws IOException {
        // The server's builder supplies its common headers; header() then replaces any header of
        // the same name with the caller's value.
        Request.Builder builder = mServer.getRequestBuilder().url(urlBuilder.toUrlString());
        // JSON is assumed unless the caller passes a Content-Type header, whatever the case of its
        // name.
        String contentType = "application/json";
        if (headers != null) {
            for (Map.Entry<?, ?> header : headers.entrySet()) {
                builder.header(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
                if ("Content-Type".equalsIgnoreCase(String.valueOf(header.getKey()))) {
                    contentType = String.valueOf(header.getValue());
                }
            }
        }

        RequestBody requestBody = null;
        if (body != null) {
            // The body is read fully into memory, and the caller's stream is closed in the
            // process.
            requestBody = RequestBody.create(MediaType.parse(contentType), readFully(body));
        } else if ("POST".equals(method) || "PUT".equals(method)) {
            // OkHttp requires a body for these methods.
            requestBody = RequestBody.create(MediaType.parse(contentType), new byte[0]);
        }
        builder.method(method, requestBody);

        return mServer.mHttpClient.newCall(builder.build()).execute();
    }

    /**
     * The server's headers ask for gzip, so OkHttp leaves compressed bodies to the caller.
     */
    protected static InputStream getBodyStream(Response response) throws IOException {
        InputStream stream = response.body().byteStream();
        // Other encodings and uncompressed bodies are returned unchanged.
        return "gzip".equalsIgnoreCase(response.header("Content-Encoding")) ? new GZIPInputStream(stream) : stream;
    }

    /**
     * "content-type" becomes "Content-Type".
     */
    protected static String capitalizeHeaderName(String name) {
        StringBuilder capitalized = new StringBuilder(name.toLowerCase(Locale.US));
        for (int i = 0; i < capitalized.length(); i++) {
            // For example, "if-match" becomes "If-Match" and "CONTENT-type" becomes
            // "Content-Type"; every letter after a hyphen is raised, and the rest stay in lower
            // case.
            if (i == 0 || capitalized.charAt(i - 1) == '-') {
                capitalized.setCharAt(i, Character.toUpperCase(capitalized.charAt(i)));
            }
        }
        return capitalized.toString();
    }

    protected static byte[] readFully(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The stream is closed even when reading fails, so callers must not use it again.
            stream.close();
        }
        return out.toByteArray();
    }

    /**
     * Reads a response as raw JSON: maps, lists and plain values.
     */
    public static class RawObjectTypeReference extends TypeReference<Object> {
    }
}
