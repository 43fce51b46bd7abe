/*
 * Replacement server: stands in, on this machine, for the outside servers the app calls
 * (weather, RSS files, Feedly, the favicon lookup, the social services and their sign-in,
 * and the invite server, whose stand-in always refuses access). It serves only the endpoints
 * the app's code calls; every answer is computed from the request, from the data files in
 * stubs/server/data and from the state the requests change. Point the app at it with the
 * system property flow.server (com.larvalabs.flow.Constants.SERVER).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ReplacementServer implements HttpHandler {

    private final File dataDir;
    private final HttpServer server;
    private final Gson gson = new Gson();

    // state the requests change, loaded from the data files
    private JsonObject feedly;
    private JsonObject twitter;
    private JsonObject tumblr;
    private JsonObject reddit;
    private JsonObject instagram;
    private final Set<String> knownEmails = new HashSet<String>();
    final OAuth auth = new OAuth();

    /** An answer that sends the browser on to another address. */
    static final class Redirect {
        final String location;

        Redirect(String location) {
            this.location = location;
        }
    }

    public static ReplacementServer start(File dataDir, int port) throws IOException {
        return new ReplacementServer(dataDir, port);
    }

    private ReplacementServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        feedly = readJson("feedly.json").getAsJsonObject();
        twitter = readJson("twitter.json").getAsJsonObject();
        tumblr = readJson("tumblr.json").getAsJsonObject();
        reddit = readJson("reddit.json").getAsJsonObject();
        instagram = readJson("instagram.json").getAsJsonObject();
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer s = start(new File(args.length > 0 ? args[0] : "stubs/server/data"), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Replacement server on " + s.url());
    }

    /** Data files write this server's own address as ${server}. */
    JsonElement readJson(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("${server}", url()));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                q.putAll(query(new String(body, StandardCharsets.UTF_8)));
            }
            Object answer;
            synchronized (this) {
                answer = route(ex, ex.getRequestMethod(), path, q, body);
            }
            if (answer == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof byte[]) {
                send(ex, 200, contentType(path), (byte[]) answer);
            } else if (answer instanceof Redirect) {
                ex.getResponseHeaders().set("Location", ((Redirect) answer).location);
                send(ex, 302, "text/plain", new byte[0]);
            } else if (answer instanceof Integer) {
                // Refusals and errors go out with an empty body, whereas the real services send a
                // JSON error body with them, such as Tumblr's meta envelope or Twitter's errors
                // list.
                send(ex, (Integer) answer, "text/plain", new byte[0]);
            } else {
                String text = answer instanceof String ? (String) answer : gson.toJson(answer);
                send(ex, 200, answer instanceof String ? "text/plain" : "application/json", text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body) throws Exception {
        if (path.equals("/data/2.5/weather")) {
            // No appid is read here, whereas OpenWeatherMap answers 401 to a request without a
            // valid key.
            return Weather.current(new File(dataDir, "weather.tsv"), Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), q.get("units"));
        }
        if (path.equals("/checkAccess") || path.equals("/newUser") || path.equals("/useInviteCode")) {
            return invite(path, q);
        }
        if (path.equals("/application/icon")) {
            return favicon(q.get("url"));
        }
        if (path.equals("/s2/favicons")) {
            File icon = iconFile(q.get("domain"));
            return icon == null ? null : Files.readAllBytes(icon.toPath());
        }
        if (path.equals("/oauth/request_token")) {
            return auth.requestToken(ex);
        }
        if (path.equals("/oauth/authorize") || path.equals("/oauth/authorize/") || path.equals("/api/v1/authorize.compact")
                || path.equals("/v3/auth/auth")) {
            return auth.authorize(q);
        }
        if (path.equals("/oauth/access_token")) {
            String header = ex.getRequestHeaders().getFirst("Authorization");
            return header != null && header.startsWith("OAuth ") ? auth.oauth1AccessToken(ex) : Instagram.token(this, instagram, q);
        }
        if (path.startsWith("/v3/")) {
            return Feedly.handle(this, feedly, ex, method, path, q, body);
        }
        if (path.startsWith("/1.1/")) {
            return Twitter.handle(this, twitter, ex, path, q);
        }
        if (path.startsWith("/v2/")) {
            return Tumblr.handle(this, tumblr, ex, path, q);
        }
        if (path.startsWith("/v1/")) {
            return Instagram.handle(this, instagram, ex, method, path, q);
        }
        if (path.startsWith("/api/") || path.matches("/(hot|new|top|controversial)")) {
            return Reddit.handle(this, reddit, ex, path, q);
        }
        File file = new File(new File(dataDir, "www"), path.replaceFirst("^/chunked/", "/"));
        if (file.isFile() && file.getCanonicalPath().startsWith(new File(dataDir, "www").getCanonicalPath())) {
            return Files.readAllBytes(file.toPath());
        }
        return null;
    }

    /** Invite server stand-in: a licence server, so it never grants access. */
    private Object invite(String path, Map<String, String> q) {
        JsonObject r = new JsonObject();
        String email = q.get("email");
        r.addProperty("email", email);
        r.addProperty("hasAccess", false);
        r.add("invitesAvailable", new JsonArray());
        if (email == null || !email.contains("@")) {
            return error(r, 3, "Malformed input.");
        }
        if (path.equals("/checkAccess")) {
            return knownEmails.contains(email) ? r : error(r, 4, "User not found.");
        } else if (path.equals("/newUser")) {
            knownEmails.add(email);
            return r;
        }
        String code = q.get("inviteCode");
        if (code == null || code.trim().isEmpty()) {
            return error(r, 3, "Malformed input.");
        }
        return error(r, 5, "This invite code has expired or was already used.");
    }

    private static JsonObject error(JsonObject r, int code, String message) {
        r.addProperty("error", true);
        r.addProperty("errorCode", code);
        r.addProperty("errorMessage", message);
        return r;
    }

    /** Favicon lookup: the icon URL of a site whose files this server holds, else "null". */
    private String favicon(String siteUrl) {
        File icon = iconFile(siteUrl);
        return icon == null ? "null" : url() + "/" + icon.getParentFile().getName() + "/" + icon.getName();
    }

    /** The icon file this server holds for the site (a URL or a host name), or null. */
    private File iconFile(String site) {
        String host = site == null ? "" : site.replaceFirst("^[a-z]+://", "").replaceFirst("[/:].*$", "");
        for (String name : new String[]{"apple-touch-icon.png", "favicon.ico"}) {
            File file = new File(new File(new File(dataDir, "www"), host), name);
            if (!host.isEmpty() && file.isFile()) {
                return file;
            }
        }
        return null;
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".ico")) {
            return "image/x-icon";
        } else if (path.endsWith(".xml") || path.endsWith(".rss")) {
            return "application/rss+xml";
        }
        return "application/octet-stream";
    }

    /** A file asked for under /chunked/ goes out in chunks with no length, as streaming servers send it. */
    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : ex.getRequestURI().getPath().startsWith("/chunked/") ? 0 : bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
