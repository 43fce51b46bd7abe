/*
 * Replacement server, Twitter part: the REST 1.1 calls TwitterService makes (home timeline,
 * favorites create / destroy, retweet / unretweet) on the statuses of data/twitter.json. Favorites
 * and retweets change the statuses; the user's own retweets join the timeline.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Twitter {

    private static final Pattern RETWEET = Pattern.compile("/1\\.1/statuses/(un)?retweet/(\\d+)\\.json");

    static Object handle(ReplacementServer server, JsonObject data, HttpExchange ex, String path, Map<String, String> q) throws Exception {
        if (!server.auth.authorized(ex, q)) {
            return 401;
        }
        JsonArray statuses = data.getAsJsonArray("statuses");
        if (path.equals("/1.1/statuses/home_timeline.json")) {
            // Only count is passed on, so since_id and max_id are ignored here, while the real
            // home timeline call uses them to page through statuses.
            return Json.newestFirst(statuses, "id_str", q.get("count"), 20);
        }
        Matcher retweet = RETWEET.matcher(path);
        String id = retweet.matches() ? retweet.group(2) : q.get("id");
        JsonObject tweet = find(statuses, id);
        if (tweet == null) {
            return 404;
        }
        if (path.equals("/1.1/favorites/create.json") || path.equals("/1.1/favorites/destroy.json")) {
            boolean create = path.endsWith("create.json");
            if (tweet.get("favorited").getAsBoolean() == create) {
                // already favorited (139), or no favorite to remove (144)
                return create ? 403 : 404;
            }
            tweet.addProperty("favorited", create);
            Json.add(tweet, "favorite_count", create ? 1 : -1);
            return tweet;
        }
        if (retweet.matches()) {
            boolean undo = retweet.group(1) != null;
            if (tweet.get("retweeted").getAsBoolean() != undo) {
                // already retweeted (327); unretweeting what isn't retweeted changes nothing
                return undo ? tweet : 403;
            }
            tweet.addProperty("retweeted", !undo);
            Json.add(tweet, "retweet_count", undo ? -1 : 1);
            JsonObject user = data.getAsJsonObject("user");
            if (undo) {
                for (Iterator<JsonElement> it = statuses.iterator(); it.hasNext(); ) {
                    JsonObject status = it.next().getAsJsonObject();
                    if (status.has("retweeted_status") && status.get("user").equals(user)
                            && status.getAsJsonObject("retweeted_status").get("id_str").getAsString().equals(id)) {
                        it.remove();
                    }
                }
                return tweet;
            }
            // The new retweet status gets only these five fields, whereas a real status object
            // carries many more, such as favorited, retweeted and the two counts.
            JsonObject own = new JsonObject();
            own.addProperty("id_str", String.valueOf(Json.max(statuses, "id_str") + 1));
            own.addProperty("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()));
            own.addProperty("full_text", "RT @" + tweet.getAsJsonObject("user").get("screen_name").getAsString() + ": " + tweet.get("full_text").getAsString());
            own.add("user", user);
            own.add("retweeted_status", tweet);
            statuses.add(own);
            return own;
        }
        return null;
    }

    /** A status of the timeline, or the original of a retweet in it. */
    private static JsonObject find(JsonArray statuses, String id) {
        for (JsonElement e : statuses) {
            JsonObject status = e.getAsJsonObject();
            if (status.get("id_str").getAsString().equals(id)) {
                return status;
            }
            if (status.has("retweeted_status") && status.getAsJsonObject("retweeted_status").get("id_str").getAsString().equals(id)) {
                return status.getAsJsonObject("retweeted_status");
            }
        }
        return null;
    }
}
