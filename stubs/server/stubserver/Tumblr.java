/*
 * Replacement server, Tumblr part: the API v2 calls TumblrService makes (dashboard, user info,
 * like / unlike, reblog to the user's blog and delete of that reblog, blog avatars) on the posts of
 * data/tumblr.json. Likes change the posts; reblogs are kept as posts of the user's blog.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves Tumblr's dashboard, user, like, reblog, delete and avatar calls on the posts held in
 * memory.
 */
class Tumblr {

    private static final Pattern BLOG = Pattern.compile("/v2/blog/([^/.]+)\\.tumblr\\.com/(avatar/\\d+|post/reblog|post/delete)");

    static Object handle(ReplacementServer server, JsonObject data, HttpExchange ex, String path, Map<String, String> q) throws Exception {
        JsonObject user = data.getAsJsonObject("user");
        JsonArray posts = data.getAsJsonArray("posts");
        Matcher blog = BLOG.matcher(path);
        if (blog.matches() && blog.group(2).startsWith("avatar/")) {
            // no sign-in needed; the avatar image is where the blog's avatar points
            JsonObject avatars = data.getAsJsonObject("avatars");
            // The size in the path is ignored, so every size leads to the same image, while Tumblr
            // serves the avatar at the size asked for.
            return avatars.has(blog.group(1)) ? new ReplacementServer.Redirect(avatars.get(blog.group(1)).getAsString()) : 404;
        }
        if (!server.auth.authorized(ex, q)) {
            return 401;
        }
        if (path.equals("/v2/user/dashboard")) {
            JsonObject response = new JsonObject();
            // Only limit is read, with no cap; Tumblr's dashboard takes at most 20 and also
            // honours offset and since_id.
            response.add("posts", Json.newestFirst(posts, "timestamp", q.get("limit"), 20));
            return answer(200, response);
        } else if (path.equals("/v2/user/info")) {
            JsonObject response = new JsonObject();
            response.add("user", user);
            return answer(200, response);
        } else if (path.equals("/v2/user/like") || path.equals("/v2/user/unlike")) {
            boolean like = path.endsWith("/like");
            JsonObject post = find(posts, q.get("id"), q.get("reblog_key"));
            if (post == null) {
                return 404;
            }
            if (post.get("liked").getAsBoolean() != like) {
                post.addProperty("liked", like);
                Json.add(post, "note_count", like ? 1 : -1);
                Json.add(user, "likes", like ? 1 : -1);
            }
            return answer(200, new JsonArray());
        } else if (blog.matches()) {
            if (Json.find(user.getAsJsonArray("blogs"), "name", blog.group(1)) == null) {
                return 403;
            }
            JsonArray reblogs = data.getAsJsonArray("reblogs");
            JsonObject response = new JsonObject();
            if (blog.group(2).equals("post/reblog")) {
                JsonObject original = find(posts, q.get("id"), q.get("reblog_key"));
                if (original == null) {
                    return 404;
                }
                JsonObject reblog = new JsonObject();
                reblog.addProperty("id", Math.max(Json.max(posts, "id"), Json.max(reblogs, "id")) + 1);
                reblog.addProperty("blog_name", blog.group(1));
                reblog.addProperty("reblogged_from_id", original.get("id").getAsLong());
                reblogs.add(reblog);
                Json.add(original, "note_count", 1);
                response.addProperty("id", reblog.get("id").getAsLong());
                return answer(201, response);
            }
            JsonObject reblog = q.get("id") == null ? null : Json.find(reblogs, "id", q.get("id"));
            if (reblog == null || !reblog.get("blog_name").getAsString().equals(blog.group(1))) {
                return 404;
            }
            reblogs.remove(reblog);
            JsonObject original = Json.find(posts, "id", reblog.get("reblogged_from_id").getAsString());
            if (original != null) {
                Json.add(original, "note_count", -1);
            }
            response.addProperty("id", reblog.get("id").getAsLong());
            return answer(200, response);
        }
        return null;
    }

    /** A post with this id, if the reblog key is its own. */
    private static JsonObject find(JsonArray posts, String id, String reblogKey) {
        JsonObject post = id == null ? null : Json.find(posts, "id", id);
        return post != null && post.get("reblog_key").getAsString().equals(reblogKey) ? post : null;
    }

    /** Tumblr's envelope: meta (status, msg) and response. */
    private static JsonObject answer(int status, JsonElement response) {
        JsonObject meta = new JsonObject();
        meta.addProperty("status", status);
        meta.addProperty("msg", status == 201 ? "Created" : "OK");
        JsonObject answer = new JsonObject();
        answer.add("meta", meta);
        answer.add("response", response);
        return answer;
    }
}
