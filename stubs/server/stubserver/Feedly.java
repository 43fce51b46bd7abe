/*
 * Replacement server, Feedly part: the v3 calls FeedlyService and FeedlyLoginActivity make (token
 * for a code or a refresh, profile, stream contents, markers, feed search, entries), on the entries
 * of data/feedly.json, whose unread and saved marks the marker calls change.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class Feedly {

    static Object handle(ReplacementServer server, JsonObject data, HttpExchange ex, String method, String path,
                         Map<String, String> q, byte[] body) throws Exception {
        JsonObject profile = data.getAsJsonObject("profile");
        if (path.equals("/v3/auth/token")) {
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (request.has("grant_type") && request.get("grant_type").getAsString().equals("authorization_code")) {
                Map<String, Object> tokens = server.auth.oauth2Tokens("authorization_code", string(request, "code"), string(request, "redirect_uri"), null);
                if (tokens == null) {
                    return 400;
                }
                tokens.put("id", profile.get("id").getAsString());
                return tokens;
            }
            if (!request.has("refresh_token") || request.get("refresh_token").getAsString().isEmpty()) {
                return 400;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", server.auth.newToken());
            answer.addProperty("token_type", "Bearer");
            answer.addProperty("expires_in", OAuth.EXPIRES_IN);
            return answer;
        }
        if (!server.auth.authorized(ex, q)) {
            return 401;
        }
        String userId = profile.get("id").getAsString();
        JsonArray entries = data.getAsJsonArray("entries");
        if (path.equals("/v3/profile")) {
            return profile;
        } else if (path.equals("/v3/streams/contents")) {
            // Only the user's global.all stream is served, and every matching entry comes back in
            // one answer; the real Feedly API serves other streams and pages them with count and
            // continuation.
            if (!("user/" + userId + "/category/global.all").equals(q.get("streamId"))) {
                return 404;
            }
            boolean unreadOnly = "true".equals(q.get("unreadOnly"));
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonElement e : entries) {
                if (!unreadOnly || e.getAsJsonObject().get("unread").getAsBoolean()) {
                    items.add(e.getAsJsonObject());
                }
            }
            Collections.sort(items, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Long.compare(b.get("published").getAsLong(), a.get("published").getAsLong());
                }
            });
            JsonObject stream = new JsonObject();
            stream.addProperty("id", q.get("streamId"));
            stream.addProperty("title", "All");
            JsonArray array = new JsonArray();
            for (JsonObject item : items) {
                array.add(item);
            }
            stream.add("items", array);
            return stream;
        } else if (path.equals("/v3/markers") && method.equals("POST")) {
            JsonObject marker = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            String action = marker.get("action").getAsString();
            String savedTag = "user/" + userId + "/tag/global.saved";
            // Only entry ids are read, while the real markers call also takes a type and can mark
            // feeds or categories; an unknown id returns 404, and ids earlier in the list have
            // already been changed.
            for (JsonElement id : marker.getAsJsonArray("entryIds")) {
                JsonObject entry = find(entries, id.getAsString());
                if (entry == null) {
                    return 404;
                }
                if (action.equals("markAsRead") || action.equals("keepUnread")) {
                    entry.addProperty("unread", action.equals("keepUnread"));
                } else if (action.equals("markAsSaved") || action.equals("markAsUnsaved")) {
                    JsonArray tags = new JsonArray();
                    for (JsonElement tag : entry.has("tags") ? entry.getAsJsonArray("tags") : new JsonArray()) {
                        if (!tag.getAsJsonObject().get("id").getAsString().equals(savedTag)) {
                            tags.add(tag);
                        }
                    }
                    if (action.equals("markAsSaved")) {
                        JsonObject tag = new JsonObject();
                        tag.addProperty("id", savedTag);
                        tags.add(tag);
                    }
                    entry.add("tags", tags);
                } else {
                    return 400;
                }
            }
            return 200;
        } else if (path.equals("/v3/search/feeds")) {
            // A feed matches only when its website's host equals the query's host, while the real
            // Feedly search also matches site titles and topics.
            String host = host(q.get("query"));
            JsonArray results = new JsonArray();
            for (JsonElement feed : data.getAsJsonArray("feeds")) {
                if (host.equals(host(feed.getAsJsonObject().get("website").getAsString()))) {
                    results.add(feed);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("results", results);
            return answer;
        } else if (path.startsWith("/v3/entries/")) {
            JsonObject entry = find(entries, URLDecoder.decode(ex.getRequestURI().getRawPath().substring(12), "UTF-8"));
            if (entry == null) {
                return 404;
            }
            JsonArray answer = new JsonArray();
            answer.add(entry);
            return answer;
        }
        return null;
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : null;
    }

    private static JsonObject find(JsonArray entries, String id) {
        for (JsonElement e : entries) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String host(String url) {
        return url == null ? "" : url.replaceFirst("^[a-z]+://", "").replaceFirst("^www\\.", "").replaceFirst("[/:?].*$", "");
    }
}
