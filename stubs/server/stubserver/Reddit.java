/*
 * Replacement server, Reddit part: the calls RedditService and RedditLoginActivity make (token for a
 * code or a refresh token, the front page listings hot / new / top / controversial, vote) on the
 * posts of data/reddit.json. A post's ups and downs are the other users' votes; the user's vote is
 * its "likes" (true, false or null), which the vote call changes and the score counts.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Serves the Reddit token, vote and listing calls on the posts held in memory.
 */
class Reddit {

    static Object handle(ReplacementServer server, JsonObject data, HttpExchange ex, String path, Map<String, String> q) throws Exception {
        if (path.equals("/api/v1/access_token")) {
            String basic = ex.getRequestHeaders().getFirst("Authorization");
            // Only the form of the Basic header is checked, never the client id or secret in it,
            // whereas Reddit's token endpoint rejects wrong client credentials.
            if (basic == null || !basic.startsWith("Basic ")) {
                return 401;
            }
            Map<String, Object> tokens = server.auth.oauth2Tokens(q.get("grant_type"), q.get("code"), q.get("redirect_uri"), q.get("refresh_token"));
            if (tokens == null) {
                JsonObject error = new JsonObject();
                error.addProperty("error", "invalid_grant");
                return error;
            }
            tokens.put("scope", "identity read vote mysubreddits");
            return tokens;
        }
        if (!server.auth.authorized(ex, q)) {
            return 401;
        }
        JsonArray posts = data.getAsJsonArray("posts");
        if (path.equals("/api/vote")) {
            JsonObject post = q.get("id") == null ? null : Json.find(posts, "name", q.get("id"));
            String dir = q.get("dir");
            if (post == null || !("1".equals(dir) || "0".equals(dir) || "-1".equals(dir))) {
                return 400;
            }
            if (dir.equals("0")) {
                post.add("likes", null);
            } else {
                post.addProperty("likes", dir.equals("1"));
            }
            return new JsonObject();
        }
        final String listing = path.substring(1);
        final long now = System.currentTimeMillis() / 1000;
        List<JsonObject> sorted = new ArrayList<JsonObject>();
        for (JsonElement e : posts) {
            JsonObject post = e.getAsJsonObject();
            post.addProperty("score", score(post));
            sorted.add(post);
        }
        Collections.sort(sorted, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(rank(listing, b, now), rank(listing, a, now));
            }
        });
        JsonArray children = new JsonArray();
        // There is no upper bound on limit, and after and before are always null, so there is no
        // paging; Reddit caps a listing at 100 items and returns an after cursor when more remain.
        for (JsonElement post : Json.first(sorted, q.get("limit") == null ? 25 : Integer.parseInt(q.get("limit")))) {
            JsonObject child = new JsonObject();
            child.addProperty("kind", "t3");
            child.add("data", post);
            children.add(child);
        }
        JsonObject listingData = new JsonObject();
        listingData.add("children", children);
        listingData.add("after", null);
        listingData.add("before", null);
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "Listing");
        answer.add("data", listingData);
        return answer;
    }

    private static int ups(JsonObject post) {
        return post.get("ups").getAsInt() + (isVote(post, true) ? 1 : 0);
    }

    private static int downs(JsonObject post) {
        return post.get("downs").getAsInt() + (isVote(post, false) ? 1 : 0);
    }

    private static boolean isVote(JsonObject post, boolean up) {
        return post.has("likes") && !post.get("likes").isJsonNull() && post.get("likes").getAsBoolean() == up;
    }

    private static int score(JsonObject post) {
        return ups(post) - downs(post);
    }

    /** Larger ranks first: new by age, top by score, hot by score and age, controversial by votes and balance. */
    private static double rank(String listing, JsonObject post, long now) {
        double created = post.get("created_utc").getAsDouble();
        int score = score(post);
        if (listing.equals("new")) {
            return created;
        } else if (listing.equals("top")) {
            return score;
        } else if (listing.equals("hot")) {
            return Math.signum(score) * Math.log10(Math.max(Math.abs(score), 1)) + (created - now) / 45000;
        }
        int ups = ups(post);
        int downs = downs(post);
        return ups <= 0 || downs <= 0 ? 0 : Math.pow(ups + downs, Math.min(ups, downs) / (double) Math.max(ups, downs));
    }
}
