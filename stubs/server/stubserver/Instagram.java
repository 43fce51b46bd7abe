/*
 * Replacement server, Instagram part: the API v1 calls InstagramService and the Instagram
 * LoginActivity make (token for a code, the user's feed, like / unlike) on the media of
 * data/instagram.json, whose likes the like calls change.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Instagram {

    private static final Pattern LIKES = Pattern.compile("/v1/media/([^/]+)/likes");

    /** POST /oauth/access_token (form): the token and the user for a code. */
    static Object token(ReplacementServer server, JsonObject data, Map<String, String> q) {
        Map<String, Object> tokens = server.auth.oauth2Tokens(q.get("grant_type"), q.get("code"), q.get("redirect_uri"), null);
        if (tokens == null || q.get("client_id") == null) {
            return 400;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", (String) tokens.get("access_token"));
        answer.add("user", data.get("user"));
        return answer;
    }

    static Object handle(ReplacementServer server, JsonObject data, HttpExchange ex, String method, String path, Map<String, String> q) throws Exception {
        if (!server.auth.authorized(ex, q)) {
            return 400;
        }
        JsonObject answer = new JsonObject();
        JsonObject meta = new JsonObject();
        meta.addProperty("code", 200);
        answer.add("meta", meta);
        if (path.equals("/v1/users/self/feed")) {
            answer.add("pagination", new JsonObject());
            answer.add("data", Json.newestFirst(data.getAsJsonArray("media"), "created_time", q.get("count"), 20));
            return answer;
        }
        Matcher likes = LIKES.matcher(path);
        if (likes.matches() && (method.equals("POST") || method.equals("DELETE"))) {
            JsonObject media = Json.find(data.getAsJsonArray("media"), "id", likes.group(1));
            if (media == null) {
                return 400;
            }
            boolean like = method.equals("POST");
            if (media.get("user_has_liked").getAsBoolean() != like) {
                media.addProperty("user_has_liked", like);
                Json.add(media.getAsJsonObject("likes"), "count", like ? 1 : -1);
            }
            answer.add("data", null);
            return answer;
        }
        return null;
    }
}
