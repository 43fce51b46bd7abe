package com.larvalabs.flow.service;

import android.content.Context;
import android.graphics.Color;
import android.util.Base64;

import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.Constants;
import com.larvalabs.flow.DataService;
import com.larvalabs.flow.R;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.theme.ThemeUtils;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Verb;

/**
 * Reads the chosen listing (hot, new, top, controversial) of the user's Reddit front page through
 * the OAuth2 API into Items. A like is an upvote; unliking removes the vote.
 */
public class RedditService extends FlowService {

    public static final String CLIENT_ID = "YOUR_REDDIT_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_REDDIT_CLIENT_SECRET";

    /**
     * Registered redirect of the app. The login WebView stops here and reads the code from it.
     */
    public static final String REDIRECT_URI = "http://localhost/oauth/reddit";

    public static final String AUTHORIZE_URL = "https://www.reddit.com/api/v1/authorize.compact";
    private static final String ACCESS_TOKEN_URL = "https://www.reddit.com/api/v1/access_token";
    private static final String API_BASE_URL = "https://oauth.reddit.com";
    private static final String VOTE_URL = API_BASE_URL + "/api/vote";

    /**
     * Reddit asks every client for its own user agent.
     */
    private static final String USER_AGENT = "android:com.larvalabs.flow:beta21";

    private static final int LISTING_LIMIT = 50;

    /**
     * Service extra: System.currentTimeMillis() after which the access token has expired.
     */
    private static final String KEY_TOKEN_EXPIRES_AT = "tokenExpiresAt";

    @Override
    public void loadItemsFromService(Context context) {
        AppSettings settings = new AppSettings(context);
        String accessToken = getFreshAccessToken(settings);
        if (accessToken == null) {
            log("No usable token for service " + getType() + ", aborting feed update.");
            return;
        }

        try {
            OAuthRequest request = new OAuthRequest(Verb.GET, Constants.url(API_BASE_URL + "/" + settings.getRedditListing()));
            request.addQuerystringParameter("limit", String.valueOf(LISTING_LIMIT));
            request.addQuerystringParameter("raw_json", "1");
            Response response = send(accessToken, request);
            if (!response.isSuccessful()) {
                warn("Listing request failed: " + response.getCode());
                return;
            }

            JSONArray children = new JSONObject(response.getBody()).getJSONObject("data").getJSONArray("children");
            for (int i = 0; i < children.length(); i++) {
                if (isCancelled()) {
                    log("Reddit update cancelled.");
                    break;
                }
                Item item = createItem(settings, children.getJSONObject(i).getJSONObject("data"));
                if (item != null) {
                    addOrUpdateItem(item);
                }
            }
        } catch (Exception e) {
            error("Error loading Reddit listing.", e);
        }
    }

    /**
     * Image links become photos; self posts and other links become text with the title first.
     *
     * @return the item, or null when its type is disabled.
     */
    private Item createItem(AppSettings settings, JSONObject post) throws JSONException {
        // The fullname, e.g. "t3_abc12", is what the vote call takes.
        String name = post.getString("name");
        String title = post.getString("title");
        String url = getString(post, "url");
        String postUrl = "https://www.reddit.com" + post.getString("permalink");
        String author = post.getString("author");
        Date created = new Date((long) (post.getDouble("created_utc") * 1000));

        Item item;
        if ("image".equals(getString(post, "post_hint")) && url != null) {
            if (!settings.isPostTypeEnabled(getType(), ThemeUtils.PostType.PHOTO)) {
                return null;
            }
            item = new Item(getType(), name, ThemeUtils.PostType.PHOTO, postUrl, url, author, null, title, created);
            JSONObject preview = post.optJSONObject("preview");
            JSONArray images = preview != null ? preview.optJSONArray("images") : null;
            if (images != null && images.length() > 0) {
                JSONObject source = images.getJSONObject(0).getJSONObject("source");
                item.setImageWidth(source.getInt("width"));
                item.setImageHeight(source.getInt("height"));
            }
        } else {
            if (!settings.isPostTypeEnabled(getType(), ThemeUtils.PostType.TEXT)) {
                return null;
            }
            String content = title;
            String selftext = getString(post, "selftext");
            if (post.optBoolean("is_self", false)) {
                if (selftext != null && !selftext.isEmpty()) {
                    content += "\n\n" + selftext;
                }
            } else if (url != null) {
                content += " " + url;
            }
            item = new Item(getType(), name, ThemeUtils.PostType.TEXT, postUrl, null, author, null, content, created);
        }
        item.setTitle(title);
        // likes is true for an upvote, false for a downvote and null without a vote.
        item.setUserLiked(post.optBoolean("likes", false));
        item.setLikeCount(post.optInt("score", 0));
        return item;
    }

    @Override
    public boolean isSupportsLiking() {
        return true;
    }

    @Override
    public boolean likeOnService(Context context, Item item) {
        return vote(context, item, "1");
    }

    @Override
    public boolean unlikeOnService(Context context, Item item) {
        return vote(context, item, "0");
    }

    private boolean vote(Context context, Item item, String direction) {
        String accessToken = getFreshAccessToken(new AppSettings(context));
        if (accessToken == null) {
            return false;
        }
        OAuthRequest request = new OAuthRequest(Verb.POST, Constants.url(VOTE_URL));
        request.addBodyParameter("id", item.getOriginalSourceId());
        request.addBodyParameter("dir", direction);
        return send(accessToken, request).isSuccessful();
    }

    @Override
    public int getLoginWelcomeStringResource() {
        return R.string.welcome_reddit;
    }

    @Override
    public int getLoginButtonImageResource() {
        return R.drawable.social_reddit_32;
    }

    @Override
    public int getServiceMainColor() {
        return Color.parseColor("#ff4500");
    }

    /**
     * Access tokens last an hour; an expired one is renewed with the refresh token first.
     *
     * @return the access token, or null when there is none or renewing it failed.
     */
    private String getFreshAccessToken(AppSettings settings) {
        String accessToken = settings.getServiceToken(getType());
        if (accessToken == null) {
            return null;
        }
        String expiresAt = settings.getServiceExtra(getType(), KEY_TOKEN_EXPIRES_AT);
        if (expiresAt != null && System.currentTimeMillis() < Long.parseLong(expiresAt)) {
            return accessToken;
        }
        String refreshToken = settings.getRefreshToken(getType());
        if (refreshToken == null) {
            return null;
        }
        try {
            JSONObject tokens = requestTokens("grant_type", "refresh_token", "refresh_token", refreshToken);
            storeTokens(settings, tokens);
            log("Got new access token.");
            return settings.getServiceToken(getType());
        } catch (Exception e) {
            error("Refresh of reddit access token failed.", e);
            return null;
        }
    }

    /**
     * Posts to the token endpoint with the app's client credentials, e.g. ("grant_type",
     * "authorization_code", "code", code, "redirect_uri", uri). Blocks.
     *
     * @return the JSON answer: access_token, expires_in (seconds) and, for a code, refresh_token.
     */
    public static JSONObject requestTokens(String... bodyParams) throws IOException, JSONException {
        OAuthRequest request = new OAuthRequest(Verb.POST, Constants.url(ACCESS_TOKEN_URL));
        request.addHeader("User-Agent", USER_AGENT);
        request.addHeader("Authorization", "Basic " + Base64.encodeToString((CLIENT_ID + ":" + CLIENT_SECRET).getBytes("UTF-8"), Base64.NO_WRAP));
        for (int i = 0; i + 1 < bodyParams.length; i += 2) {
            request.addBodyParameter(bodyParams[i], bodyParams[i + 1]);
        }
        Response response = request.send();
        JSONObject tokens = new JSONObject(response.getBody());
        if (!response.isSuccessful() || !tokens.has("access_token")) {
            throw new IOException("Token request failed: " + response.getCode() + " " + tokens.optString("error"));
        }
        return tokens;
    }

    /**
     * Stores the tokens of a requestTokens answer. A refresh answer has no refresh token, so the
     * stored one is kept. The access token goes last, since storing it announces the connection.
     */
    public static void storeTokens(AppSettings settings, JSONObject tokens) throws JSONException {
        DataService.DataType type = DataService.DataType.REDDIT;
        if (tokens.has("refresh_token")) {
            settings.setRefreshToken(type, tokens.getString("refresh_token"));
        }
        // A minute early, so a token never runs out during an update.
        long expiresAt = System.currentTimeMillis() + (tokens.optLong("expires_in", 3600) - 60) * 1000;
        settings.putServiceExtra(type, KEY_TOKEN_EXPIRES_AT, String.valueOf(expiresAt));
        settings.setServiceToken(type, tokens.getString("access_token"));
    }

    private Response send(String accessToken, OAuthRequest request) {
        request.addHeader("Authorization", "bearer " + accessToken);
        request.addHeader("User-Agent", USER_AGENT);
        Response response = request.send();
        log(request.getVerb() + " " + request.getUrl() + ": " + response.getCode());
        return response;
    }

    /**
     * The string value, or null when the key is missing or JSON null.
     */
    private static String getString(JSONObject object, String name) {
        return object.isNull(name) ? null : object.optString(name, null);
    }
}
