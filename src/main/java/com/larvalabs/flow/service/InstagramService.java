/*
 * Fetches one page of the user's Instagram feed with the stored access token and turns each post
 * into a photo Item, which FlowService.addOrUpdateItem stores and counts. Every request goes
 * through send, which logs the method, URL and response code. Liking posts to the media's likes
 * endpoint and unliking deletes there, both addressed by the item's source id. Captions get the
 * base class's short links plus linked @usernames.
 */
package com.larvalabs.flow.service;

import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;

import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.Constants;
import com.larvalabs.flow.R;
import com.larvalabs.flow.instagram.InstagramUtils;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.theme.ThemeUtils;
import com.larvalabs.flow.util.LinkUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Verb;

/**
 * Reads the user's Instagram feed (API v1, access token from InstagramUtils) into photo Items;
 * videos keep their mp4 for the detail view. Likes go back to Instagram.
 */
public class InstagramService extends FlowService {

    private static final String API_BASE_URL = "https://api.instagram.com/v1";

    private static final String FEED_URL = API_BASE_URL + "/users/self/feed";

    /**
     * Sent as the count parameter. Only one feed request is made per update, with no paging, so an
     * update reads at most one page of this size.
     */
    private static final int FEED_COUNT = 33;

    @Override
    public void loadItemsFromService(Context context) {
        String accessToken = InstagramUtils.getAccessToken(context);
        if (accessToken == null) {
            log("Instagram not connected, aborting feed update.");
            return;
        }
        // Every Instagram post is a photo.
        if (!new AppSettings(context).isPostTypeEnabled(getType(), ThemeUtils.PostType.PHOTO)) {
            log("Photo type not enabled, nothing to load.");
            return;
        }

        // Any exception from the request or the JSON parsing lands in the catch below and ends the
        // update; items stored before it stay stored.
        try {
            OAuthRequest request = new OAuthRequest(Verb.GET, Constants.url(FEED_URL));
            request.addQuerystringParameter("access_token", accessToken);
            request.addQuerystringParameter("count", String.valueOf(FEED_COUNT));
            Response response = send(request);
            if (!response.isSuccessful()) {
                warn("Feed request failed: " + response.getCode());
                return;
            }

            JSONArray posts = new JSONObject(response.getBody()).getJSONArray("data");
            for (int i = 0; i < posts.length(); i++) {
                // Cancellation is checked before each post, so a cancel keeps the posts already
                // stored and skips the rest.
                if (isCancelled()) {
                    log("Instagram update cancelled.");
                    break;
                }
                // A post missing a required field makes createItem throw, which skips that post
                // and all after it.
                addOrUpdateItem(createItem(posts.getJSONObject(i)));
            }
        } catch (Exception e) {
            error("Error loading Instagram feed.", e);
        }
    }

    /**
     * Builds an Item from one feed post. id, user, images.standard_resolution, link,
     * profile_picture and created_time are required and throw JSONException when missing; caption,
     * videos and likes are optional.
     */
    private Item createItem(JSONObject post) throws JSONException {
        String id = post.getString("id");
        JSONObject user = post.getJSONObject("user");
        String username = user.getString("username");
        String fullName = user.optString("full_name", "");
        JSONObject caption = post.optJSONObject("caption");
        JSONObject image = post.getJSONObject("images").getJSONObject("standard_resolution");
        // created_time is in seconds and Date wants milliseconds, e.g. 1400000000 becomes
        // 1400000000000.
        Date created = new Date(post.getLong("created_time") * 1000);

        // The author shown is the full name, or the username when full_name is missing or empty;
        // the caption text is null for a post without a caption object.
        Item item = new Item(getType(), id, ThemeUtils.PostType.PHOTO, post.getString("link"), "instagram://media?id=" + id,
                image.getString("url"), fullName.isEmpty() ? username : fullName, user.getString("profile_picture"),
                caption != null ? caption.getString("text") : null, created);
        item.setAuthorUsername(username);
        item.setImageWidth(image.getInt("width"));
        item.setImageHeight(image.getInt("height"));
        JSONObject videos = post.optJSONObject("videos");
        // A video post keeps its image as thumbnail and adds the mp4 URL; a videos object without
        // standard_resolution adds none.
        if (videos != null && videos.optJSONObject("standard_resolution") != null) {
            item.setVideoUrl(videos.getJSONObject("standard_resolution").getString("url"));
        }
        JSONObject likes = post.optJSONObject("likes");
        if (likes != null) {
            item.setLikeCount(likes.optInt("count", 0));
        }
        item.setUserLiked(post.optBoolean("user_has_liked", false));
        return item;
    }

    @Override
    public boolean isSupportsLiking() {
        return true;
    }

    @Override
    public boolean likeOnService(Context context, Item item) {
        String accessToken = InstagramUtils.getAccessToken(context);
        if (accessToken == null) {
            return false;
        }
        // Liking sends a POST to the media's likes endpoint with the token in the form body.
        OAuthRequest request = new OAuthRequest(Verb.POST, Constants.url(getLikesUrl(item)));
        request.addBodyParameter("access_token", accessToken);
        return send(request).isSuccessful();
    }

    @Override
    public boolean unlikeOnService(Context context, Item item) {
        String accessToken = InstagramUtils.getAccessToken(context);
        if (accessToken == null) {
            return false;
        }
        // Unliking sends DELETE to the same endpoint, with the token as a query parameter instead
        // of in the body.
        OAuthRequest request = new OAuthRequest(Verb.DELETE, Constants.url(getLikesUrl(item)));
        request.addQuerystringParameter("access_token", accessToken);
        return send(request).isSuccessful();
    }

    private String getLikesUrl(Item item) {
        return API_BASE_URL + "/media/" + item.getOriginalSourceId() + "/likes";
    }

    private Response send(OAuthRequest request) {
        Response response = request.send();
        // The URL is logged without its query, which holds the token.
        log(request.getVerb() + " " + request.getUrl() + ": " + response.getCode());
        return response;
    }

    @Override
    public Spanned processContentForDetailView(String content) {
        // Captions mention people as @username.
        return LinkUtils.linkifyTwitterStyleUsernames(super.processContentForDetailView(content), this);
    }

    @Override
    public int getLoginWelcomeStringResource() {
        return R.string.welcome_instagram;
    }

    @Override
    public int getLoginButtonImageResource() {
        return R.drawable.social_instagram_32;
    }

    @Override
    public int getServiceMainColor() {
        return Color.parseColor("#3f729b");
    }

    @Override
    public boolean supportsUserLinks() {
        return true;
    }

    @Override
    public UserProfileLinks getLinkToUserProfile(String username) {
        // The app deep link makes hasAppSpecificUrl true, with the profile web page as fallback.
        return new UserProfileLinks("instagram://user?username=" + username, "https://instagram.com/" + username);
    }
}
