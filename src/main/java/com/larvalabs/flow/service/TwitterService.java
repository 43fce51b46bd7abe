/*
 * Turns the signed-in user's home timeline into feed items and sends like and retweet actions
 * back. loadItemsFromService reads the OAuth access token from the default shared preferences,
 * makes a single timeline request and hands each tweet object to createItem, which applies the
 * user's post-type settings and returns an Item or null. Each surviving item goes to
 * addOrUpdateItem. The like, unlike, retweet and unretweet calls all go through postWithId, which
 * reads the token again on each call. Every request is signed and logged in send. The date
 * formatter is an instance field reused by every createItem call.
 */
package com.larvalabs.flow.service;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Spanned;

import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.Constants;
import com.larvalabs.flow.R;
import com.larvalabs.flow.TwitterUtil;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.theme.ThemeUtils;
import com.larvalabs.flow.util.LinkUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;

/**
 * Reads the user's home timeline (REST API 1.1, OAuth 1.0a) into Items. Likes are favorites, the
 * secondary action is a retweet.
 */
public class TwitterService extends FlowService {

    /**
     * Base for every endpoint; the retweet and unretweet URLs are built from it at call time, with
     * the tweet id in the path.
     */
    private static final String API_BASE_URL = "https://api.twitter.com/1.1";

    private static final String HOME_TIMELINE_URL = API_BASE_URL + "/statuses/home_timeline.json";
    private static final String FAVORITE_CREATE_URL = API_BASE_URL + "/favorites/create.json";
    private static final String FAVORITE_DESTROY_URL = API_BASE_URL + "/favorites/destroy.json";

    /**
     * Sent as the count query parameter of the only timeline request; no further pages are
     * requested.
     */
    private static final int TIMELINE_COUNT = 50;

    /**
     * created_at, e.g. "Wed Aug 27 13:08:45 +0000 2008".
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

    @Override
    public void loadItemsFromService(Context context) {
        // A null token means no Twitter account is linked, so the refresh stops before any network
        // work.
        Token accessToken = TwitterUtil.getAccessToken(PreferenceManager.getDefaultSharedPreferences(context));
        if (accessToken == null) {
            log("Twitter not connected, aborting feed update.");
            return;
        }
        // Read once per refresh and passed to every createItem call.
        AppSettings settings = new AppSettings(context);

        try {
            OAuthRequest request = new OAuthRequest(Verb.GET, Constants.url(HOME_TIMELINE_URL));
            request.addQuerystringParameter("count", String.valueOf(TIMELINE_COUNT));
            // Extended mode makes the API return untruncated text in full_text, which createItem
            // prefers over text.
            request.addQuerystringParameter("tweet_mode", "extended");
            Response response = send(accessToken, request);
            // On an HTTP failure only the status code is logged and no items are added.
            if (!response.isSuccessful()) {
                warn("Timeline request failed: " + response.getCode());
                return;
            }

            // The body must be a JSON array; a malformed body throws and ends in the catch below.
            JSONArray tweets = new JSONArray(response.getBody());
            for (int i = 0; i < tweets.length(); i++) {
                // Checked between tweets, so items already added before cancelling stay added.
                if (isCancelled()) {
                    log("Twitter update cancelled.");
                    break;
                }
                Item item = createItem(settings, tweets.getJSONObject(i));
                if (item != null) {
                    addOrUpdateItem(item);
                }
            }
        } catch (Exception e) {
            // Any failure, including one tweet missing a required field, ends the whole loop;
            // items added before it remain.
            error("Error loading Twitter timeline.", e);
        }
    }

    /**
     * @return the item for the tweet, or null when its type is disabled or, for text tweets, when a
     * link is required and missing. A retweet becomes an item of the original tweet.
     */
    private Item createItem(AppSettings settings, JSONObject tweet) throws JSONException {
        boolean repost = false;
        // A retweet is replaced by the tweet it wraps, so id, author, text, date and counts are
        // the original's; only the repost flag records how it arrived.
        if (tweet.optJSONObject("retweeted_status") != null) {
            tweet = tweet.getJSONObject("retweeted_status");
            repost = true;
        }
        String id = tweet.getString("id_str");
        JSONObject user = tweet.getJSONObject("user");
        String screenName = user.getString("screen_name");
        String postUrl = "https://twitter.com/" + screenName + "/status/" + id;
        // Deep link for the Twitter app, stored next to the web link above.
        String openInAppUrl = "twitter://status?status_id=" + id;

        Date created;
        try {
            // Locale.US lets English day and month names such as "Wed Aug" parse whatever the
            // device locale is.
            created = dateFormatter.parse(tweet.getString("created_at"));
        } catch (ParseException e) {
            // An unparseable date falls back to the time of the refresh rather than dropping the
            // tweet.
            created = new Date();
        }

        String text = tweet.has("full_text") ? tweet.getString("full_text") : tweet.getString("text");
        JSONObject entities = tweet.optJSONObject("entities");
        JSONArray urls = entities != null ? entities.optJSONArray("urls") : null;
        JSONArray media = entities != null ? entities.optJSONArray("media") : null;
        // Short t.co links are replaced by their targets, and the link to the attached picture is
        // dropped since the picture is shown.
        if (urls != null) {
            for (int i = 0; i < urls.length(); i++) {
                JSONObject url = urls.getJSONObject(i);
                // A plain string replace, so every occurrence of the short link in the text is
                // swapped for its expanded_url.
                text = text.replace(url.getString("url"), url.getString("expanded_url"));
            }
        }
        if (media != null) {
            for (int i = 0; i < media.length(); i++) {
                text = text.replace(media.getJSONObject(i).getString("url"), "");
            }
        }
        // Unescaping runs after the link replacements, e.g. "&amp;" becomes "&"; trim removes the
        // space left when a dropped media link ended the text.
        text = StringEscapeUtils.unescapeHtml4(text).trim();

        Item item;
        // Only the first media entry decides that this is a photo item and supplies its image.
        JSONObject photo = (media != null && media.length() > 0) ? media.getJSONObject(0) : null;
        if (photo != null) {
            // A disabled photo type drops the tweet outright; it isn't shown as text instead.
            if (!settings.isPostTypeEnabled(getType(), ThemeUtils.PostType.PHOTO)) {
                return null;
            }
            item = new Item(getType(), id, ThemeUtils.PostType.PHOTO, postUrl, openInAppUrl, photo.getString("media_url_https"), user.getString("name"), user.getString("profile_image_url_https"), text, created);
            // Width and height come from the large size; when it is missing they are left unset.
            JSONObject large = photo.optJSONObject("sizes") != null ? photo.getJSONObject("sizes").optJSONObject("large") : null;
            if (large != null) {
                item.setImageWidth(large.getInt("w"));
                item.setImageHeight(large.getInt("h"));
            }
            // Null for a plain photo; set only when the attachment carries video_info.
            item.setVideoUrl(getVideoUrl(tweet));
        } else {
            if (!settings.isPostTypeEnabled(getType(), ThemeUtils.PostType.TEXT)) {
                return null;
            }
            // Only url entities count as links here, and the check is made only for text items.
            if (settings.isLinkRequiredInTextPost(getType()) && (urls == null || urls.length() == 0)) {
                return null;
            }
            item = new Item(getType(), id, ThemeUtils.PostType.TEXT, postUrl, openInAppUrl, null, user.getString("name"), user.getString("profile_image_url_https"), text, created);
        }
        item.setAuthorUsername(screenName);
        item.setRepost(repost);
        // favorited and retweeted are the signed-in user's own flags; missing fields default to
        // false and 0.
        item.setUserLiked(tweet.optBoolean("favorited", false));
        item.setLikeCount(tweet.optInt("favorite_count", 0));
        item.setUserOptionalActionPerformed(tweet.optBoolean("retweeted", false));
        item.setSecondaryActionCount(tweet.optInt("retweet_count", 0));
        return item;
    }

    /**
     * The highest bitrate mp4 of an attached video or animated GIF, else null.
     */
    private String getVideoUrl(JSONObject tweet) throws JSONException {
        JSONObject extendedEntities = tweet.optJSONObject("extended_entities");
        JSONArray media = extendedEntities != null ? extendedEntities.optJSONArray("media") : null;
        // Only the first extended media entry is inspected; anything without video_info gives
        // null.
        if (media == null || media.length() == 0 || media.getJSONObject(0).optJSONObject("video_info") == null) {
            return null;
        }
        JSONArray variants = media.getJSONObject(0).getJSONObject("video_info").getJSONArray("variants");
        String best = null;
        int bestBitrate = -1;
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            // Bitrate starts at -1, so an mp4 without a bitrate (read as 0) can still win if it
            // comes first. Example: mp4 at 832000, an m3u8 stream, mp4 at 2176000 picks the third;
            // equal bitrates keep the earlier one.
            if ("video/mp4".equals(variant.optString("content_type")) && variant.optInt("bitrate", 0) > bestBitrate) {
                best = variant.getString("url");
                bestBitrate = variant.optInt("bitrate", 0);
            }
        }
        return best;
    }

    @Override
    public boolean isSupportsLiking() {
        return true;
    }

    @Override
    public boolean likeOnService(Context context, Item item) {
        return postWithId(context, FAVORITE_CREATE_URL, item);
    }

    @Override
    public boolean unlikeOnService(Context context, Item item) {
        return postWithId(context, FAVORITE_DESTROY_URL, item);
    }

    @Override
    public boolean isSupportsSecondaryAction() {
        return true;
    }

    @Override
    public boolean doSecondaryActionOnService(Context context, Item item) {
        // The id is in the path here and is also sent as a body parameter by postWithId.
        return postWithId(context, API_BASE_URL + "/statuses/retweet/" + item.getOriginalSourceId() + ".json", item);
    }

    @Override
    public boolean undoSecondaryActionOnService(Context context, Item item) {
        return postWithId(context, API_BASE_URL + "/statuses/unretweet/" + item.getOriginalSourceId() + ".json", item);
    }

    /**
     * Returns false without a network call when no account is linked; the result is only whether
     * the HTTP status was a success, the body is ignored.
     */
    private boolean postWithId(Context context, String url, Item item) {
        Token accessToken = TwitterUtil.getAccessToken(PreferenceManager.getDefaultSharedPreferences(context));
        if (accessToken == null) {
            return false;
        }
        OAuthRequest request = new OAuthRequest(Verb.POST, Constants.url(url));
        request.addBodyParameter("id", item.getOriginalSourceId());
        return send(accessToken, request).isSuccessful();
    }

    private Response send(Token accessToken, OAuthRequest request) {
        // Signing must come before sending, since the signature covers the URL and parameters
        // already added.
        TwitterUtil.createOAuthService(null).signRequest(accessToken, request);
        Response response = request.send();
        // Logs verb, URL and status for both timeline and action requests.
        log(request.getVerb() + " " + request.getUrl() + ": " + response.getCode());
        return response;
    }

    @Override
    public Spanned processContentForDetailView(String content) {
        // The base class formats the content first, then @usernames in the result are turned into
        // profile links.
        return LinkUtils.linkifyTwitterStyleUsernames(super.processContentForDetailView(content), this);
    }

    @Override
    public int getLoginWelcomeStringResource() {
        return R.string.welcome_twitter;
    }

    @Override
    public int getLoginButtonImageResource() {
        return R.drawable.social_twitter_32;
    }

    @Override
    public int getServiceMainColor() {
        return Color.parseColor("#55acee");
    }

    @Override
    public boolean supportsUserLinks() {
        return true;
    }

    @Override
    public UserProfileLinks getLinkToUserProfile(String username) {
        // First the Twitter app link, then the web profile link.
        return new UserProfileLinks("twitter://user?screen_name=" + username, "https://twitter.com/" + username);
    }
}
