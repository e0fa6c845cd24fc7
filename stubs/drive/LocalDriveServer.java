/* Stand-in for the Google Drive v3 REST server (not served: Drive is a Google service): a local HTTP server on 127.0.0.1 answering what the real google-api-services-drive client sends - files list (q, spaces), get (metadata, alt=media), create (metadata, multipart, media or resumable upload) and update (metadata or upload). Files are kept in memory, one store per bearer token; whole resources are returned (fields= is not applied). Runs and tests start it and point BackupManager.driveRootUrl at getRootUrl(); it uses the JDK's com.sun.net.httpserver, so it runs on the JVM host, not on a device. */
package drive;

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
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class LocalDriveServer {
    private static final Pattern TERM = Pattern.compile(
            "\\s*(?:'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|(\\w+)\\s*(=|!=)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false)))\\s*");

    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong();
    /** Files by id, per bearer token (one user's Drive each). */
    private final Map<String, Map<String, StoredFile>> stores = new HashMap<>();
    /** Open resumable upload sessions: upload id to the pending file and its received bytes. */
    private final Map<String, Upload> uploads = new HashMap<>();

    private static final class StoredFile {
        JsonObject meta = new JsonObject();
        byte[] content = new byte[0];
    }

    private static final class Upload {
        StoredFile file;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    private static final class DriveError extends Exception {
        final int code;

        DriveError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private LocalDriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static LocalDriveServer start() throws IOException {
        LocalDriveServer drive = new LocalDriveServer();
        drive.server.start();
        return drive;
    }

    /** The root URL for Drive.Builder.setRootUrl. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any bearer token is accepted here and only picks the in-memory store; Drive checks
            // the token and its scopes and answers 401 or 403.
            if (auth == null || !auth.startsWith("Bearer ")) {
                throw new DriveError(401, "Request is missing required authentication credential.");
            }
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method == null) method = ex.getRequestMethod();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readBody(ex);
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                Map<String, StoredFile> store = stores.computeIfAbsent(auth, k -> new LinkedHashMap<>());
                route(ex, method, path, query, body, store);
            }
        } catch (DriveError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            JsonObject json = new JsonObject();
            json.add("error", error);
            send(ex, e.code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // Other failures, such as a malformed JSON body or a non-numeric pageSize, get a
            // plain-text 400 here; Drive answers errors with a JSON error object.
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body,
                       Map<String, StoredFile> store) throws IOException, DriveError {
        boolean upload = path.startsWith("/upload/");
        String rest = path.replaceFirst("^/(upload/|download/)?drive/v3/files", "");
        if (rest.equals(path)) throw new DriveError(404, "Not Found");
        String id = rest.startsWith("/") ? rest.substring(1) : null;

        if (id == null && method.equals("GET")) {
            sendJson(ex, list(store, query));
        } else if (id == null && method.equals("POST")) {
            StoredFile file = new StoredFile();
            file.meta.addProperty("id", "f" + ids.incrementAndGet());
            file.meta.addProperty("createdTime", now());
            JsonArray parents = new JsonArray();
            // The alias root itself is stored as the parent, where Drive stores the real id of the
            // user's root folder.
            parents.add("root");
            file.meta.add("parents", parents);
            receive(ex, file, upload, query, body, store);
        } else if (id == null || id.isEmpty()) {
            throw new DriveError(404, "File not found: .");
        } else if (method.equals("GET")) {
            StoredFile file = find(store, id);
            if ("media".equals(query.get("alt"))) {
                send(ex, 200, mimeType(file), file.content);
            } else {
                sendJson(ex, file.meta);
            }
        } else if (method.equals("PATCH")) {
            receive(ex, find(store, id), upload, query, body, store);
        } else if (method.equals("PUT") && upload) {
            resume(ex, id, query.get("upload_id"), body, store);
        } else {
            throw new DriveError(405, "Method not allowed: " + method);
        }
    }

    /** Applies metadata and/or content of a create or update, as plain JSON or by upload type. */
    private void receive(HttpExchange ex, StoredFile file, boolean upload, Map<String, String> query, byte[] body,
                         Map<String, StoredFile> store) throws IOException, DriveError {
        String type = upload ? query.getOrDefault("uploadType", "media") : "";
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (type.equals("resumable")) {
            if (body.length > 0) merge(file, body);
            Upload session = new Upload();
            session.file = file;
            String uploadId = "u" + ids.incrementAndGet();
            uploads.put(uploadId, session);
            String mime = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            if (mime != null && !file.meta.has("mimeType")) file.meta.addProperty("mimeType", mime);
            ex.getResponseHeaders().add("Location", getRootUrl() + "upload/drive/v3/files/"
                    + file.meta.get("id").getAsString() + "?uploadType=resumable&upload_id=" + uploadId);
            send(ex, 200, "text/plain", new byte[0]);
            return;
        }
        if (type.equals("multipart")) {
            List<String> types = new ArrayList<>();
            List<byte[]> parts = multipart(contentType, body, types);
            merge(file, parts.get(0));
            if (parts.size() > 1) setContent(file, parts.get(1));
            if (parts.size() > 1 && !file.meta.has("mimeType")) file.meta.addProperty("mimeType", types.get(1));
        } else if (type.equals("media")) {
            setContent(file, body);
            if (!file.meta.has("mimeType") && contentType != null) file.meta.addProperty("mimeType", contentType);
        } else if (body.length > 0) {
            merge(file, body);
        }
        save(store, file);
        sendJson(ex, file.meta);
    }

    private void resume(HttpExchange ex, String id, String uploadId, byte[] body, Map<String, StoredFile> store)
            throws IOException, DriveError {
        Upload session = uploads.get(uploadId);
        if (session == null || !session.file.meta.get("id").getAsString().equals(id)) {
            throw new DriveError(404, "Upload session not found: " + uploadId);
        }
        session.received.write(body);
        // "bytes 0-5/6" or "bytes */6": the upload is done once every byte of the total is in.
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? "*" : range.substring(range.lastIndexOf('/') + 1);
        // A total of * finishes the upload with the bytes received so far; in Drive's resumable
        // protocol an unknown total keeps the session open with 308 until a chunk states the size.
        if (!total.equals("*") && session.received.size() < Long.parseLong(total)) {
            ex.getResponseHeaders().add("Range", "bytes=0-" + (session.received.size() - 1));
            send(ex, 308, "text/plain", new byte[0]);
            return;
        }
        uploads.remove(uploadId);
        setContent(session.file, session.received.toByteArray());
        save(store, session.file);
        sendJson(ex, session.file.meta);
    }

    private JsonObject list(Map<String, StoredFile> store, Map<String, String> query) throws DriveError {
        String spaces = query.getOrDefault("spaces", "drive");
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        // The page token is a plain numeric offset into the matches here, and pageSize has no
        // upper limit; Drive's page tokens are opaque and its pageSize is capped.
        int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        List<JsonObject> matches = new ArrayList<>();
        for (StoredFile file : store.values()) {
            // Files in appDataFolder are listed here without any scope check; Drive requires the
            // drive.appdata scope for that space.
            String space = inParent(file, "appDataFolder") ? "appDataFolder" : "drive";
            if (spaces.contains(space) && matches(file, query.getOrDefault("q", ""))) {
                matches.add(file.meta);
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        JsonArray files = new JsonArray();
        for (int i = start; i < Math.min(matches.size(), start + pageSize); i++) {
            files.add(matches.get(i));
        }
        result.add("files", files);
        if (start + pageSize < matches.size()) result.addProperty("nextPageToken", String.valueOf(start + pageSize));
        return result;
    }

    /** Evaluates a query of terms joined by "and": name/mimeType/trashed = or != a value, '...' in parents. */
    private static boolean matches(StoredFile file, String q) throws DriveError {
        Matcher m = TERM.matcher(q);
        boolean all = true;
        int at = q.isBlank() ? q.length() : 0;
        while (at < q.length()) {
            // Any term outside this small grammar gets a 400 here, though Drive's query language
            // accepts it: or, not, contains, and comparisons on other fields.
            if (!m.region(at, q.length()).lookingAt()) throw new DriveError(400, "Invalid Value: " + q);
            if (m.group(1) != null) {
                all &= inParent(file, unquote(m.group(1)));
            } else {
                String field = m.group(2);
                if (!field.equals("name") && !field.equals("mimeType") && !field.equals("trashed")) {
                    throw new DriveError(400, "Invalid Value: " + q);
                }
                JsonElement have = file.meta.get(field);
                String value = have != null ? have.getAsString() : field.equals("trashed") ? "false" : null;
                String want = m.group(4) != null ? unquote(m.group(4)) : m.group(5);
                all &= want.equals(value) == m.group(3).equals("=");
            }
            at = m.end();
            if (q.startsWith("and", at)) at += 3;
        }
        return all;
    }

    private static boolean inParent(StoredFile file, String parent) {
        JsonArray parents = file.meta.getAsJsonArray("parents");
        return parents != null && parents.contains(new JsonPrimitive(parent));
    }

    private static StoredFile find(Map<String, StoredFile> store, String id) throws DriveError {
        StoredFile file = store.get(id);
        if (file == null) throw new DriveError(404, "File not found: " + id + ".");
        return file;
    }

    private static void merge(StoredFile file, byte[] json) {
        JsonObject changes = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            if (e.getKey().equals("appProperties") && file.meta.has("appProperties")) {
                for (Map.Entry<String, JsonElement> p : e.getValue().getAsJsonObject().entrySet()) {
                    // A null value is stored as JSON null here, where Drive removes that key from
                    // appProperties.
                    file.meta.getAsJsonObject("appProperties").add(p.getKey(), p.getValue());
                }
            } else if (!e.getKey().equals("id")) {
                file.meta.add(e.getKey(), e.getValue());
            }
        }
    }

    private static void setContent(StoredFile file, byte[] content) {
        file.content = content;
        file.meta.addProperty("size", String.valueOf(content.length));
    }

    private void save(Map<String, StoredFile> store, StoredFile file) {
        file.meta.addProperty("kind", "drive#file");
        file.meta.addProperty("modifiedTime", now());
        store.put(file.meta.get("id").getAsString(), file);
    }

    private static String mimeType(StoredFile file) {
        return file.meta.has("mimeType") ? file.meta.get("mimeType").getAsString() : "application/octet-stream";
    }

    /** The parts of a multipart/related body (metadata JSON first, then the content) and their types. */
    private static List<byte[]> multipart(String contentType, byte[] body, List<String> types) {
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        for (String part : text.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || part.startsWith("--")) continue;
            types.add(part.substring(0, headerEnd).replaceFirst("(?is).*content-type:\\s*([^\r\n]+).*", "$1"));
            String content = part.substring(headerEnd + 4).replaceFirst("\r\n$", "");
            parts.add(content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String unquote(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static void sendJson(HttpExchange ex, JsonObject json) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
