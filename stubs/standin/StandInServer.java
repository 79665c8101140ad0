package standin;

import com.couchbase.lite.Database;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the two servers of the app's maker that can't be had here, on 127.0.0.2 only (the
 * app takes 127.0.0.1 for its own local database server):
 * <ul>
 * <li>the directory service (api/DirectoryService, PrireRoDS, AppService): short code look-up
 * "eid/shortcode/{code}", nearest node "eid/{eid}", "nodeissue", "requestactivation",
 * "request-invitations", "invitations", "activation-pages" (login configuration), plus the
 * login form endpoints that configuration names;</li>
 * <li>the event node (PrireRoApi, PrireRoNode): "eid/{eid}/activation", "manifest",
 * "repl/expected/{pid}", "nodeidentity", "push_notifications/{id}", "appointment/busyslots",
 * "tagcloud/cloudentry" (questions), "voting/votingballot" (votes), "liveslides/{session}",
 * "participant-name",
 * "event-icon", and the event databases dbnode-ev-{eid} / dbnode-evinq-{eid} (also under
 * "/_db/"), served with the CouchDB replication protocol by Couchbase Lite's Router.</li>
 * </ul>
 * Both live under "/api/v1/" (a bare path works too), so the app's directory-service override
 * "http://127.0.0.2:PORT/api/v1/" reaches everything: the node look-ups answer with this same
 * server's address, taken from the request's Host header.
 *
 * Usage: java standin.StandInServer PORT DATA_FOLDER [WORK_FOLDER]
 */
@SuppressWarnings("unchecked")
public class StandInServer {

    /** Filter names answered per replication stream (see CouchBridge.registerFilters). */
    static final List<String> FILTERS_PERSONAL = Arrays.asList("personal", "app/personal", "prirero/personal", "repl/personal");
    static final List<String> FILTERS_GLOBAL = Arrays.asList("global", "app/global", "prirero/global", "repl/global");
    static final List<String> FILTERS_SYNC = Arrays.asList("syncstream", "app/syncstream", "prirero/syncstream", "repl/syncstream");

    /** A loopback address other than the device's own 127.0.0.1. */
    public static final String HOST = "127.0.0.2";

    static final String DB_PREFIX = "dbnode-ev-";
    static final String INCOMING_DB_PREFIX = "dbnode-evinq-";

    private final ObjectMapper mMapper = new ObjectMapper();
    private final int mPort;
    private final StandInData mData;
    private final CouchBridge mCouch;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private HttpServer mHttpServer;
    /** Live slides sessions ("{eid}/{session}") to their presenter's state. */
    private final Map<String, Map<String, Object>> mLiveSlides = new java.util.concurrent.ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: standin.StandInServer PORT DATA_FOLDER [WORK_FOLDER]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        File dataDir = new File(args[1]);
        File workDir = args.length > 2
                ? new File(args[2])
                : new File(System.getProperty("java.io.tmpdir"), "standin-" + port);
        final StandInServer server = new StandInServer(port, dataDir, workDir);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
        log("directory service override: " + server.getDirectoryServiceUrl());
    }

    public StandInServer(int port, File dataDir, File workDir) throws IOException {
        mPort = port;
        workDir.mkdirs();
        mData = new StandInData(dataDir, workDir);
        mCouch = new CouchBridge(new File(workDir, "cbl"), mExecutor);
    }

    static void log(String message) {
        System.out.println("[standin] " + message);
    }

    public String getDirectoryServiceUrl() {
        return "http://" + HOST + ":" + getPort() + "/api/v1/";
    }

    public int getPort() {
        return mHttpServer != null ? mHttpServer.getAddress().getPort() : mPort;
    }

    /** What was recorded since the start under one of the records' lists (e.g. "votes", "questions"). */
    public List<Object> getRecorded(String list) {
        return mData.list(list);
    }

    /**
     * Binds HOST (so the port, even a free one, is known while the sample loads), loads every
     * event's databases, then listens.
     */
    public void start() throws IOException {
        mHttpServer = HttpServer.create(new InetSocketAddress(HOST, mPort), 64);
        for (Map<String, Object> event : mData.events) {
            loadEventDatabase((String) event.get("eid"));
        }
        mHttpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Throwable t) {
                    log("error on " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + t);
                    t.printStackTrace();
                    try {
                        sendJson(exchange, 500, error(500, "internal error: " + t));
                    } catch (IOException alreadySent) {
                        // headers already went out
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        mHttpServer.setExecutor(mExecutor);
        mHttpServer.start();
        log("listening on http://" + HOST + ":" + getPort() + " with data " + mData.getDataDir().getAbsolutePath());
    }

    public void stop() {
        if (mHttpServer != null) {
            mHttpServer.stop(0);
            mHttpServer = null;
        }
        mCouch.close();
        mExecutor.shutdownNow();
    }

    // ------------------------------------------------------------------------------------------
    // Event databases

    /**
     * Opens dbnode-ev-{eid} and dbnode-evinq-{eid} and loads the event's documents: each JSON file
     * of events/{eid}/docs, the person documents of people.json, and the files of
     * events/{eid}/attachments/{docid}/ as that document's attachments. "{{server}}" in a document
     * stands for this server (as in activation-pages.json), e.g. for addresses the app fetches
     * as they are. Each document is stored with a revision id made from its content, so loading the
     * same sample again changes nothing.
     */
    void loadEventDatabase(String eid) throws IOException {
        try {
            mCouch.openDatabase(DB_PREFIX + eid);
            Database incoming = mCouch.openDatabase(INCOMING_DB_PREFIX + eid);
            watchIncoming(eid, incoming);
        } catch (com.couchbase.lite.CouchbaseLiteException e) {
            throw new IOException("unable to open the databases of " + eid, e);
        }
        List<Map<String, Object>> docs = new ArrayList<>();
        File docsDir = new File(mData.eventDir(eid), "docs");
        File[] files = docsDir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().endsWith(".json")) {
                    String text = new String(Files.readAllBytes(file.toPath()), "UTF-8")
                            .replace("{{server}}", "http://" + HOST + ":" + getPort());
                    docs.add(mMapper.readValue(text, Map.class));
                }
            }
        }
        for (Map<String, Object> person : mData.people) {
            if (eid.equals(person.get("eid"))) {
                Map<String, Object> doc = new LinkedHashMap<>();
                doc.put("_id", person.get("pid"));
                doc.put("fp_type", "person");
                doc.put("fp_owner", person.get("pid"));
                doc.put("fname", person.get("fname"));
                doc.put("lname", person.get("lname"));
                doc.put("email", person.get("email"));
                if (person.get("doc") instanceof Map) {
                    doc.putAll((Map<String, Object>) person.get("doc"));
                }
                docs.add(doc);
            }
        }
        File attachmentsDir = new File(mData.eventDir(eid), "attachments");
        for (Map<String, Object> doc : docs) {
            File[] attached = new File(attachmentsDir, String.valueOf(doc.get("_id"))).listFiles();
            if (attached != null) {
                Arrays.sort(attached);
                Map<String, Object> attachments = doc.get("_attachments") instanceof Map
                        ? (Map<String, Object>) doc.get("_attachments")
                        : new LinkedHashMap<String, Object>();
                for (File file : attached) {
                    Map<String, Object> attachment = new LinkedHashMap<>();
                    attachment.put("content_type", contentType(file.getName()));
                    attachment.put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
                    attachments.put(file.getName(), attachment);
                }
                doc.put("_attachments", attachments);
            }
            doc.put("_rev", "1-" + md5(mMapper.writeValueAsBytes(doc)));
        }
        // Only the revisions the database lacks are inserted (a restart finds them all there).
        Map<String, Object> revs = new LinkedHashMap<>();
        for (Map<String, Object> doc : docs) {
            revs.put((String) doc.get("_id"), Collections.singletonList(doc.get("_rev")));
        }
        Map<String, Object> missing = mMapper.readValue(
                mCouch.call("POST", "/" + DB_PREFIX + eid + "/_revs_diff", revs).body, Map.class);
        List<Map<String, Object>> toLoad = new ArrayList<>();
        for (Map<String, Object> doc : docs) {
            if (missing.containsKey(doc.get("_id"))) {
                toLoad.add(doc);
            }
        }
        if (!toLoad.isEmpty()) {
            Map<String, Object> bulk = new LinkedHashMap<>();
            bulk.put("new_edits", false);
            bulk.put("docs", toLoad);
            CouchBridge.Result result = mCouch.call("POST", "/" + DB_PREFIX + eid + "/_bulk_docs", bulk);
            if (result.code >= 300) {
                throw new IOException("unable to load the documents of " + eid + ": " + result.text());
            }
        }
        log("event " + eid + ": " + docs.size() + " documents, " + toLoad.size() + " loaded");
    }

    /**
     * Documents the app pushes upstream into dbnode-evinq-{eid} that wait for the server
     * ("status": "sandbox", as comments are sent) are published into the event database with their
     * revision history, so the next pull brings them back as accepted.
     */
    void watchIncoming(final String eid, Database incoming) {
        incoming.addChangeListener(new Database.ChangeListener() {
            @Override
            public void changed(final Database.ChangeEvent event) {
                for (final com.couchbase.lite.DocumentChange change : event.getChanges()) {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            publishIncoming(eid, change.getDocumentId());
                        }
                    });
                }
            }
        });
    }

    void publishIncoming(String eid, String docId) {
        try {
            CouchBridge.Result got = mCouch.call("GET", "/" + INCOMING_DB_PREFIX + eid + "/" + encode(docId)
                    + "?revs=true&attachments=true", null);
            if (got.code != 200) {
                return;
            }
            Map<String, Object> doc = mMapper.readValue(got.body, Map.class);
            if (!"sandbox".equals(doc.get("status"))) {
                return;
            }
            Map<String, Object> bulk = new LinkedHashMap<>();
            bulk.put("new_edits", false);
            bulk.put("docs", Collections.singletonList(doc));
            mCouch.call("POST", "/" + DB_PREFIX + eid + "/_bulk_docs", bulk);
            Map<String, Object> published = new LinkedHashMap<>(doc);
            published.remove("_revisions");
            published.remove("_attachments");
            published.put("status", "published");
            published.put("fp_public", true);
            CouchBridge.Result put = mCouch.call("PUT", "/" + DB_PREFIX + eid + "/" + encode(docId), published);
            log("published upstream document " + docId + " (" + put.code + ")");
            mData.add("questions", published);
        } catch (IOException e) {
            log("unable to publish upstream document " + docId + ": " + e);
        }
    }

    /** Creates or updates a document of the event database with the server's own write. */
    public Map<String, Object> saveDocument(String eid, String docId, Map<String, Object> changes) throws IOException {
        String path = "/" + DB_PREFIX + eid + "/" + encode(docId);
        CouchBridge.Result got = mCouch.call("GET", path, null);
        Map<String, Object> doc = got.code == 200
                ? mMapper.readValue(got.body, Map.class)
                : new LinkedHashMap<String, Object>();
        doc.putAll(changes);
        doc.put("_id", docId);
        CouchBridge.Result put = mCouch.call("PUT", path, doc);
        if (put.code >= 300) {
            throw new IOException("unable to save " + docId + ": " + put.code + " " + put.text());
        }
        return doc;
    }

    // ------------------------------------------------------------------------------------------
    // Routing

    void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        String query = exchange.getRequestURI().getRawQuery();
        log(method + " " + rawPath + (query != null ? "?" + query : ""));

        // Event databases, with or without the rcouch "/_db/" prefix.
        String dbPath = rawPath.startsWith("/_db/") ? rawPath.substring(4) : rawPath;
        if (dbPath.startsWith("/" + DB_PREFIX) || dbPath.startsWith("/" + INCOMING_DB_PREFIX)) {
            serveDatabase(exchange, method, dbPath, query);
            return;
        }

        String path = rawPath.startsWith("/api/v1/") ? rawPath.substring(7) : rawPath;
        if (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        List<String> seg = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                seg.add(URLDecoder.decode(part, "UTF-8"));
            }
        }
        Map<String, String> params = queryParams(query);

        if (seg.isEmpty()) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("standin", "directory service and event node");
            info.put("ds_override", base(exchange) + "/api/v1/");
            info.put("events", eventIds());
            sendJson(exchange, 200, info);
            return;
        }
        String first = seg.get(0);

        // ---- directory service ----
        if (first.equals("eid") && seg.size() == 3 && seg.get(1).equals("shortcode") && isGet(method)) {
            findNode(exchange, seg.get(2));
        } else if (first.equals("eid") && seg.size() == 2 && isGet(method)) {
            nearestNode(exchange, seg.get(1));
        } else if (first.equals("nodeissue") && method.equals("POST")) {
            Map<String, Object> issue = readJson(exchange);
            mData.add("issues", issue);
            log("issue reported: " + issue.get("issue_context") + " " + issue.get("activation_code"));
            sendJson(exchange, 200, ok());
        } else if ((first.equals("requestactivation") || first.equals("request-invitations")) && method.equals("POST")) {
            requestByEmail(exchange, first.equals("requestactivation"), readJson(exchange));
        } else if (first.equals("invitations") && isGet(method)) {
            invitations(exchange, params.get("invitationToken"));
        } else if (first.equals("activation-pages") && isGet(method)) {
            String text = mData.readDataText("activation-pages.json").replace("{{server}}", base(exchange));
            send(exchange, 200, "application/json", text.getBytes("UTF-8"));
        } else if (first.equals("login") && seg.size() == 2 && method.equals("POST")) {
            login(exchange, seg.get(1), readJson(exchange));
        } else if (first.equals("invite") && isGet(method)) {
            invitePage(exchange, params);
        } else if (first.equals("outbox") && isGet(method)) {
            sendJson(exchange, 200, mData.list("outbox"));

        // ---- event node ----
        } else if (first.equals("nodeidentity") && isGet(method)) {
            Map<String, Object> identity = new LinkedHashMap<>();
            identity.put("name", "standin");
            identity.put("version", "1.0.0");
            identity.put("url", base(exchange));
            sendJson(exchange, 200, identity);
        } else if (first.equals("eid") && seg.size() >= 3) {
            node(exchange, method, seg.get(1), seg.subList(2, seg.size()), params);
        } else {
            sendJson(exchange, 404, error(404, "not found: " + rawPath));
        }
    }

    void node(HttpExchange exchange, String method, String eid, List<String> rest, Map<String, String> params) throws IOException {
        Map<String, Object> event = mData.eventById(eid);
        if (event == null) {
            sendJson(exchange, 404, error(2101, "Invalid code: unknown event " + eid));
            return;
        }
        eid = (String) event.get("eid");
        String action = rest.get(0);
        if (action.equals("activation") && method.equals("POST")) {
            activate(exchange, event, readJson(exchange));
        } else if (action.equals("manifest") && method.equals("POST")) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("eid", eid);
            body.put("manifest", manifest(event));
            sendJson(exchange, 200, body);
        } else if (action.equals("repl") && rest.size() == 3 && rest.get(1).equals("expected") && isGet(method)) {
            sendJson(exchange, 200, expectedDocs(eid, rest.get(2)));
        } else if (action.equals("push_notifications") && rest.size() == 2 && isGet(method)) {
            Map<String, Object> notifications = (Map<String, Object>) event.get("push_notifications");
            Object notification = notifications == null ? null : notifications.get(rest.get(1));
            if (notification == null) {
                sendJson(exchange, 404, error(404, "no push notification " + rest.get(1)));
            } else {
                sendJson(exchange, 200, notification);
            }
        } else if (action.equals("appointment") && rest.size() == 2 && rest.get(1).equals("busyslots")) {
            busySlots(exchange, event, method.equals("POST") ? readJson(exchange) : null, params);
        } else if (action.equals("tagcloud") && rest.size() == 2 && rest.get(1).equals("cloudentry") && method.equals("POST")) {
            question(exchange, eid, readJson(exchange));
        } else if (action.equals("voting") && rest.size() == 2 && rest.get(1).equals("votingballot") && method.equals("POST")) {
            vote(exchange, eid, readJson(exchange));
        } else if (action.equals("liveslides") && rest.size() == 2) {
            liveSlides(exchange, eid + "/" + rest.get(1), method.equals("POST") ? readJson(exchange) : null);
        } else if (action.equals("pid") && rest.size() == 3 && rest.get(2).equals("participant-name") && isGet(method)) {
            Map<String, Object> person = mData.person(eid, rest.get(1));
            if (person == null) {
                sendJson(exchange, 404, error(404, "unknown participant"));
            } else {
                Map<String, Object> name = new LinkedHashMap<>();
                name.put("fname", person.get("fname"));
                name.put("lname", person.get("lname"));
                sendJson(exchange, 200, name);
            }
        } else if (action.equals("event-icon") && isGet(method)) {
            File icon = new File(mData.eventDir(eid), "icon.png");
            if (icon.exists()) {
                send(exchange, 200, "image/png", Files.readAllBytes(icon.toPath()));
            } else {
                sendJson(exchange, 404, error(404, "no icon"));
            }
        } else {
            sendJson(exchange, 404, error(404, "not found"));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Directory service

    /** FindNodeTask: GET eid/shortcode/{first three characters of the code}. */
    void findNode(HttpExchange exchange, String shortcode) throws IOException {
        Map<String, Object> event = mData.eventByShortcode(shortcode);
        if (event == null) {
            sendJson(exchange, 404, error(2001, "No event for short code " + shortcode));
        } else if (Boolean.FALSE.equals(event.get("active"))) {
            sendJson(exchange, 403, error(2003, "Event inactive"));
        } else {
            sendJson(exchange, 200, nodeInfo(exchange, event));
        }
    }

    /** DirectoryServiceTask: GET eid/{eid}. */
    void nearestNode(HttpExchange exchange, String eid) throws IOException {
        Map<String, Object> event = mData.eventById(eid);
        if (event == null) {
            sendJson(exchange, 404, error(2001, "No event " + eid));
        } else {
            sendJson(exchange, 200, nodeInfo(exchange, event));
        }
    }

    Map<String, Object> nodeInfo(HttpExchange exchange, Map<String, Object> event) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("instanceurl", base(exchange));
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("eid", event.get("eid"));
        info.put("nodes", Collections.singletonList(node));
        return info;
    }

    /**
     * ActivateByEmailTask: a known address is "sent" an e-mail (recorded in the outbox, shown at
     * GET /api/v1/outbox and in the log): the legacy request gets the activation codes of its
     * invitations, the current one an invitation link carrying the account token.
     */
    void requestByEmail(HttpExchange exchange, boolean legacy, Map<String, Object> body) throws IOException {
        String email = body.get("email") == null ? null : String.valueOf(body.get("email")).trim();
        if (!mData.knowsEmail(email)) {
            sendJson(exchange, 404, error(2002, "Email not found"));
            return;
        }
        Map<String, Object> mail = new LinkedHashMap<>();
        mail.put("to", email);
        mail.put("branding", body.get("branding"));
        mail.put("language", body.get("language"));
        if (legacy) {
            List<String> codes = new ArrayList<>();
            for (Map<String, Object> invitation : mData.invitationsFor(Collections.singletonList(email))) {
                codes.add(String.valueOf(invitation.get("actcode")));
            }
            mail.put("subject", "Your activation codes");
            mail.put("activation_codes", codes);
        } else {
            mail.put("subject", "Your invitations");
            mail.put("link", inviteLink(exchange, email));
        }
        mData.add("outbox", mail);
        log("e-mail to " + email + ": " + mail);
        sendJson(exchange, 200, ok());
    }

    String inviteLink(HttpExchange exchange, String email) throws IOException {
        return base(exchange) + "/api/v1/invite?email=" + encode(email) + "&invitationToken=" + mData.tokenFor(email);
    }

    /** LoadInvitationsTask: GET invitations?invitationToken=&branding=; 401 marks the account expired. */
    void invitations(HttpExchange exchange, String token) throws IOException {
        String email = token == null ? null : mData.emailOfToken(token);
        if (email == null || mData.isTokenExpired(token)) {
            sendJson(exchange, 401, error(1700, "Account expired"));
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("invitations", invitationRows(exchange, Collections.singletonList(email)));
        sendJson(exchange, 200, body);
    }

    List<Map<String, Object>> invitationRows(HttpExchange exchange, List<String> emails) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> invitation : mData.invitationsFor(emails)) {
            Map<String, Object> event = mData.eventById((String) invitation.get("eid"));
            if (event == null) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("eid", event.get("eid"));
            row.put("pid", invitation.get("pid"));
            row.put("actcode", invitation.get("actcode"));
            row.put("name", event.get("name"));
            row.put("title", event.get("title"));
            row.put("subtitle", event.get("subtitle"));
            row.put("venue", event.get("venue"));
            row.put("start_date", event.get("start_date"));
            row.put("end_date", event.get("end_date"));
            row.put("node_url", base(exchange));
            rows.add(row);
        }
        return rows;
    }

    /**
     * The form endpoints of the login configuration: "third-party" checks the account's
     * credentials and answers its invitations (ThirdPartyLoginResponse); "public" sends the
     * invitation e-mail like request-invitations.
     */
    void login(HttpExchange exchange, String kind, Map<String, Object> form) throws IOException {
        Map<String, Object> record = new LinkedHashMap<>(form);
        record.remove("password");
        record.put("kind", kind);
        mData.add("logins", record);
        if (kind.equals("third-party")) {
            Map<String, Object> account = mData.thirdPartyAccount(
                    String.valueOf(form.get("username")), String.valueOf(form.get("password")));
            if (account == null) {
                sendJson(exchange, 401, error(1704, "Wrong user name or password"));
                return;
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("account_name", account.get("account_name"));
            body.put("invitations", invitationRows(exchange, (List<String>) account.get("emails")));
            sendJson(exchange, 200, body);
        } else if (kind.equals("public")) {
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("email", form.get("email"));
            request.put("branding", exchange.getRequestHeaders().getFirst("branding"));
            request.put("language", exchange.getRequestHeaders().getFirst("language"));
            requestByEmail(exchange, false, request);
        } else {
            sendJson(exchange, 404, error(404, "unknown login " + kind));
        }
    }

    /** What the invitation e-mail's link opens in a browser: the link itself, to scan or tap. */
    void invitePage(HttpExchange exchange, Map<String, String> params) throws IOException {
        String link = base(exchange) + exchange.getRequestURI().toString().replaceAll("/{2,}", "/");
        String html = "<html><body><h1>Invitation</h1><p>Open this link in the app (or scan it):</p><p><a href=\""
                + link + "\">" + link + "</a></p><p>e-mail: " + params.get("email") + "</p></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
    }

    // ------------------------------------------------------------------------------------------
    // Event node

    /**
     * ActivateByCodeTask: POST {code, app_manifest, language, agreed_blockers}. A code that is not
     * the event's is refused with node error 2101 ("Invalid code"), a used-up one with 2100; an
     * event with blockers answers them until agreed_blockers is true; otherwise the code is used
     * and the event info (EventInfo) is answered with a new auth key.
     */
    void activate(HttpExchange exchange, Map<String, Object> event, Map<String, Object> body) throws IOException {
        String eid = (String) event.get("eid");
        String code = body.get("code") == null ? "" : String.valueOf(body.get("code")).trim();
        Map<String, Object> codeData = mData.code(code);
        if (codeData == null || !eid.equalsIgnoreCase(String.valueOf(codeData.get("eid")))) {
            sendJson(exchange, 400, error(2101, "Invalid code"));
            return;
        }
        Object maxUses = codeData.get("max_uses");
        if (maxUses != null && mData.codeUses(code) >= ((Number) maxUses).intValue()) {
            sendJson(exchange, 401, error(2100, "Invalid identifier: the code has been used up"));
            return;
        }
        String pid = (String) codeData.get("pid");
        if (mData.person(eid, pid) == null) {
            sendJson(exchange, 409, error(2102, "Inconsistent account state"));
            return;
        }
        List<Object> blockers = (List<Object>) event.get("blockers");
        if (blockers != null && !blockers.isEmpty() && !Boolean.TRUE.equals(body.get("agreed_blockers"))) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("blockers", blockers);
            sendJson(exchange, 200, answer);
            return;
        }
        mData.useCode(code);
        String authKey = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> activation = new LinkedHashMap<>();
        activation.put("eid", eid);
        activation.put("pid", pid);
        activation.put("code", code.toUpperCase());
        activation.put("language", body.get("language"));
        activation.put("device", exchange.getRequestHeaders().getFirst("X-PrireRo-ID"));
        activation.put("time", System.currentTimeMillis() / 1000);
        mData.recordActivation(authKey, activation);
        log("activated " + code + " for " + pid + " on " + eid);

        Map<String, Object> info = new LinkedHashMap<>();
        info.put("eid", eid);
        info.put("pid", pid);
        info.put("auth_key", authKey);
        info.put("activation_uuid", UUID.randomUUID().toString().replace("-", ""));
        info.put("manifest", manifest(event));
        info.put("replsettings", event.get("replsettings"));
        for (String key : new String[] {"before_starts", "start_with", "kickbacks", "bootstrap_config", "private_key"}) {
            if (event.get(key) != null) {
                info.put(key, event.get(key));
            }
        }
        sendJson(exchange, 200, info);
    }

    /** The event's application manifest; "db_uuid" names the node database, so a new one is seen. */
    Map<String, Object> manifest(Map<String, Object> event) {
        Map<String, Object> manifest = event.get("manifest") instanceof Map
                ? new LinkedHashMap<>((Map<String, Object>) event.get("manifest"))
                : new LinkedHashMap<String, Object>();
        if (!manifest.containsKey("db_uuid")) {
            try {
                manifest.put("db_uuid", mCouch.openDatabase(DB_PREFIX + event.get("eid")).publicUUID());
            } catch (com.couchbase.lite.CouchbaseLiteException e) {
                log("no database for " + event.get("eid") + ": " + e);
            }
        }
        return manifest;
    }

    /** The documents a person is expected to hold: every shared document and the person's own. */
    Map<String, Object> expectedDocs(String eid, String pid) throws IOException {
        CouchBridge.Result all = mCouch.call("GET", "/" + DB_PREFIX + eid + "/_all_docs?include_docs=true", null);
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) mMapper.readValue(all.body, Map.class).get("rows")) {
            Map<String, Object> doc = (Map<String, Object>) row.get("doc");
            Object owner = doc == null ? null : doc.get("fp_owner");
            if (owner == null || pid.equals(owner) || pid.equals(row.get("id"))) {
                ids.add((String) row.get("id"));
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("eid", eid);
        body.put("pid", pid);
        body.put("doc_ids", ids);
        return body;
    }

    /**
     * Busy slots of other people for a meeting: the event's "busy_slots" data (pid to a list of
     * {start, end} in seconds), narrowed to the asked "pids" when given.
     */
    void busySlots(HttpExchange exchange, Map<String, Object> event, Map<String, Object> body, Map<String, String> params) throws IOException {
        Map<String, Object> slots = event.get("busy_slots") instanceof Map
                ? (Map<String, Object>) event.get("busy_slots")
                : new LinkedHashMap<String, Object>();
        Object asked = body != null ? body.get("pids") : params.get("pids");
        List<String> pids = null;
        if (asked instanceof List) {
            pids = (List<String>) asked;
        } else if (asked != null) {
            pids = Arrays.asList(String.valueOf(asked).split(","));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : slots.entrySet()) {
            if (pids == null || pids.contains(entry.getKey())) {
                answer.put(entry.getKey(), entry.getValue());
            }
        }
        sendJson(exchange, 200, Collections.singletonMap("busyslots", answer));
    }

    /** CommentFragment ("api" post method): the question is stored as a published cloud entry. */
    void question(HttpExchange exchange, String eid, Map<String, Object> body) throws IOException {
        String id = "cloudentry_" + UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> doc = new LinkedHashMap<>(body);
        doc.put("fp_type", "cloudentry");
        doc.put("status", "published");
        doc.put("fp_public", true);
        saveDocument(eid, id, doc);
        doc.put("_id", id);
        mData.add("questions", doc);
        Map<String, Object> answer = ok();
        answer.put("id", id);
        sendJson(exchange, 201, answer);
    }

    /**
     * VoteFragment: POST {pid, interactivesessionid, castvalue}. The person's ballot replaces any
     * earlier one, and the session's "votingresults_{id}" document counts the ballots per value.
     */
    void vote(HttpExchange exchange, String eid, Map<String, Object> body) throws IOException {
        String pid = String.valueOf(body.get("pid"));
        String session = String.valueOf(body.get("interactivesessionid"));
        Object value = body.get("castvalue");
        if (body.get("pid") == null || body.get("interactivesessionid") == null || value == null) {
            sendJson(exchange, 400, error(400, "pid, interactivesessionid and castvalue are required"));
            return;
        }
        Map<String, Object> ballot = new LinkedHashMap<>();
        ballot.put("fp_type", "votingballot");
        ballot.put("fp_owner", pid);
        ballot.put("interactivesessionid", session);
        ballot.put("castvalue", value);
        ballot.put("timestamp_created", System.currentTimeMillis() / 1000);
        synchronized (this) {
            saveDocument(eid, "votingballot_" + session + "_" + pid, ballot);
            mData.add("votes", new LinkedHashMap<>(body));
            Map<String, Object> counts = new LinkedHashMap<>();
            int total = 0;
            for (Object recorded : mData.list("votes")) {
                Map<String, Object> vote = (Map<String, Object>) recorded;
                if (session.equals(String.valueOf(vote.get("interactivesessionid")))) {
                    // only the last ballot of each person counts
                    counts.put(String.valueOf(vote.get("pid")), vote.get("castvalue"));
                }
            }
            Map<String, Object> perValue = new java.util.TreeMap<>();
            for (Object cast : counts.values()) {
                String key = String.valueOf(cast);
                perValue.put(key, perValue.containsKey(key) ? ((Integer) perValue.get(key)) + 1 : 1);
                total++;
            }
            Map<String, Object> results = new LinkedHashMap<>();
            results.put("fp_type", "votingresults");
            results.put("interactivesessionid", session);
            results.put("counts", perValue);
            results.put("total", total);
            saveDocument(eid, "votingresults_" + session, results);
        }
        sendJson(exchange, 200, ok());
    }

    /**
     * LiveSlidesVotingUpdatesTask: GET liveslides/{session} answers the presenter's state, {mode:
     * "slide" or "polling", slideindex counted from 1, polling}; the presenter POSTs a new state to
     * the same path. A session not presented yet is on its first slide.
     */
    void liveSlides(HttpExchange exchange, String session, Map<String, Object> newState) throws IOException {
        if (newState != null) {
            mLiveSlides.put(session, newState);
        }
        Map<String, Object> state = mLiveSlides.get(session);
        if (state == null) {
            state = new LinkedHashMap<>();
            state.put("mode", "slide");
            state.put("slideindex", 1);
        }
        sendJson(exchange, 200, state);
    }

    // ------------------------------------------------------------------------------------------
    // Databases over HTTP

    void serveDatabase(final HttpExchange exchange, String method, String path, String query) throws IOException {
        String dbName = path.substring(1).split("/")[0];
        if (!mCouch.getManager().getAllDatabaseNames().contains(dbName)) {
            sendJson(exchange, 404, error(404, "no database " + dbName));
            return;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey(), header.getValue().get(0));
        }
        // rcouch serves an attachment whatever Accept says ("application/json" by default in the
        // app's loaders), where the Router would answer 406.
        String[] parts = path.split("/");
        if (parts.length > 3 && !parts[2].startsWith("_")) {
            headers.remove("Accept");
        }
        InputStream body = method.equals("PUT") || method.equals("POST")
                ? new ByteArrayInputStream(readAll(exchange.getRequestBody()))
                : null;
        CouchBridge.Result result = mCouch.handle(method, path + (query != null ? "?" + query : ""), headers, body,
                new CouchBridge.StreamSink() {
                    @Override
                    public OutputStream start(int code, Map<String, List<String>> responseHeaders) throws IOException {
                        copyHeaders(exchange, responseHeaders);
                        exchange.sendResponseHeaders(code, 0);
                        return exchange.getResponseBody();
                    }
                });
        if (result == null) {
            return;
        }
        copyHeaders(exchange, result.headers);
        if (method.equals("HEAD")) {
            exchange.sendResponseHeaders(result.code, -1);
            return;
        }
        byte[] bytes = result.body == null ? new byte[0] : result.body;
        exchange.sendResponseHeaders(result.code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }

    static void copyHeaders(HttpExchange exchange, Map<String, List<String>> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey();
            if (name == null || name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("Transfer-Encoding")) {
                continue;
            }
            for (String value : header.getValue()) {
                exchange.getResponseHeaders().add(name, value);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    List<String> eventIds() {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> event : mData.events) {
            ids.add((String) event.get("eid"));
        }
        return ids;
    }

    /** This server's address as the client reached it. */
    String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : HOST + ":" + getPort());
    }

    static boolean isGet(String method) {
        return method.equals("GET") || method.equals("HEAD");
    }

    static Map<String, Object> ok() {
        Map<String, Object> ok = new LinkedHashMap<>();
        ok.put("ok", true);
        return ok;
    }

    /** Error body the client reads as ServiceErrorInfo. */
    static Map<String, Object> error(int code, String text) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error_code", code);
        error.put("error_text", text);
        return error;
    }

    Map<String, Object> readJson(HttpExchange exchange) throws IOException {
        byte[] bytes = readAll(exchange.getRequestBody());
        if (bytes.length == 0) {
            return new LinkedHashMap<>();
        }
        Object value = mMapper.readValue(bytes, Object.class);
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    void sendJson(HttpExchange exchange, int code, Object body) throws IOException {
        send(exchange, code, "application/json", mMapper.writeValueAsBytes(body));
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }

    static Map<String, String> queryParams(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(key, value);
        }
        return params;
    }

    static String encode(String value) throws IOException {
        return java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    static String contentType(String fileName) {
        String name = fileName.toLowerCase();
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
