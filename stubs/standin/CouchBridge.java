package standin;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.ManagerOptions;
import com.couchbase.lite.ReplicationFilter;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.router.Router;
import com.couchbase.lite.router.RouterCallbackBlock;
import com.couchbase.lite.router.URLConnection;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the event node's CouchDB endpoint: every request on an event database is handed to
 * Couchbase Lite's own Router, over a Manager stored with the JVM SQLite engine. The Router runs on
 * a worker thread because it writes continuous feeds into a pipe that the caller reads.
 */
public class CouchBridge {

    /** A longpoll _changes request with nothing new is answered empty after this long. */
    static final long LONGPOLL_WAIT_SECONDS = 55;

    /** A plain request that has not answered after this long is failed with 504. */
    static final long REQUEST_WAIT_SECONDS = 120;

    private final Manager mManager;
    private final ExecutorService mExecutor;
    private final ObjectMapper mMapper = new ObjectMapper();

    /** What a finished router request gave back. */
    public static class Result {
        public int code;
        public Map<String, List<String>> headers;
        public byte[] body;

        public String text() {
            return body == null ? "" : new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Receives a streamed (continuous) answer; returns false when the client went away. */
    public interface StreamSink {
        OutputStream start(int code, Map<String, List<String>> headers) throws IOException;
    }

    public CouchBridge(File workDir, ExecutorService executor) throws IOException {
        mExecutor = executor;
        mManager = new Manager(new StandInContext(workDir), new ManagerOptions());
    }

    public Manager getManager() {
        return mManager;
    }

    /**
     * Opens (creating when missing) the named database and registers the filters the replicators
     * ask for by name.
     */
    public Database openDatabase(String name) throws CouchbaseLiteException {
        Database db = mManager.getDatabase(name);
        registerFilters(db);
        return db;
    }

    public Collection<Database> openDatabases() {
        return mManager.allOpenDatabases();
    }

    /**
     * _doc_ids is the filter Couchbase Lite's change tracker names for a replication limited to
     * document ids ("doc_ids" is the JSON array). The others follow the replication streams: the
     * person's own documents, the shared ones, or both.
     */
    protected void registerFilters(Database db) {
        db.setFilter("_doc_ids", new ReplicationFilter() {
            @Override
            public boolean filter(SavedRevision revision, Map<String, Object> params) {
                List<String> ids = jsonList(params == null ? null : params.get("doc_ids"));
                return ids != null && ids.contains(revision.getDocument().getId());
            }
        });
        ReplicationFilter personal = new ReplicationFilter() {
            @Override
            public boolean filter(SavedRevision revision, Map<String, Object> params) {
                return isPersonal(revision, personOf(params));
            }
        };
        ReplicationFilter global = new ReplicationFilter() {
            @Override
            public boolean filter(SavedRevision revision, Map<String, Object> params) {
                return isGlobal(revision);
            }
        };
        ReplicationFilter both = new ReplicationFilter() {
            @Override
            public boolean filter(SavedRevision revision, Map<String, Object> params) {
                return isGlobal(revision) || isPersonal(revision, personOf(params));
            }
        };
        for (String name : StandInServer.FILTERS_PERSONAL) {
            db.setFilter(name, personal);
        }
        for (String name : StandInServer.FILTERS_GLOBAL) {
            db.setFilter(name, global);
        }
        for (String name : StandInServer.FILTERS_SYNC) {
            db.setFilter(name, both);
        }
    }

    static String personOf(Map<String, Object> params) {
        if (params == null) {
            return null;
        }
        for (String key : new String[] {"pid", "person_id", "fp_owner", "owner"}) {
            Object value = params.get(key);
            if (value != null) {
                try {
                    return java.net.URLDecoder.decode(String.valueOf(value), "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    return String.valueOf(value);
                }
            }
        }
        return null;
    }

    /** A document is personal when it is the person's own document or owned by a person. */
    static boolean isPersonal(SavedRevision revision, String pid) {
        Map<String, Object> props = revision.getProperties();
        String id = revision.getDocument().getId();
        Object owner = props == null ? null : props.get("fp_owner");
        return pid != null && (pid.equals(id) || pid.equals(owner));
    }

    /**
     * Shared documents: the design documents, those owned by nobody, and owned ones marked
     * "fp_public" (a speaker's person document, a published question).
     */
    static boolean isGlobal(SavedRevision revision) {
        Map<String, Object> props = revision.getProperties();
        String id = revision.getDocument().getId();
        if (id.startsWith("_design/") || props == null) {
            return true;
        }
        return props.get("fp_owner") == null || Boolean.TRUE.equals(props.get("fp_public"));
    }

    @SuppressWarnings("unchecked")
    List<String> jsonList(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof List) {
            return (List<String>) value;
        }
        String text = String.valueOf(value);
        try {
            // The router hands query parameters over as they came, still URL-encoded.
            if (!text.startsWith("[")) {
                text = java.net.URLDecoder.decode(text, "UTF-8");
            }
            return mMapper.readValue(text, List.class);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Runs one request through the Router and collects the whole answer. A continuous feed is
     * streamed to the sink instead and this returns null once the feed ends.
     */
    public Result handle(String method, String pathAndQuery, Map<String, String> headers,
                         InputStream body, StreamSink sink) throws IOException {
        final URLConnection conn = new URLConnection(new URL("http://127.0.0.1" + pathAndQuery));
        conn.setRequestMethod(method);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestInputStream(body);
        }
        final Router router = new Router(mManager, conn);
        final CountDownLatch ready = new CountDownLatch(1);
        router.setCallbackBlock(new RouterCallbackBlock() {
            @Override
            public void onResponseReady() {
                ready.countDown();
            }
        });
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    router.start();
                } catch (Throwable t) {
                    StandInServer.log("router failed on " + pathAndQuery + ": " + t);
                    ready.countDown();
                }
            }
        });

        boolean longpoll = pathAndQuery.contains("_changes") && pathAndQuery.contains("feed=longpoll");
        boolean answered;
        try {
            // A longpoll is cut off at 55 seconds whatever timeout the request names, whereas
            // CouchDB waits as long as the request's timeout parameter asks.
            answered = ready.await(longpoll ? LONGPOLL_WAIT_SECONDS : REQUEST_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            router.stop();
            throw new IOException(e);
        }
        Result result = new Result();
        if (!answered) {
            router.stop();
            result.code = longpoll ? 200 : 504;
            result.headers = new java.util.HashMap<>();
            result.headers.put("Content-Type", java.util.Collections.singletonList("application/json"));
            // The 504 body carries only "error", unlike CouchDB's error answers, which give a
            // "reason" beside it.
            result.body = longpoll
                    ? ("{\"results\":[],\"last_seq\":" + sinceOf(pathAndQuery) + "}").getBytes("UTF-8")
                    : "{\"error\":\"timeout\"}".getBytes("UTF-8");
            return result;
        }

        result.code = conn.getResponseCode();
        result.headers = conn.getHeaderFields();
        if (conn.isChunked() && sink != null) {
            // Continuous feed: copy the pipe until the router closes it or the client leaves.
            OutputStream out = sink.start(result.code, result.headers);
            InputStream in = conn.getResponseInputStream();
            byte[] buffer = new byte[4096];
            try {
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException clientGone) {
                // the client closed the feed
            } finally {
                router.stop();
                try {
                    out.close();
                } catch (IOException clientGone) {
                    // nothing left to tell a client that went away
                }
            }
            return null;
        }
        if (conn.getResponseBody() != null) {
            result.body = conn.getResponseBody().getJson();
        } else if (!"HEAD".equals(method)) {
            result.body = readAvailable(conn.getResponseInputStream());
        }
        return result;
    }

    /**
     * The router's streamed answers (attachments, multipart documents) are either a finished
     * stream or its pipe; a pipe whose writer is gone reads as ended.
     */
    private static byte[] readAvailable(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) {
            return out.toByteArray();
        }
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException writerGone) {
            // "Write end dead" / "Pipe broken": everything written so far has been read.
        }
        return out.toByteArray();
    }

    private static String sinceOf(String pathAndQuery) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[?&]since=(\\d+)").matcher(pathAndQuery);
        return m.find() ? m.group(1) : "0";
    }

    /** Convenience for the server's own writes: a JSON request with a JSON answer. */
    public Result call(String method, String path, Object json) throws IOException {
        Map<String, String> headers = new java.util.HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        InputStream body = json == null ? null : new ByteArrayInputStream(mMapper.writeValueAsBytes(json));
        return handle(method, path, headers, body, null);
    }

    public void close() {
        List<Database> dbs = new ArrayList<>(mManager.allOpenDatabases());
        for (Database db : dbs) {
            db.close();
        }
        mManager.close();
    }
}
