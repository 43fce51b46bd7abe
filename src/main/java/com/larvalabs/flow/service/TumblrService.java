/*
 * Reads one page of the user's Tumblr dashboard, signing each request with OAuth 1.0a from the
 * stored token and secret, and turns photo, video, text, quote, link and answer posts into Items.
 * Each item's source id joins the post id and its reblog key with a colon, which getPostId and
 * getReblogKey split apart again for like, unlike and reblog. Reblogging caches the user's primary
 * blog name and stores the new post's id as a service extra keyed by the original post id;
 * createItem reads that extra to mark posts reblogged and the undo reads it to delete the reblog.
 */
package com.larvalabs.flow.service;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;

import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.Constants;
import com.larvalabs.flow.DataService;
import com.larvalabs.flow.OAuth1LoginActivity;
import com.larvalabs.flow.R;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.theme.ThemeUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.api.TumblrApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * Reads the user's Tumblr dashboard (API v2, OAuth 1.0a) into Items. Likes and reblogs go back to
 * Tumblr; undoing a reblog deletes the post the reblog created.
 */
public class TumblrService extends FlowService {

    /**
     * Passed to createOAuthService, whose service send uses to sign every API request.
     */
    public static final String CONSUMER_KEY = "YOUR_TUMBLR_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_TUMBLR_CONSUMER_SECRET";

    private static final String API_BASE_URL = "https://api.tumblr.com/v2";

    private static final String DASHBOARD_URL = API_BASE_URL + "/user/dashboard";
    private static final String USER_INFO_URL = API_BASE_URL + "/user/info";
    private static final String LIKE_URL = API_BASE_URL + "/user/like";
    private static final String UNLIKE_URL = API_BASE_URL + "/user/unlike";

    /**
     * Sent as the dashboard limit; an update makes a single request with no paging.
     */
    private static final int DASHBOARD_LIMIT = 20;

    /**
     * Extra caching the primary blog name once getPrimaryBlogName has fetched it; nothing in this
     * class clears it.
     */
    private static final String KEY_BLOG_NAME = "blogName";
    /**
     * Extra holding the id of the post a reblog created, followed by the reblogged post's id.
     */
    private static final String KEY_REBLOG_PREFIX = "reblog_";

    /**
     * Separates the post id from its reblog key in the item's source id; like, unlike and reblog
     * need both.
     */
    private static final String REBLOG_KEY_SEPARATOR = ":";

    @Override
    public void loadItemsFromService(Context context) {
        AppSettings settings = new AppSettings(context);
        Token accessToken = getAccessToken(settings);
        if (accessToken == null) {
            log("No token for service " + getType() + ", aborting feed update.");
            return;
        }

        // Any exception from the request or parsing ends the update in the catch below; items
        // stored before it stay.
        try {
            OAuthRequest request = new OAuthRequest(Verb.GET, Constants.url(DASHBOARD_URL));
            request.addQuerystringParameter("limit", String.valueOf(DASHBOARD_LIMIT));
            Response response = send(accessToken, request);
            if (!response.isSuccessful()) {
                warn("Dashboard request failed: " + response.getCode());
                return;
            }

            JSONArray posts = new JSONObject(response.getBody()).getJSONObject("response").getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++) {
                // Checked before each post, so cancelling keeps the items already stored.
                if (isCancelled()) {
                    log("Tumblr update cancelled.");
                    break;
                }
                // createItem returns null for skipped or disabled types, which are passed over
                // without counting as handled.
                Item item = createItem(settings, posts.getJSONObject(i));
                if (item != null) {
                    addOrUpdateItem(item);
                }
            }
        } catch (Exception e) {
            error("Error loading Tumblr dashboard.", e);
        }
    }

    /**
     * @return the item for the post, or null for post types that are not shown or are disabled.
     */
    private Item createItem(AppSettings settings, JSONObject post) throws JSONException {
        // Prefers id_string and falls back to id, which getString returns as text.
        String id = post.has("id_string") ? post.getString("id_string") : post.getString("id");
        String blogName = post.getString("blog_name");
        String type = post.getString("type");
        String postUrl = post.getString("post_url");
        String openInAppUrl = "tumblr://x-callback-url/blog?blogName=" + blogName + "&postID=" + id;
        String avatarUrl = Constants.url(API_BASE_URL + "/blog/" + blogName + ".tumblr.com/avatar/128");
        Date created = new Date(post.getLong("timestamp") * 1000);
        // e.g. post 123 with reblog key abc gives 123:abc. The split happens at the first colon,
        // so a colon inside the key stays in the key.
        String sourceId = id + REBLOG_KEY_SEPARATOR + post.getString("reblog_key");

        Item item;
        // Videos become photo items as well, so both depend on the PHOTO setting, checked before
        // anything is parsed.
        if (type.equals("photo") || type.equals("video")) {
            if (!settings.isPostTypeEnabled(getType(), ThemeUtils.PostType.PHOTO)) {
                return null;
            }
            String imageUrl;
            int width, height;
            String videoUrl = null;
            if (type.equals("photo")) {
                // Only the first photo of a photoset is used.
                JSONObject photo = chooseImageSize(post.getJSONArray("photos").getJSONObject(0));
                imageUrl = photo.getString("url");
                width = photo.getInt("width");
                height = photo.getInt("height");
            } else {
                // Only videos hosted by Tumblr come with a file the detail view can play.
                videoUrl = getString(post, "video_url");
                imageUrl = getString(post, "thumbnail_url");
                // Both the file and a thumbnail are needed, the thumbnail being the image shown.
                if (videoUrl == null || imageUrl == null) {
                    log("Skipping video post " + id + " without a Tumblr video file.");
                    return null;
                }
                // -1 is stored when the post gives no thumbnail size.
                width = post.optInt("thumbnail_width", -1);
                height = post.optInt("thumbnail_height", -1);
            }
            item = new Item(getType(), sourceId, ThemeUtils.PostType.PHOTO, postUrl, openInAppUrl, imageUrl, blogName, avatarUrl, getString(post, "caption"), created);
            item.setImageWidth(width);
            item.setImageHeight(height);
            item.setVideoUrl(videoUrl);
        } else {
            String content;
            if (type.equals("text")) {
                // e.g. title Hi and body <p>x</p> give <b>Hi</b> <br/><p>x</p>; without a title
                // only the body remains.
                content = join(bold(getString(post, "title")), getString(post, "body"));
            } else if (type.equals("quote")) {
                content = join(getString(post, "text"), getString(post, "source"));
            } else if (type.equals("link")) {
                // Title, URL and description in that order, each skipped when missing; e.g. title
                // T and URL u without description give <b>T</b> <br/>u.
                content = join(join(bold(getString(post, "title")), getString(post, "url")), getString(post, "description"));
            } else if (type.equals("answer")) {
                content = join(getString(post, "question"), getString(post, "answer"));
            } else {
                // Any other type is dropped before the TEXT setting is read.
                log("Skipping post " + id + " of type " + type);
                return null;
            }
            // Unlike the photo branch, the setting is checked only after the content is built.
            if (!settings.isPostTypeEnabled(getType(), ThemeUtils.PostType.TEXT)) {
                return null;
            }
            item = new Item(getType(), sourceId, ThemeUtils.PostType.TEXT, postUrl, openInAppUrl, null, blogName, avatarUrl, content, created);
            if (type.equals("text")) {
                // The card shows a text post's title apart from its body, as Reddit's text cards do.
                item.setTitle(getString(post, "title"));
            }
        }
        item.setUserLiked(post.optBoolean("liked", false));
        // The post's note count is stored as the like count.
        item.setLikeCount(post.optInt("note_count", 0));
        // Marked as reblogged only for posts whose reblog id doSecondaryActionOnService stored and
        // the undo has not yet cleared.
        item.setUserOptionalActionPerformed(settings.getServiceExtra(getType(), KEY_REBLOG_PREFIX + id) != null);
        return item;
    }

    /**
     * The original size, except for GIFs wider than TUMBLR_MAX_GIF_WIDTH: those use the widest
     * alternative size within that width.
     */
    private JSONObject chooseImageSize(JSONObject photo) throws JSONException {
        // GIFs at or under the width limit and all other images keep the original size.
        JSONObject original = photo.getJSONObject("original_size");
        if (!Item.isGif(original.getString("url")) || original.getInt("width") <= FeedlyService.TUMBLR_MAX_GIF_WIDTH) {
            return original;
        }
        // e.g. alternative widths 500, 400 and 250 with a limit between 400 and 500 pick 400; of
        // equal widths the first wins.
        JSONObject best = null;
        JSONArray altSizes = photo.optJSONArray("alt_sizes");
        if (altSizes != null) {
            for (int i = 0; i < altSizes.length(); i++) {
                JSONObject size = altSizes.getJSONObject(i);
                int width = size.getInt("width");
                if (width <= FeedlyService.TUMBLR_MAX_GIF_WIDTH && (best == null || width > best.getInt("width"))) {
                    best = size;
                }
            }
        }
        // When no alternative fits, or there are none, the oversized original is returned.
        return best != null ? best : original;
    }

    @Override
    public boolean isSupportsLiking() {
        return true;
    }

    @Override
    public boolean likeOnService(Context context, Item item) {
        return postWithIdAndReblogKey(context, LIKE_URL, item);
    }

    @Override
    public boolean unlikeOnService(Context context, Item item) {
        return postWithIdAndReblogKey(context, UNLIKE_URL, item);
    }

    /**
     * Like and unlike differ only in URL; both send the post id and reblog key split from the
     * source id.
     */
    private boolean postWithIdAndReblogKey(Context context, String url, Item item) {
        Token accessToken = getAccessToken(new AppSettings(context));
        if (accessToken == null) {
            return false;
        }
        OAuthRequest request = new OAuthRequest(Verb.POST, Constants.url(url));
        request.addBodyParameter("id", getPostId(item));
        request.addBodyParameter("reblog_key", getReblogKey(item));
        return send(accessToken, request).isSuccessful();
    }

    @Override
    public boolean isSupportsSecondaryAction() {
        return true;
    }

    /**
     * Reblogs the post to the user's primary blog and remembers the new post's id for undo.
     */
    @Override
    public boolean doSecondaryActionOnService(Context context, Item item) {
        AppSettings settings = new AppSettings(context);
        Token accessToken = getAccessToken(settings);
        // May make a user-info request when the blog name is not cached; without a token it
        // returns the cached name, or null.
        String blogName = getPrimaryBlogName(settings, accessToken);
        if (accessToken == null || blogName == null) {
            return false;
        }
        // The reblog is posted to the primary blog's post/reblog endpoint with the original's id
        // and reblog key.
        OAuthRequest request = new OAuthRequest(Verb.POST, Constants.url(API_BASE_URL + "/blog/" + blogName + ".tumblr.com/post/reblog"));
        request.addBodyParameter("id", getPostId(item));
        request.addBodyParameter("reblog_key", getReblogKey(item));
        Response response = send(accessToken, request);
        if (!response.isSuccessful()) {
            return false;
        }
        try {
            String newPostId = new JSONObject(response.getBody()).getJSONObject("response").getString("id");
            // Stored under reblog_ plus the original post id, the key createItem and the undo both
            // read.
            settings.putServiceExtra(getType(), KEY_REBLOG_PREFIX + getPostId(item), newPostId);
        } catch (JSONException e) {
            // The reblog still counts as done, but with no stored id the undo finds nothing and
            // returns false.
            error("Reblog done, but its id is unreadable; it can't be undone.", e);
        }
        return true;
    }

    /**
     * Deletes the post that the earlier reblog created. Without its id there is nothing to undo.
     */
    @Override
    public boolean undoSecondaryActionOnService(Context context, Item item) {
        AppSettings settings = new AppSettings(context);
        Token accessToken = getAccessToken(settings);
        String reblogId = settings.getServiceExtra(getType(), KEY_REBLOG_PREFIX + getPostId(item));
        String blogName = getPrimaryBlogName(settings, accessToken);
        // Any of the three missing ends here with a warning and false.
        if (accessToken == null || reblogId == null || blogName == null) {
            warn("No reblog known for " + item.getOriginalSourceId());
            return false;
        }
        OAuthRequest request = new OAuthRequest(Verb.POST, Constants.url(API_BASE_URL + "/blog/" + blogName + ".tumblr.com/post/delete"));
        request.addBodyParameter("id", reblogId);
        if (send(accessToken, request).isSuccessful()) {
            // Puts null under the reblog key; createItem marks a post reblogged only when that
            // extra is non-null.
            settings.putServiceExtra(getType(), KEY_REBLOG_PREFIX + getPostId(item), null);
            return true;
        }
        // A failed delete keeps the stored id, so the undo can be tried again.
        return false;
    }

    /**
     * Name of the user's primary blog, asked from Tumblr once and then kept as a service extra.
     */
    private String getPrimaryBlogName(AppSettings settings, Token accessToken) {
        String blogName = settings.getServiceExtra(getType(), KEY_BLOG_NAME);
        // A cached name is returned without a request; with no cached name and no token the result
        // is null.
        if (blogName != null || accessToken == null) {
            return blogName;
        }
        Response response = send(accessToken, new OAuthRequest(Verb.GET, Constants.url(USER_INFO_URL)));
        if (!response.isSuccessful()) {
            return null;
        }
        try {
            JSONObject user = new JSONObject(response.getBody()).getJSONObject("response").getJSONObject("user");
            // The account's name is the fallback when no blog in the list is flagged primary or
            // the list is absent.
            blogName = user.getString("name");
            JSONArray blogs = user.optJSONArray("blogs");
            if (blogs != null) {
                for (int i = 0; i < blogs.length(); i++) {
                    if (blogs.getJSONObject(i).optBoolean("primary", false)) {
                        blogName = blogs.getJSONObject(i).getString("name");
                        break;
                    }
                }
            }
            // Cached only after a readable answer; a failed request or bad JSON returns null, and
            // the next call asks again.
            settings.putServiceExtra(getType(), KEY_BLOG_NAME, blogName);
            return blogName;
        } catch (JSONException e) {
            error("Unreadable Tumblr user info.", e);
            return null;
        }
    }

    /**
     * Renders the HTML, so the <b> and <br/> added by bold and join show as bold text and line
     * breaks.
     */
    @Override
    public Spanned processContentForDetailView(String content) {
        // Captions and bodies are HTML.
        return Html.fromHtml(content == null ? "" : content);
    }

    @Override
    public int getLoginWelcomeStringResource() {
        return R.string.welcome_tumblr;
    }

    @Override
    public int getLoginButtonImageResource() {
        return R.drawable.social_tumblr_32;
    }

    @Override
    public int getServiceMainColor() {
        return Color.parseColor("#35465c");
    }

    @Override
    public boolean supportsUserLinks() {
        return true;
    }

    @Override
    public UserProfileLinks getLinkToUserProfile(String username) {
        return new UserProfileLinks("tumblr://x-callback-url/blog?blogName=" + username, "https://" + username + ".tumblr.com");
    }

    public static OAuthService createOAuthService(String callbackUrl) {
        return OAuth1LoginActivity.createOAuthService(new TumblrApi(), CONSUMER_KEY, CONSUMER_SECRET, callbackUrl);
    }

    /**
     * Returns null when no token is stored; otherwise pairs it with the stored secret.
     */
    private Token getAccessToken(AppSettings settings) {
        String token = settings.getServiceToken(getType());
        if (token == null) {
            return null;
        }
        return new Token(token, settings.getServiceSecret(getType()));
    }

    private Response send(Token accessToken, OAuthRequest request) {
        // A new OAuthService is built for each request and signs it with the consumer credentials
        // and the user's token.
        createOAuthService(null).signRequest(accessToken, request);
        Response response = request.send();
        log(request.getVerb() + " " + request.getUrl() + ": " + response.getCode());
        return response;
    }

    private static String getPostId(Item item) {
        String id = item.getOriginalSourceId();
        // The text before the first colon. An id without a colon makes indexOf return -1 and
        // substring throw.
        return id.substring(0, id.indexOf(REBLOG_KEY_SEPARATOR));
    }

    private static String getReblogKey(Item item) {
        String id = item.getOriginalSourceId();
        // The text after the first colon; with no colon indexOf + 1 is 0 and the whole id comes
        // back.
        return id.substring(id.indexOf(REBLOG_KEY_SEPARATOR) + 1);
    }

    /**
     * The string value, or null when the key is missing or JSON null.
     */
    private static String getString(JSONObject object, String name) {
        // isNull is true for a missing key as well as for JSON null, so both give null instead of
        // the text null.
        return object.isNull(name) ? null : object.optString(name, null);
    }

    /**
     * Returns null for a missing or empty text so join drops it instead of adding empty tags.
     */
    private static String bold(String text) {
        return text == null || text.isEmpty() ? null : "<b>" + text + "</b>";
    }

    /**
     * Joins two HTML parts with a line break, skipping missing ones; never null. The space keeps
     * the parts apart on the card, whose text drops the tags.
     */
    private static String join(String first, String second) {
        // e.g. join(null, null) gives the empty string and join("a", "") gives a.
        if (first == null || first.isEmpty()) {
            return second == null ? "" : second;
        }
        if (second == null || second.isEmpty()) {
            return first;
        }
        return first + " <br/>" + second;
    }
}
