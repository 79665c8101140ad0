package com.prirero.android.api;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.PrireRoEvent;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;

/**
 * Holds one server's connection details and routes database operations either to the local
 * Couchbase Lite manager or over HTTP. The host decides which, once, at construction.
 */
public class PrireRoServer {

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    protected static final Manager mManager = mApp.getCouchbaseManager();

    protected final OkHttpClient mHttpClient = mApp.getHttpClient();

    // Internal variables kept for use in database opening
    protected final String mHost;

    protected final int mPort;

    protected final String mScheme;

    /**
     * True if we should validate SSL certificates
     */
    protected final boolean mValidateSSL;

    protected final boolean mLocal;

    protected final Headers mHttpHeaders;

    /**
     * Adapts this constructor to the URL class
     *
     * @param url the URL to extract the connection information from
     */
    public PrireRoServer(URL url) {
        this(url.getProtocol(), url.getHost(), url.getPort());
    }

    public PrireRoServer(String scheme, String host, int port) {
        this(scheme, host, port, false, null);
    }

    public PrireRoServer(String scheme, String host, int port, boolean validateSSL) {
        this(scheme, host, port, validateSSL, null);
    }

    /**
     * Creates a new instance from the given connection information
     *
     * @param scheme
     * @param host
     * @param port
     * @param validateSSL
     * @param authKey
     */
    public PrireRoServer(String scheme, String host, int port, boolean validateSSL, String authKey) {

        mHost = host;
        mPort = port;
        mScheme = scheme;
        mValidateSSL = validateSSL;
        // Being a local address fixes, for the object's lifetime, whether database calls go to the
        // local manager or over HTTP.
        mLocal = NetworkHelper.isLocalIpAddress(mHost);

        // If no authKey was explicitly specified, get it from the active event
        // unless this is a local server
        if (authKey == null) {

            // If we are not looking at a local server and we have an event, use it's authKey
            if (!mLocal && mApp.getActiveEvent() != null) {
                PrireRoEvent event = mApp.getActiveEvent();
                if (event.hasAuthKey()) {
                    authKey = event.getAuthKey();
                }
            }
        }

        // Headers using the `authKey` if it exists
        mHttpHeaders = authKey != null ? Headers.of("X-Auth-Key", authKey, "Accept-Encoding", "gzip") : Headers.of("Accept-Encoding", "gzip");
    }

    /**
     * Creates a database, raising an exception
     */
    public boolean createDatabase(String databaseName) throws DatabaseAccessException {

        boolean success = false;

        if (mLocal) {

            success = createLocalDatabase(databaseName);

        } else {

            try {
                String path = getUrlBuilder().pathSegment(databaseName).toUrlString();
                // OkHttp requires a body for PUT, so an empty JSON-typed one is sent; the database
                // name in the path is what matters.
                Request req = getRequestBuilder().url(path).put(RequestBody.create(MediaType.parse("application/json"), "")).build();
                Response res = mHttpClient.newCall(req).execute();
                success = res.code() == 201;

            } catch (IOException io) {

                // Wrap the IO exception in out own exception type for convenience
                throw new DatabaseAccessException("Unable to connect to server", io);

            }
        }

        return success;
    }

    public boolean createLocalDatabase(String databaseName) throws DatabaseAccessException {
        boolean result = true;
        Manager mgr = mApp.getCouchbaseManager();
        // getDatabase opens the database and creates it when absent; a null result is reported as
        // a failure.
        Database db;
        try {
            db = mgr.getDatabase(databaseName);
        } catch (CouchbaseLiteException e) { // 1.1.0's getDatabase throws where null was expected
            db = null;
        }

        if (db == null) {
            throw new DatabaseAccessException("Unable to create database: " + databaseName);
        }

        return result;
    }

    /**
     * Only local databases are deleted. For a remote server this returns false and sends no
     * request.
     */
    public boolean deleteDatabase(String dbname) throws CouchbaseLiteException {

        boolean success = false;

        if (mLocal) {

            Database db = mManager.getDatabaseWithoutOpening(dbname, true); // 1.1.0 API: null when the database doesn't exist
            if (db != null) {
                db.delete();
            }
            success = true;

        }

        return success;
    }

    public Headers getHeaders() {
        return mHttpHeaders;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public boolean isLocal() {
        return mLocal;
    }

    public PrireRoDatabase openDatabase(String name) throws DatabaseAccessException {
        return openDatabase(name, false);
    }

    /**
     * Opens a local or remote database depending on what the PrireRoServer object was
     * initialized with.
     *
     * @param databaseName the database to open
     * @param createIfAbsent whether or not to create the database if it doesn't already exist
     *
     * @return a generic PrireRoDatabase after opening a local or remote database
     *
     * @throws DatabaseAccessException
     */
    public PrireRoDatabase openDatabase(String databaseName, boolean createIfAbsent) throws DatabaseAccessException {

        PrireRoDatabase db;

        // Open a local database
        if (mLocal) {

            db = openLocalDatabase(databaseName, createIfAbsent);

            // Open a remote database
        } else {

            try {

                String path = getUrlBuilder().pathSegment(databaseName).toUrlString();
                Request req = getRequestBuilder().url(path).get().build();
                Response res = mHttpClient.newCall(req).execute();

                // When createIfAbsent is set, a 404 leads to creation. Any other status except 200
                // becomes an exception carrying the response body.
                if (createIfAbsent && res.code() == 404) {

                    res.body().close();
                    createDatabase(databaseName);

                } else if (res.code() != 200) {

                    throw new DatabaseAccessException("HTTP status code " + res.code() + ": " + res.body().string());

                } else {

                    res.body().close();

                }

                db = new PrireRoDatabase(this, databaseName);

            } catch (IOException io) {

                throw new DatabaseAccessException("Unable to connect to server", io);

            }
        }

        return db;
    }

    /**
     * Opens a local database or acquires an existing connection
     *
     * @param databaseName the database to open
     * @param createIfAbsent whether or not to create the database if it doesn't already exist
     *
     * @return a PrireRoDatabase after opening a connection using the local Manager instance
     *
     * @throws DatabaseAccessException if the database can't be opened
     */
    public PrireRoDatabase openLocalDatabase(String databaseName, boolean createIfAbsent) throws DatabaseAccessException, IllegalStateException {

        PrireRoDatabase prireRoDb;

        try {

            // getExistingDatabase gives null for a missing database, which the check below turns
            // into a failure. That IllegalStateException is wrapped as DatabaseAccessException
            // together with any other error.
            Database db = createIfAbsent ? mManager.getDatabase(databaseName) : mManager.getExistingDatabase(databaseName);

            if (db == null) {

                throw new IllegalStateException("Unable to open database");

            }

            prireRoDb = new PrireRoDatabase(this, databaseName);

        } catch (Exception e) {

            throw new DatabaseAccessException("Unable to connect to local DB: " + databaseName, e);

        }

        return prireRoDb;
    }

    /**
     * Closes a database given a PrireRoDatabase object
     *
     * @param db
     */
    public void closeDatabase(PrireRoDatabase db) {
        closeDatabase(db.getDatabaseName());
    }

    /**
     * Closes a database given by name
     *
     * @param dbname the name of the database to close
     */
    public void closeDatabase(String dbname) {

        // Only the first open database with a matching name is forgotten. If none matches, nothing
        // happens.
        for (Database db : mManager.allOpenDatabases()) {

            if (db.getName().equals(dbname)) {

                db.close(); // 1.1.0's Manager.forgetDatabase is not public; close keeps the instance for a later reopen
                break;
            }
        }
    }

    /*
     * INTERNAL METHODS
     */

    Request.Builder getRequestBuilder() {

        // Every request starts from the shared headers, so the auth key and gzip are never left
        // out.
        return new Request.Builder().headers(mHttpHeaders);
    }

    UrlBuilder getUrlBuilder() {

        return UrlBuilder.forHost(mScheme, mHost, mPort);
    }
}
