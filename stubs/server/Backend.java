/*
 * Stand-in for the app's own backend (the https API under /api/v2 and /api/v3, the Qiniu upload
 * host and the media file host), which can't be had. JDK HttpsServer on 127.0.0.1 with the
 * in-memory server.Store behind it. Keystore: system properties server.keystore (default
 * target/server.jks) and server.storepass (default changeit).
 *
 * Paths served on the one port:
 *   /api/v2/<path>, /api/v3/<path>  the JSON API ({"code":0,"message":"","data":{}} envelope)
 *   POST / or /upload               Qiniu form upload (token, key, file); also mkblk/bput/mkfile
 *   GET /uploads/<key>              uploaded files
 *   GET /media/<name>               seed media (placeholder PNG / silent WAV)
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    /** An application error: answered as HTTP 200 with this code and message. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One parsed request. */
    static final class Req {
        String method;
        String path;
        String[] groups;
        Map<String, String> params = new LinkedHashMap<>();
        JSONObject json;
        Store.User user;
        String token;

        String s(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        int i(String name) {
            String v = s(name);
            if (v == null) return 0;
            try {
                return (int) Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(1001, "参数错误：" + name);
            }
        }

        double d(String name) {
            String v = s(name);
            try {
                return v == null ? 0 : Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(1001, "参数错误：" + name);
            }
        }

        String g(int n) {
            return groups[n];
        }

        int gi(int n) {
            return Integer.parseInt(groups[n]);
        }
    }

    interface Handler {
        JSONObject handle(Req r);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String regex, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.auth = auth;
            this.handler = handler;
        }
    }

    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();
    final Store store;

    private Backend(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
        this.store = new Store("https://127.0.0.1:" + server.getAddress().getPort());
        Routes.register(this, store);
    }

    void route(String method, String regex, boolean auth, Handler handler) {
        routes.add(new Route(method, regex, auth, handler));
    }

    public static Backend start(int port) {
        try {
            String ksPath = System.getProperty("server.keystore", "target/server.jks");
            char[] pass = System.getProperty("server.storepass", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(ksPath)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            });
            https.setExecutor(executor);
            Backend backend = new Backend(https, executor);
            https.createContext("/", backend::handle);
            https.start();
            return backend;
        } catch (Exception e) {
            throw new IllegalStateException("backend failed to start: " + e, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Puts the store back to the seed state. */
    public void reset() {
        store.reset();
    }

    public void stop() {
        store.release();
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last SMS code "sent" to this mobile number, or null. */
    public String lastSmsCode(String mobile) {
        return store.lastSmsCode(mobile);
    }

    /** A session token of the account with this mobile number (logs it in if needed). */
    public String sessionTokenOf(String mobile) {
        return store.sessionTokenOf(mobile);
    }

    public static void main(String[] args) {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend listening on 127.0.0.1:" + b.port());
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/api/v2/") || path.startsWith("/api/v3/")) {
                api(ex, method, path);
            } else if (method.equals("GET") && path.startsWith("/media/")) {
                String name = path.substring("/media/".length());
                send(ex, 200, Media.contentType(name), Media.bytes(name));
            } else if (method.equals("GET") && path.startsWith("/uploads/")) {
                Store.Upload u = store.upload(path.substring("/uploads/".length()));
                if (u == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, u.type, u.data);
                }
            } else if (method.equals("POST")) {
                qiniu(ex, path);
            } else if (method.equals("GET") && store.upload(path.substring(1)) != null) {
                // an uploaded file named by its bare key, as the client builds the URL
                Store.Upload u = store.upload(path.substring(1));
                send(ex, 200, u.type, u.data);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String method, String path) throws IOException {
        String key = path.startsWith("/api/v3/") ? "v3/" + path.substring(8) : path.substring(8);
        Req r = new Req();
        r.method = method;
        r.path = key;
        parseQuery(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = readAll(ex);
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8);
            if (ctype != null && ctype.contains("json")) {
                r.json = JSON.parseObject(text);
                for (Map.Entry<String, Object> e : r.json.entrySet()) {
                    if (e.getValue() != null) r.params.put(e.getKey(), String.valueOf(e.getValue()));
                }
            } else {
                parseQuery(text, r.params);
            }
        }
        r.token = ex.getRequestHeaders().getFirst("X-TXP-SESSION-TOKEN");
        JSONObject envelope = new JSONObject();
        try {
            Route route = null;
            for (Route candidate : routes) {
                if (!candidate.method.equals(method)) continue;
                Matcher m = candidate.pattern.matcher(key);
                if (m.matches()) {
                    route = candidate;
                    r.groups = new String[m.groupCount() + 1];
                    for (int i = 0; i <= m.groupCount(); i++) r.groups[i] = m.group(i);
                    break;
                }
            }
            if (route == null) throw new ApiError(404, "接口不存在：" + method + " " + key);
            if (r.token != null) r.user = store.userByToken(r.token);
            if (route.auth && r.user == null) throw new ApiError(3031, "请重新登录");
            JSONObject data = route.handler.handle(r);
            envelope.put("code", 0);
            envelope.put("message", "");
            envelope.put("data", data == null ? new JSONObject() : data);
        } catch (ApiError e) {
            envelope.put("code", e.code);
            envelope.put("message", e.getMessage());
            envelope.put("data", new JSONObject());
        } catch (RuntimeException e) {
            e.printStackTrace();
            envelope.put("code", 500);
            envelope.put("message", "服务器错误");
            envelope.put("data", new JSONObject());
        }
        send(ex, 200, "application/json; charset=utf-8", envelope.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** The Qiniu upload protocol: form upload at / (or /upload), and the block upload calls. */
    private void qiniu(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/upload/")) path = path.substring("/upload".length());
        byte[] body = readAll(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String upToken = auth != null && auth.startsWith("UpToken ") ? auth.substring(8).trim() : null;
        JSONObject answer;
        int status = 200;
        try {
            if (path.equals("/") || path.equals("/upload")) {
                String ctype = ex.getRequestHeaders().getFirst("Content-Type");
                Map<String, Object[]> parts = Multipart.parse(ctype, body);
                Object[] file = parts.get("file");
                if (file == null) throw new ApiError(400, "file is missing");
                answer = store.putUpload(field(parts, "token"), field(parts, "key"),
                        (byte[]) file[0], (String) file[1]);
            } else if (path.startsWith("/mkblk/")) {
                answer = store.makeBlock(upToken, body);
            } else if (path.startsWith("/bput/")) {
                String[] p = path.split("/");
                answer = store.putChunk(upToken, p[2], body);
            } else if (path.startsWith("/mkfile/")) {
                String key = null;
                String mime = "application/octet-stream";
                String[] p = path.split("/");
                // Qiniu's path is
                // /mkfile/<fileSize>/key/<encodedKey>/mimeType/<encodedMimeType>/... and may carry
                // further pairs such as user variables. Starting at index 3 skips "", "mkfile" and
                // the file size, which this stub never reads. For example, "/mkfile/123/key/a2V5"
                // splits into ["", "mkfile", "123", "key", "a2V5"], so p[3] is "key". Only the key
                // and mimeType pairs are used, and any other pair is skipped.
                for (int i = 3; i + 1 < p.length; i += 2) {
                    if (p[i].equals("key")) key = Store.b64decode(p[i + 1]);
                    if (p[i].equals("mimeType")) mime = Store.b64decode(p[i + 1]);
                }
                answer = store.makeFile(upToken, key, mime, new String(body, StandardCharsets.UTF_8));
            } else {
                throw new ApiError(404, "no such upload call");
            }
        } catch (ApiError e) {
            status = e.code >= 400 && e.code < 600 ? e.code : 400;
            answer = new JSONObject();
            answer.put("error", e.getMessage());
        }
        ex.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));
        send(ex, status, "application/json", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static String field(Map<String, Object[]> parts, String name) {
        Object[] v = parts.get(name);
        return v == null ? null : new String((byte[]) v[0], StandardCharsets.UTF_8);
    }

    private static void parseQuery(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** The request body, unzipped when the client sent it gzip-encoded. */
    private static byte[] readAll(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new java.util.zip.GZIPInputStream(in);
        }
        return readAll(in);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    /** multipart/form-data: name -> {bytes, content type or null}. */
    static final class Multipart {
        static Map<String, Object[]> parse(String contentType, byte[] body) {
            Map<String, Object[]> parts = new LinkedHashMap<>();
            if (contentType == null || !contentType.contains("boundary=")) return parts;
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim();
            if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0) break;
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int next = indexOf(body, delim, headerEnd + 4);
                if (next < 0) break;
                int end = next - 2; // CRLF before the delimiter
                byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
                String name = null;
                String type = null;
                for (String h : headers.split("\r\n")) {
                    String lower = h.toLowerCase();
                    if (lower.startsWith("content-disposition")) {
                        Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h);
                        if (m.find()) name = m.group(1);
                    } else if (lower.startsWith("content-type:")) {
                        type = h.substring(13).trim();
                    }
                }
                if (name != null) parts.put(name, new Object[]{data, type});
                pos = next;
            }
            return parts;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
