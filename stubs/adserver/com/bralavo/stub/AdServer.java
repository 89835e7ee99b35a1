/*
 * A plain stand-in for the bralavo ad server, so the SDK's jobs can run on this machine.
 * It is not the real service: it serves the data folder it is started with.
 *
 *   java stubs/adserver/com/bralavo/stub/AdServer.java <dataDir> <port>
 *   AdServer s = AdServer.start(dataDir, 0); ... s.port(); ... s.stop();
 *
 * <dataDir>/data.json holds {"apps":[{"appId","appKey","settings":{...}}], "ads":{"<unitId>":[ad, ...]}}.
 * Endpoints: init?appId&appKey, ads?unitId&offset&pageSize, report?..., s2s?unitId&userId, and any
 * file of the data folder. Relative URLs in ads (keys ending in "Url") are made absolute on this
 * server's address.
 */
package com.bralavo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdServer {

    private final HttpServer server;
    private final File dataDir;
    private final Map<String, Object> data;

    private AdServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        this.data = asMap(new Json(new String(Files.readAllBytes(new File(dataDir, "data.json").toPath()),
                StandardCharsets.UTF_8)).value());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdServer start(File dataDir, int port) throws IOException {
        return new AdServer(dataDir, port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AdServer s = start(new File(args.length > 0 ? args[0] : "stubs/adserver/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("AdServer on http://127.0.0.1:" + s.port() + "/ serving " + s.dataDir);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "init": init(ex, q); break;
                case "ads": ads(ex, q); break;
                case "report":
                    System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
                    send(ex, 200, "text/plain", "ok");
                    break;
                case "s2s": s2s(ex, q); break;
                default: file(ex, path);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void init(HttpExchange ex, Map<String, String> q) throws IOException {
        for (Object o : asList(data.get("apps"))) {
            Map<String, Object> app = asMap(o);
            if (app.get("appId").equals(q.get("appId"))) {
                if (app.get("appKey").equals(q.get("appKey"))) {
                    send(ex, 200, "application/json", Json.write(app.get("settings")));
                } else {
                    send(ex, 403, "text/plain", "wrong appKey for app " + q.get("appId"));
                }
                return;
            }
        }
        send(ex, 403, "text/plain", "unknown app " + q.get("appId"));
    }

    private void ads(HttpExchange ex, Map<String, String> q) throws IOException {
        String unitId = q.get("unitId");
        Object unitAds = asMap(data.get("ads")).get(unitId);
        if (unitAds == null) {
            send(ex, 404, "text/plain", "unknown unit " + unitId);
            return;
        }
        List<Object> all = asList(unitAds);
        int offset = Math.max(0, number(q.get("offset"), 0));
        int pageSize = number(q.get("pageSize"), all.size());
        int end = pageSize > 0 ? Math.min(all.size(), offset + pageSize) : all.size();
        List<Object> page = new ArrayList<>();
        String base = "http://127.0.0.1:" + port() + "/";
        for (int i = offset; i < end; i++) {
            Map<String, Object> ad = new LinkedHashMap<>(asMap(all.get(i)));
            for (Map.Entry<String, Object> e : ad.entrySet()) {
                Object url = e.getValue();
                if (e.getKey().endsWith("Url") && url instanceof String
                        && !((String) url).matches("(?i)^[a-z][a-z0-9+.-]*:.*")) {
                    e.setValue(base + ((String) url).replaceFirst("^/+", ""));
                }
            }
            page.add(ad);
        }
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("token", unitId + ":" + Math.max(offset, end));
        resp.put("ads", page);
        send(ex, 200, "application/json", Json.write(resp));
    }

    private void s2s(HttpExchange ex, Map<String, String> q) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        String unitId = q.get("unitId");
        String userId = q.get("userId");
        if (!asMap(data.get("ads")).containsKey(unitId)) {
            send(ex, 404, "text/plain", "unknown unit " + unitId);
        } else if (userId == null || userId.isEmpty()) {
            send(ex, 400, "text/plain", "empty userId");
        } else {
            send(ex, 200, "text/plain", "ok");
        }
    }

    private void file(HttpExchange ex, String path) throws IOException {
        File f = new File(dataDir, path).getCanonicalFile();
        if (!f.isFile() || !f.getPath().startsWith(dataDir.getPath() + File.separator)) {
            send(ex, 404, "text/plain", "no file " + path);
            return;
        }
        String name = f.getName().toLowerCase();
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".json") ? "application/json" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type.contains("charset") ? type : type + "; charset=utf-8",
                body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int number(String s, int def) {
        try {
            return s == null || s.isEmpty() ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    /** Minimal JSON: objects (LinkedHashMap), arrays (ArrayList), strings, numbers, booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String k = string();
                    skip();
                    expect(':');
                    m.put(k, value());
                    if (skip() == ',') {
                        i++;
                    }
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    l.add(value());
                    if (skip() == ',') {
                        i++;
                    }
                }
                i++;
                return l;
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n\"".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String w = s.substring(start, i);
            switch (w) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default:
                    return w.matches("-?\\d+") ? (Object) Long.parseLong(w) : (Object) Double.parseDouble(w);
            }
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(c);
                    }
                } else {
                    b.append(c);
                }
            }
            return b.toString();
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }

        private void expect(char c) {
            if (s.charAt(i) != c) {
                throw new IllegalArgumentException("JSON: expected '" + c + "' at " + i);
            }
            i++;
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(sep);
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                String sep = "";
                for (Object v : (List<?>) o) {
                    b.append(sep);
                    write(v, b);
                    sep = ",";
                }
                b.append(']');
            } else if (o instanceof String) {
                b.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            } else {
                b.append(o);
            }
        }
    }
}
