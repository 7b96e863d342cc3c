/*
 * Stand-in for the app's REST backend (the real server can't be had here). A small HTTP server on
 * a loopback port that answers what the app calls (see ../shared/backend-api.md): sessions with a
 * cookie, CSRF and logout tokens; users and roles; jobs, job items (nodes), comments and uploaded
 * files; documents, job forms and their pages; message threads and messages. All data lives in
 * memory, seeded from backend-seed.json beside it; every reply is computed from the request and
 * that data.
 *
 * Run: mvn -B -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=backend.StubBackend -Dport=8080
 * then point Utility.BASE_URL at http://127.0.0.1:8080/mmg/ and IMG_BASE_URL, pdf_url at
 * http://127.0.0.1:8080.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubBackend {

    /** Thrown by a handler to answer with a status and a JSON message. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class User {
        int uid;
        String name, pass, displayName, channelId;
        List<String> roles = new ArrayList<>();
    }

    static class Session {
        User user;
        String csrfToken, logoutToken;
    }

    static class StoredFile {
        int fid;
        String filename, path;
        byte[] bytes;
    }

    static class MessageThread {
        int id;
        List<Integer> members = new ArrayList<>();
        String title = "";
        List<Integer> messageIds = new ArrayList<>();
        String updated;
    }

    static class Message {
        int id;
        User owner;
        String created, value;
        Integer attachmentFid;
    }

    static class Document {
        int nid, job;
        String title, category;
        StoredFile file;
    }

    static class Form {
        String id, title, category;
    }

    private final HttpServer server;
    private final String host;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, JsonObject> nodes = new LinkedHashMap<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final Map<Integer, StoredFile> files = new LinkedHashMap<>();
    private final Map<Integer, MessageThread> threads = new LinkedHashMap<>();
    private final Map<Integer, Message> messages = new LinkedHashMap<>();
    private final List<Document> documents = new ArrayList<>();
    private final List<Form> forms = new ArrayList<>();
    private final List<String> messagingRoles = new ArrayList<>();
    private int nextId = 1000;

    /** Starts on the given loopback port (0 takes a free one), seeded from backend-seed.json. */
    public StubBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        try (InputStream in = StubBackend.class.getResourceAsStream("/backend-seed.json")) {
            seed(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubBackend backend = new StubBackend(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "0")));
        System.out.println("Backend stand-in at " + backend.baseUrl());
    }

    /** {host}: IMG_BASE_URL and pdf_url. */
    public String host() {
        return host;
    }

    /** {host}/mmg/: Utility.BASE_URL. */
    public String baseUrl() {
        return host + "/mmg/";
    }

    public void stop() {
        server.stop(0);
    }

    // ---- views for tests ----

    public synchronized JsonObject node(int nid) {
        return nodes.get(nid);
    }

    public synchronized List<JsonObject> items(int jobId) {
        return jobItems(String.valueOf(jobId));
    }

    public synchronized void removeNode(int nid) {
        nodes.remove(nid);
    }

    public synchronized List<JsonObject> comments() {
        return new ArrayList<>(comments);
    }

    public synchronized String channelIdOf(int uid) {
        return users.get(uid).channelId;
    }

    public int sessionCount() {
        return sessions.size();
    }

    public synchronized List<String> messagesOf(int threadId) {
        List<String> out = new ArrayList<>();
        for (int id : threads.get(threadId).messageIds) {
            out.add(messages.get(id).value);
        }
        return out;
    }

    public synchronized byte[] fileBytes(int fid) {
        return files.get(fid).bytes;
    }

    public synchronized Integer threadBetween(int uidA, int uidB) {
        for (MessageThread t : threads.values()) {
            if (t.members.size() == 2 && t.members.contains(uidA) && t.members.contains(uidB)) {
                return t.id;
            }
        }
        return null;
    }

    // ---- seed ----

    private void seed(JsonObject data) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.uid = o.get("uid").getAsInt();
            u.name = o.get("name").getAsString();
            u.pass = o.get("pass").getAsString();
            u.displayName = o.get("display_name").getAsString();
            for (JsonElement r : o.getAsJsonArray("roles")) {
                u.roles.add(r.getAsString());
            }
            users.put(u.uid, u);
        }
        for (JsonElement r : data.getAsJsonArray("messaging_roles")) {
            messagingRoles.add(r.getAsString());
        }
        for (JsonElement e : data.getAsJsonArray("files")) {
            JsonObject o = e.getAsJsonObject();
            storeFile(o.get("fid").getAsInt(), o.get("dir").getAsString(), o.get("filename").getAsString(), content(o));
        }
        for (JsonElement e : data.getAsJsonArray("nodes")) {
            JsonObject o = e.getAsJsonObject();
            JsonObject req = new JsonObject();
            int nid = o.remove("nid").getAsInt();
            for (Map.Entry<String, JsonElement> f : o.entrySet()) {
                req.add(f.getKey(), f.getKey().equals("type") ? targets(f.getValue().getAsString())
                        : f.getValue().isJsonArray() ? f.getValue() : values(f.getValue().getAsString()));
            }
            storeNode(nid, users.keySet().iterator().next(), req);
        }
        for (JsonElement e : data.getAsJsonArray("comments")) {
            JsonObject o = e.getAsJsonObject();
            JsonObject c = new JsonObject();
            c.add("cid", values(nextId++));
            c.add("comment_type", targets("comment"));
            c.add("entity_id", targets(o.get("job").getAsInt()));
            c.add("created", values(now()));
            c.add("comment_body", values(o.get("text").getAsString()));
            c.add("field_user", targets(o.get("uid").getAsInt()));
            comments.add(c);
        }
        for (JsonElement e : data.getAsJsonArray("documents")) {
            JsonObject o = e.getAsJsonObject();
            Document d = new Document();
            d.nid = nextId++;
            d.job = o.get("job").getAsInt();
            d.title = o.get("title").getAsString();
            d.category = o.get("category").getAsString();
            d.file = storeFile("documents", o.get("filename").getAsString(), content(o));
            documents.add(d);
        }
        for (JsonElement e : data.getAsJsonArray("forms")) {
            JsonObject o = e.getAsJsonObject();
            Form f = new Form();
            f.id = o.get("id").getAsString();
            f.title = o.get("title").getAsString();
            f.category = o.has("category") ? o.get("category").getAsString() : "";
            forms.add(f);
        }
        for (JsonElement e : data.getAsJsonArray("threads")) {
            JsonObject o = e.getAsJsonObject();
            MessageThread t = new MessageThread();
            t.id = nextId++;
            t.title = o.has("title") ? o.get("title").getAsString() : "";
            for (JsonElement m : o.getAsJsonArray("members")) {
                t.members.add(m.getAsInt());
            }
            for (JsonElement m : o.getAsJsonArray("messages")) {
                JsonObject mo = m.getAsJsonObject();
                t.messageIds.add(newMessage(users.get(mo.get("from").getAsInt()), mo.get("text").getAsString(),
                        mo.has("file") ? mo.get("file").getAsInt() : null).id);
            }
            t.updated = now();
            threads.put(t.id, t);
        }
    }

    /** A seeded file's bytes: "content" as text, or "base64". */
    private static byte[] content(JsonObject o) {
        return o.has("base64") ? Base64.getDecoder().decode(o.get("base64").getAsString())
                : o.has("pdf") ? pdf(o.get("pdf").getAsString())
                : o.get("content").getAsString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            Object reply;
            synchronized (this) {
                reply = route(ex, body);
            }
            if (reply == null) {
                status = 204;
                out = new byte[0];
            } else if (reply instanceof StoredFile) {
                out = ((StoredFile) reply).bytes;
                type = ((StoredFile) reply).filename.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
            } else if (reply instanceof Html) {
                out = ((Html) reply).text.getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else if (reply instanceof String) {
                out = ((String) reply).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else {
                out = new Gson().toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            JsonObject o = new JsonObject();
            o.addProperty("message", f.getMessage());
            out = o.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            JsonObject o = new JsonObject();
            o.addProperty("message", "Bad request: " + e);
            out = o.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, status == 204 ? -1 : out.length);
        if (status != 204) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    static class Html {
        final String text;

        Html(String text) {
            this.text = text;
        }
    }

    private Object route(HttpExchange ex, byte[] body) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());

        for (StoredFile f : files.values()) {          // files: no cookie, GET or POST
            if (f.path.equals(path)) {
                return f;
            }
        }
        if (!path.startsWith("/mmg/")) {
            throw new Fail(404, "No route " + path);
        }
        String p = path.substring("/mmg/".length());
        String[] s = p.split("/");

        if (p.equals("user/login") && method.equals("POST")) {
            return login(ex, json(body));
        }
        if (p.equals("rest/session/token")) {
            return token();
        }
        if (s[0].equals("form") && s.length == 2) {
            return formPage(s[1], method, q, body);
        }
        if (p.equals("employee/forms")) {
            return employeeForms();
        }

        Session session = session(ex);
        if (!method.equals("GET") && !p.equals("user/logout")) {
            String csrf = ex.getRequestHeaders().getFirst("X-CSRF-Token");
            if (!session.csrfToken.equals(csrf)) {
                throw new Fail(403, "X-CSRF-Token request header is missing or invalid");
            }
        }
        switch (method + " " + s[0]) {
            case "POST user":
                if (p.equals("user/logout")) {
                    return logout(session, q.get("token"));
                }
                break;
            case "PATCH user":
                return patchUser(session, Integer.parseInt(s[1]), json(body));
            case "GET user":
                if (s.length == 3 && s[2].equals("threads-nested")) {
                    return threadsOf(Integer.parseInt(s[1]));
                }
                break;
            case "GET api":
                if (p.equals("api/user/list")) {
                    return userList();
                }
                if (p.equals("api/close/job")) {
                    return closeJob(q.get("job_id"));
                }
                if (p.equals("api/job/forms")) {
                    return jobForms(q.get("job_id"), q.get("job_category"));
                }
                break;
            case "GET get_messaging_roles.json":
                return toArray(messagingRoles);
            case "GET list":
                return list(s);
            case "GET node":
                if (s.length == 2) {
                    return existingNode(s[1]);
                }
                if (s[2].equals("items")) {
                    return toArray(jobItems(s[1]));
                }
                if (s[2].equals("comments")) {
                    return commentsOf(s[1]);
                }
                if (s[2].equals("timesheets")) {
                    return timesheets(s[1], q.get("field_employee_target_id"), q.get("field_date_value"));
                }
                break;
            case "POST node":
                return createNode(session, json(body));
            case "PATCH node":
                return patchNode(existingNode(s[1]), json(body));
            case "DELETE node":
                existingNode(s[1]);
                nodes.remove(Integer.parseInt(s[1]));
                return null;
            case "POST comment":
                return createComment(session, json(body));
            case "POST file":
                return upload(ex, s, body);
            case "GET thread":
                return threadMessages(existingThread(s[1]));
            case "POST entity":
                if (p.equals("entity/private_message_thread")) {
                    return createThread(json(body));
                }
                if (p.equals("entity/private_message")) {
                    return createMessage(session, json(body));
                }
                break;
            case "PATCH private_messages":
                return patchThread(existingThread(s[1]), json(body));
            default:
        }
        throw new Fail(404, "No route " + method + " " + path);
    }

    // ---- auth ----

    private JsonObject login(HttpExchange ex, JsonObject req) {
        String name = str(req, "name"), pass = str(req, "pass");
        for (User u : users.values()) {
            if (u.name.equals(name) && u.pass.equals(pass)) {
                Session session = new Session();
                session.user = u;
                session.csrfToken = token();
                session.logoutToken = token();
                String cookie = "SESS" + token().substring(0, 12) + "=" + token();
                sessions.put(cookie, session);
                ex.getResponseHeaders().add("Set-Cookie", cookie + "; path=/; HttpOnly");
                JsonObject current = new JsonObject();
                current.addProperty("uid", String.valueOf(u.uid));
                current.addProperty("name", u.name);
                current.add("roles", toArray(rolesWithAuthenticated(u)));
                JsonObject o = new JsonObject();
                o.add("current_user", current);
                o.addProperty("csrf_token", session.csrfToken);
                o.addProperty("logout_token", session.logoutToken);
                return o;
            }
        }
        throw new Fail(400, "Sorry, unrecognized username or password.");
    }

    private List<String> rolesWithAuthenticated(User u) {
        List<String> roles = new ArrayList<>();
        roles.add("authenticated");
        roles.addAll(u.roles);
        return roles;
    }

    private String token() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** The session named by the request's Cookie header; 403 without one. */
    private Session session(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                Session session = sessions.get(part.trim());
                if (session != null) {
                    return session;
                }
            }
        }
        throw new Fail(403, "Access denied: no valid session");
    }

    private Object logout(Session session, String token) {
        if (!session.logoutToken.equals(token)) {
            throw new Fail(403, "'csrf_token' URL query argument is invalid.");
        }
        sessions.values().remove(session);
        return null;
    }

    // ---- users ----

    private JsonArray userList() {
        JsonArray out = new JsonArray();
        for (User u : users.values()) {
            out.add(userEntity(u));
        }
        return out;
    }

    private JsonObject userEntity(User u) {
        JsonObject o = new JsonObject();
        o.add("uid", values(u.uid));
        o.add("name", values(u.name));
        o.add("field_name", values(u.displayName));
        JsonArray roles = new JsonArray();
        for (String r : u.roles) {
            roles.add(target(r));
        }
        o.add("roles", roles);
        o.add("field_channelid", u.channelId == null ? new JsonArray() : values(u.channelId));
        return o;
    }

    private JsonObject patchUser(Session session, int uid, JsonObject req) {
        if (session.user.uid != uid) {
            throw new Fail(403, "You may only edit your own account");
        }
        User u = users.get(uid);
        if (req.has("field_channelid")) {
            u.channelId = first(req, "field_channelid", "value");
        }
        return userEntity(u);
    }

    // ---- jobs and nodes ----

    private JsonArray list(String[] s) {
        JsonArray out = new JsonArray();
        String kind = s[1];
        if (kind.equals("documents")) {
            for (Document d : documents) {
                if (String.valueOf(d.job).equals(s[2])) {
                    JsonObject o = new JsonObject();
                    o.addProperty("nid", String.valueOf(d.nid));
                    o.addProperty("title", d.title);
                    o.addProperty("field_category", d.category);
                    o.addProperty("field_document", d.file.path);
                    out.add(o);
                }
            }
            return out;
        }
        String type = kind.equals("jobs") ? "job" : kind.equals("materials") ? "material"
                : kind.equals("plants") ? "plant" : kind.equals("employees") ? "employee" : null;
        if (type == null) {
            throw new Fail(404, "No list " + kind);
        }
        for (JsonObject node : nodes.values()) {
            if (type.equals(first(node, "type", "target_id"))
                    && !(type.equals("job") && "closed".equals(first(node, "field_status", "value")))) {
                JsonObject o = new JsonObject();
                o.addProperty("nid", first(node, "nid", "value"));
                o.addProperty("title", first(node, "title", "value"));
                out.add(o);
            }
        }
        return out;
    }

    private JsonObject existingNode(String nid) {
        JsonObject node = nodes.get(Integer.parseInt(nid));
        if (node == null) {
            throw new Fail(404, "The requested page could not be found.");
        }
        return node;
    }

    private List<JsonObject> jobItems(String jobId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject node : nodes.values()) {
            if (jobId.equals(first(node, "field_job", "target_id"))) {
                out.add(node);
            }
        }
        return out;
    }

    private JsonObject createNode(Session session, JsonObject req) {
        String type = first(req, "type", "target_id");
        String jobId = first(req, "field_job", "target_id");
        if (type == null || jobId == null) {
            throw new Fail(422, "Unprocessable Entity: type and field_job are required");
        }
        existingNode(jobId);
        return storeNode(nextId++, session.user.uid, req);
    }

    /** A new published node from the request's fields; a hot work starts "open". */
    private JsonObject storeNode(int nid, int uid, JsonObject req) {
        JsonObject node = new JsonObject();
        node.add("nid", values(nid));
        node.add("uid", targets(uid));
        node.add("created", values(now()));
        node.add("status", values(true));
        if ("hot_work".equals(first(req, "type", "target_id"))) {
            node.add("field_status", values("open"));
        }
        merge(node, req);
        nodes.put(nid, node);
        return node;
    }

    private JsonObject patchNode(JsonObject node, JsonObject req) {
        req.remove("type");
        merge(node, req);
        return node;
    }

    /** Copies the request's fields (values as text), links file fields and builds the title. */
    private void merge(JsonObject node, JsonObject req) {
        for (Map.Entry<String, JsonElement> f : req.entrySet()) {
            if (f.getKey().equals("nid") || !f.getValue().isJsonArray()) {
                continue;
            }
            JsonArray items = new JsonArray();
            for (JsonElement item : f.getValue().getAsJsonArray()) {
                JsonObject copy = new JsonObject();
                for (Map.Entry<String, JsonElement> kv : item.getAsJsonObject().entrySet()) {
                    copy.add(kv.getKey(), kv.getValue().isJsonPrimitive() ? new JsonPrimitive(kv.getValue().getAsString()) : kv.getValue());
                }
                boolean empty = copy.has("value") && copy.get("value").getAsString().isEmpty();
                if (!empty) {
                    if ((f.getKey().equals("field_image") || f.getKey().equals("field_document")) && copy.has("target_id")) {
                        StoredFile file = files.get(Integer.parseInt(copy.get("target_id").getAsString()));
                        if (file == null) {
                            throw new Fail(422, "No file " + copy.get("target_id"));
                        }
                        copy.addProperty("url", host + file.path);
                    }
                    items.add(copy);
                }
            }
            node.add(f.getKey(), items);
        }
        node.add("title", values(itemTitle(node)));
    }

    /** "<job>-<name>" with one dash, as the app parses item titles. */
    private String itemTitle(JsonObject node) {
        String type = first(node, "type", "target_id");
        String jobId = first(node, "field_job", "target_id");
        if (jobId == null) {
            return first(node, "title", "value");
        }
        String name;
        switch (type) {
            case "job_plant":
                name = titleOf(first(node, "field_plant", "target_id"));
                break;
            case "job_material":
                name = titleOf(first(node, "field_material", "target_id"));
                break;
            case "timesheet":
                name = titleOf(first(node, "field_employee", "target_id"));
                break;
            case "hot_work":
                name = "Permit " + first(node, "field_permit_number", "value");
                break;
            case "job_image":
                name = "Image";
                break;
            case "job_signoffs":
                name = "Signoff " + first(node, "field_date", "value");
                break;
            default:
                name = first(node, "title", "value");
        }
        return titleOf(jobId).replace("-", "").replace(" ", "") + "-" + String.valueOf(name).replace("-", " ");
    }

    private String titleOf(String nid) {
        JsonObject node = nid == null ? null : nodes.get(Integer.parseInt(nid));
        if (node == null) {
            throw new Fail(422, "No node " + nid);
        }
        return first(node, "title", "value");
    }

    private JsonArray timesheets(String jobId, String employee, String date) {
        JsonArray out = new JsonArray();
        for (JsonObject node : jobItems(jobId)) {
            if ("timesheet".equals(first(node, "type", "target_id"))
                    && (employee == null || employee.equals(first(node, "field_employee", "target_id")))
                    && (date == null || date.equals(first(node, "field_date", "value")))) {
                out.add(node);
            }
        }
        return out;
    }

    private JsonObject closeJob(String jobId) {
        JsonObject job = existingNode(jobId);
        JsonObject o = new JsonObject();
        List<String> types = new ArrayList<>();
        for (JsonObject item : jobItems(jobId)) {
            types.add(first(item, "type", "target_id"));
        }
        if (!types.contains("timesheet") || !types.contains("job_form_submission") || !types.contains("job_signoffs")) {
            o.addProperty("success", "false");
            o.addProperty("message", "The job needs a timesheet, a report and a sign-off before it can be closed.");
            return o;
        }
        job.add("field_status", values("closed"));
        o.addProperty("success", "true");
        o.addProperty("message", "Job closed");
        return o;
    }

    // ---- comments ----

    private JsonObject createComment(Session session, JsonObject req) {
        String entity = first(req, "entity_id", "target_id");
        existingNode(entity);
        JsonObject c = new JsonObject();
        c.add("cid", values(nextId++));
        c.add("uid", targets(session.user.uid));
        c.add("created", values(now()));
        c.add("status", values(true));
        for (String key : new String[]{"comment_type", "entity_id", "entity_type", "field_name", "subject", "comment_body", "field_user"}) {
            if (req.has(key)) {
                c.add(key, req.get(key));
            }
        }
        comments.add(c);
        return c;
    }

    private JsonArray commentsOf(String nid) {
        existingNode(nid);
        JsonArray out = new JsonArray();
        for (JsonObject c : comments) {
            if (nid.equals(first(c, "entity_id", "target_id"))) {
                out.add(c);
            }
        }
        return out;
    }

    // ---- files ----

    private JsonObject upload(HttpExchange ex, String[] s, byte[] body) {
        if (s.length != 5 || !s[1].equals("upload") || body.length == 0) {
            throw new Fail(400, "No file in the request body");
        }
        String disposition = ex.getRequestHeaders().getFirst("Content-Disposition");
        String filename = disposition != null && disposition.contains("filename=\"")
                ? disposition.replaceAll(".*filename=\"([^\"]+)\".*", "$1") : "upload.bin";
        StoredFile f = storeFile(s[3], filename, body);
        JsonObject o = new JsonObject();
        o.add("fid", values(f.fid));
        o.add("filename", values(f.filename));
        o.add("uri", values("public:/" + f.path.substring("/sites/default/files".length())));
        o.addProperty("url", host + f.path);
        return o;
    }

    private StoredFile storeFile(String dir, String filename, byte[] bytes) {
        return storeFile(nextId++, dir, filename, bytes);
    }

    private StoredFile storeFile(int fid, String dir, String filename, byte[] bytes) {
        StoredFile f = new StoredFile();
        f.fid = fid;
        f.filename = filename;
        f.path = "/sites/default/files/" + dir + "/" + f.fid + "-" + filename;
        f.bytes = bytes;
        files.put(f.fid, f);
        return f;
    }

    // ---- documents and forms ----

    private JsonArray jobForms(String jobId, String category) {
        existingNode(jobId);
        JsonArray out = new JsonArray();
        for (Form f : forms) {
            if (f.category.isEmpty() || f.category.equals(category)) {
                JsonObject o = new JsonObject();
                o.addProperty("title", f.title);
                o.addProperty("field_url", host + "/mmg/form/" + f.id);
                out.add(o);
            }
        }
        return out;
    }

    private Form form(String id) {
        for (Form f : forms) {
            if (f.id.equals(id)) {
                return f;
            }
        }
        throw new Fail(404, "No form " + id);
    }

    /** GET: the form page for ?jobId=; POST: its submission, which becomes the job's report. */
    private Html formPage(String id, String method, Map<String, String> q, byte[] body) {
        Form form = form(id);
        if (method.equals("GET")) {
            return new Html("<html><body><h1>" + form.title + "</h1><form method=\"post\" action=\"/mmg/form/" + id + "\">"
                    + "<input type=\"hidden\" name=\"jobId\" value=\"" + q.getOrDefault("jobId", "") + "\">"
                    + "PO number <input name=\"field_po_number\"> Description <textarea name=\"field_description\"></textarea>"
                    + "<button type=\"submit\">Submit</button></form></body></html>");
        }
        Map<String, String> fields = query(new String(body, StandardCharsets.UTF_8));
        String jobId = fields.get("jobId");
        JsonObject job = existingNode(jobId);
        String description = fields.getOrDefault("field_description", "");
        StoredFile report = storeFile("reports", id + ".pdf", pdf(form.title + ": " + description));
        JsonObject req = new JsonObject();
        req.add("type", targets("job_form_submission"));
        req.add("title", values(form.title));
        req.add("field_job", targets(jobId));
        req.add("field_datetime", values(now()));
        req.add("field_po_number", values(fields.getOrDefault("field_po_number", "")));
        req.add("field_description", values(description));
        req.add("field_document", targets(report.fid));
        storeNode(nextId++, Integer.parseInt(first(job, "uid", "target_id")), req);
        return new Html("<html><body><p>Report submitted.</p></body></html>");
    }

    private Html employeeForms() {
        StringBuilder sb = new StringBuilder("<html><body><h1>Employee forms</h1><ul>");
        for (Form f : forms) {
            sb.append("<li><a href=\"/mmg/form/").append(f.id).append("\">").append(f.title).append("</a></li>");
        }
        return new Html(sb.append("</ul></body></html>").toString());
    }

    /** A one-page PDF showing the text. */
    public static byte[] pdf(String text) {
        String content = "BT /F1 12 Tf 72 720 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(sb.length());
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            sb.append(String.format("%010d 00000 n \n", offset));
        }
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- messaging ----

    private MessageThread existingThread(String id) {
        MessageThread t = threads.get(Integer.parseInt(id));
        if (t == null) {
            throw new Fail(404, "No thread " + id);
        }
        return t;
    }

    private Message newMessage(User owner, String value, Integer fid) {
        Message m = new Message();
        m.id = nextId++;
        m.owner = owner;
        m.created = now();
        m.value = value;
        m.attachmentFid = fid;
        messages.put(m.id, m);
        return m;
    }

    private JsonArray threadsOf(int uid) {
        JsonArray out = new JsonArray();
        for (MessageThread t : threads.values()) {
            if (!t.members.contains(uid)) {
                continue;
            }
            StringBuilder members = new StringBuilder();
            for (int m : t.members) {
                members.append(members.length() > 0 ? "," : "").append(m);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(t.id));
            o.addProperty("updated", t.updated);
            o.addProperty("members_target_id", members.toString());
            o.addProperty("field_thread_title", t.title);
            JsonArray view = new JsonArray();
            if (!t.messageIds.isEmpty()) {
                Message last = messages.get(t.messageIds.get(t.messageIds.size() - 1));
                JsonObject v = new JsonObject();
                v.addProperty("created_export", last.created);
                v.addProperty("owner_export", last.owner.name);
                v.addProperty("message__value_export", last.value);
                v.addProperty("id_export", String.valueOf(last.id));
                view.add(v);
            }
            o.add("view", view);
            out.add(o);
        }
        return out;
    }

    private JsonArray threadMessages(MessageThread t) {
        JsonArray out = new JsonArray();
        for (int id : t.messageIds) {
            Message m = messages.get(id);
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(m.id));
            o.addProperty("field_name", m.owner.displayName);
            o.addProperty("created", m.created);
            o.addProperty("message__value", m.value);
            o.addProperty("field_attachment", m.attachmentFid == null ? "" : files.get(m.attachmentFid).path);
            out.add(o);
        }
        return out;
    }

    private JsonObject createThread(JsonObject req) {
        MessageThread t = new MessageThread();
        t.id = nextId++;
        for (JsonElement m : req.getAsJsonArray("members")) {
            int uid = m.getAsJsonObject().get("target_id").getAsInt();
            if (!users.containsKey(uid)) {
                throw new Fail(422, "No user " + uid);
            }
            t.members.add(uid);
        }
        t.updated = now();
        threads.put(t.id, t);
        JsonObject o = new JsonObject();
        o.add("id", values(t.id));
        return o;
    }

    private JsonObject createMessage(Session session, JsonObject req) {
        String fid = first(req, "field_attachment", "target_id");
        if (fid != null && !files.containsKey(Integer.parseInt(fid))) {
            throw new Fail(422, "No file " + fid);
        }
        Message m = newMessage(session.user, first(req, "message", "value"), fid == null ? null : Integer.parseInt(fid));
        JsonObject o = new JsonObject();
        o.add("id", values(m.id));
        return o;
    }

    private JsonObject patchThread(MessageThread t, JsonObject req) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : req.getAsJsonArray("private_messages")) {
            int id = e.getAsJsonObject().get("target_id").getAsInt();
            if (!messages.containsKey(id)) {
                throw new Fail(422, "No message " + id);
            }
            ids.add(id);
        }
        t.messageIds = ids;
        t.updated = now();
        JsonObject o = new JsonObject();
        o.add("id", values(t.id));
        return o;
    }

    // ---- JSON helpers ----

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonArray values(Object v) {
        JsonObject o = new JsonObject();
        o.add("value", v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v)));
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static JsonObject target(Object id) {
        JsonObject o = new JsonObject();
        o.addProperty("target_id", String.valueOf(id));
        return o;
    }

    private static JsonArray targets(Object id) {
        JsonArray a = new JsonArray();
        a.add(target(id));
        return a;
    }

    private static JsonArray toArray(List<?> list) {
        JsonArray a = new JsonArray();
        for (Object o : list) {
            a.add(o instanceof JsonElement ? (JsonElement) o : new JsonPrimitive(String.valueOf(o)));
        }
        return a;
    }

    /** The last element's key of a field array, as text; null when absent or empty. */
    static String first(JsonObject entity, String field, String key) {
        JsonElement f = entity.get(field);
        if (f == null || !f.isJsonArray() || f.getAsJsonArray().size() == 0) {
            return null;
        }
        JsonArray a = f.getAsJsonArray();
        JsonElement v = a.get(a.size() - 1).getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
