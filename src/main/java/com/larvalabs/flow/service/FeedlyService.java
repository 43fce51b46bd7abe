/*
 * Connects the app's feed list to the Feedly cloud API. loadItemsFromService first refreshes the
 * access token, then fetches the user's profile to learn the user id, then downloads the combined
 * global.all stream. It turns each entry into an Item, with an optional image, a site icon and a
 * liked flag, and hands it to addOrUpdateItem. Liking, unliking, swiping away and undoing a swipe
 * each POST a marker action for one entry id. Site icons are resolved through a Feedly feed
 * search, then the faviconer service, then the Google favicon URL, and results are kept in a
 * per-instance LRU cache.
 */
package com.larvalabs.flow.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.util.LruCache;

import com.google.gson.Gson;
import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.Constants;
import com.larvalabs.flow.DataService;
import com.larvalabs.flow.R;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.theme.ThemeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;

/**
 * Feedly implementation of FlowService; every API call sends the raw stored access token as the
 * Authorization header value, and every JSON body is read or written with Gson through the nested
 * model classes.
 */
public class FeedlyService extends FlowService {

    /**
     * Milliseconds, used both as the connect timeout and as the read timeout of the faviconer
     * request.
     */
    public static final int FAVICON_SERVICE_TIMEOUT = 5000;

    private static final String KEY_USERID = "feedlyUserId";

    private static String CLOUD_BASE_URL = "https://cloud.feedly.com";
    private static String SANDBOX_BASE_URL = "https://sandbox.feedly.com";

    /**
     * The endpoint constants below are computed once when the class is initialised, so changing
     * this field afterwards does not change any of them.
     */
    private static String CURRENT_BASE_URL = CLOUD_BASE_URL;

    private static final String PROFILE_URL = Constants.url(CURRENT_BASE_URL + "/v3/profile");
    private static final String STREAM_URL = Constants.url(CURRENT_BASE_URL + "/v3/streams/contents?streamId=");
    private static final String MARKERS_URL = Constants.url(CURRENT_BASE_URL + "/v3/markers");
    private static final String SEARCH_URL = Constants.url(CURRENT_BASE_URL + "/v3/search/feeds");
    private static final String ENTRY_URL = Constants.url(CURRENT_BASE_URL + "/v3/entries");

    /**
     * Icon file names that getFaviconURL probes in this order before it falls back to favicon.ico.
     */
    private static String[] iconsToCheck = { "apple-touch-icon.png", "apple-touch-icon-precomposed.png" };

    /**
     * Format string whose single %s is replaced with the site value by getGoogleFaviconUrl.
     */
    private static String GOOGLE_FAVICON_URL = Constants.url("https://www.google.com/s2/favicons?domain=%s&alt=feed");

    private static String FAVICONER_URL = Constants.url("http://faviconer.herokuapp.com/application/icon?url=");

    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss Z");
    /**
     * Maps a site URL (an entry's origin htmlUrl) to the icon URL chosen for it, holding at most
     * 100 entries. It lives on the instance, so repeated entries from one site only cost one
     * lookup per service object.
     */
    private LruCache<String, String> siteIconCache = new LruCache<String, String>(100);

    /**
     * The order of steps matters: the token refresh must succeed before anything else, the profile
     * must be fetched before the stream URL can be built, and each entry is converted and stored
     * on its own.
     */
    @Override
    public void loadItemsFromService(Context context) {
        AppSettings settings = new AppSettings(context);
        // With no stored token there is nothing to refresh or send, so the update stops before any
        // network call.
        if (settings.getServiceToken(getType()) == null) {
            log("Not token for service " + getType() + ", aborting feed update.");
            return;
        }

        // Try to get an updated access token
        if (!refreshToken(settings)) {
            warn("Refresh of feedly access token failed.");
            return;
        }

        // Read only after refreshToken, so it carries the newly stored access token; the secret
        // half is whatever is in settings.
        Token accessToken = getOauthTokenFromSettings(settings);

        Gson gson = new Gson();

        // profile (always fetched, the stored userId is not reused)
        String userId = settings.getServiceExtra(getType(), KEY_USERID);
        log("No Feedly userId stored, getting profile");
        OAuthRequest request = new OAuthRequest(Verb.GET, PROFILE_URL);
        request.addHeader("Authorization", accessToken.getToken());

        Response response = request.send();
        log("Response code: " + response.getCode());
        String body = response.getBody();
        log(body);

        // Only the id is used, and it is written back to settings under KEY_USERID on every run.
        Profile profile = gson.fromJson(body, Profile.class);
        userId = profile.id;
        log("Got userId " + profile.id + " from feedly server, storing for next time.");
        settings.putServiceExtra(getType(), KEY_USERID, profile.id);

        // get the grand unified global.all stream
        String streamUrl = STREAM_URL + "user/" + userId + "/category/global.all&unreadOnly=true&ranked=newest";
        // Under tests, read entries are requested too, so the stream is not empty just because
        // everything was already read.
        if (Constants.RUNNING_IN_TESTS) {
            streamUrl = STREAM_URL + "user/" + userId + "/category/global.all&unreadOnly=false&ranked=newest";
        }
        log("Stream URL: " + streamUrl);
        request = new OAuthRequest(Verb.GET, streamUrl);
        request.addHeader("Authorization", accessToken.getToken());

        response = request.send();
        log("Response code: " + response.getCode());
        body = response.getBody();
        log(body);

        // The loop below assumes items is present; every entry is also assumed to have an origin,
        // since its title and htmlUrl are read without a check.
        Stream stream = gson.fromJson(body, Stream.class);
        log("Stream title:" + stream.title);
        log("Stream item count:" + stream.items.length);

        for (Entry entry : stream.items) {
            log("Title: " + entry.title);
            if (entry.content != null) {
                log("Content: " + entry.content.content);
            }

            // Get visual url for post if available
            String visualUrl = null;
            int imageWidth = -1, imageHeight = -1;
            if (entry.visual != null) {
                log("Found visual block with url " + entry.visual.url);
                // Only URLs starting with http are kept. The width and height are copied only
                // then, and only when present; otherwise they stay -1.
                if (entry.visual.url.startsWith("http")) {
                    visualUrl = entry.visual.url;
                    imageWidth = entry.visual.width != null ? entry.visual.width : -1;
                    imageHeight = entry.visual.height != null ? entry.visual.height : -1;
                } else {
                    log("Visual URL didn't start with http, not saving.");
                }
            }

            String siteUrl = null;

            // The site link is the href of the first alternate whose type is exactly text/html. If
            // there is no such alternate, siteUrl stays null.
            String postTypeString = "text/html";
            if (entry.alternate != null) {
                for (Entry.Alternate alternate : entry.alternate) {
                    log("Type: " + alternate.type + " / " + alternate.href);
                    if (postTypeString.equals(alternate.type)) {
                        log("Found: " + alternate.type + " / " + alternate.href);
                        siteUrl = alternate.href;
                        break;
                    }
                }
            }

            // Use the content, falling back to the summary.
            String postContent = "";
            // If both content and summary are missing, postContent stays the empty string.
            if (entry.content != null) {
                postContent = entry.content.content;
            } else if (entry.summary != null) {
                log("Has summary: " + entry.summary.content);
                postContent = entry.summary.content;
            }
            Item item;
            // A usable visual selects ARTICLE_WITH_IMAGE and carries the image size; otherwise the
            // item is a plain ARTICLE with no image URL. published is taken as epoch milliseconds,
            // and a missing value becomes the current time.
            if (visualUrl != null) {
                item = new Item(getType(),
                        entry.id,
                        ThemeUtils.PostType.ARTICLE_WITH_IMAGE,
                        siteUrl,
                        siteUrl,
                        visualUrl,
                        entry.origin.title,
                        getBestIconUrl(accessToken, entry.origin.htmlUrl),
                        entry.title,
                        postContent,
                        entry.published != null ? new Date(entry.published) : new Date());
                item.setImageWidth(imageWidth);
                item.setImageHeight(imageHeight);
            } else {
                item = new Item(getType(),
                        entry.id,
                        ThemeUtils.PostType.ARTICLE,
                        siteUrl,
                        siteUrl,
                        null,
                        entry.origin.title,
                        getBestIconUrl(accessToken, entry.origin.htmlUrl),
                        entry.title,
                        postContent,
                        entry.published != null ? new Date(entry.published) : new Date());
            }

            // If entry was saved, mark it so in the Item object.
            if (entry.tags != null) {
                for (Entry.Tag tag : entry.tags) {
                    // A tag id ending in global.saved marks a saved entry. For example, an id of
                    // the form "user/<id>/tag/global.saved" sets userLiked, and the loop stops at
                    // the first match.
                    if (tag.id != null && tag.id.endsWith("global.saved")) {
                        log("Item " + item.getId() + " was saved by user, marking in Item object.");
                        item.setUserLiked(true);
                        break;
                    }
                }
            }

            addOrUpdateItem(item);
        }
    }

    /**
     * Pairs the stored token with the stored secret; the like and swipe actions below use it as
     * stored, without refreshing it first.
     */
    public Token getOauthTokenFromSettings(AppSettings settings) {
        return new Token(settings.getServiceToken(getType()), settings.getServiceSecret(getType()));
    }

    @Override
    public boolean isSupportsLiking() {
        return true;
    }

    @Override
    public boolean likeOnService(Context context, Item item) {
        AppSettings settings = new AppSettings(context);

        Token accessToken = getOauthTokenFromSettings(settings);

        String entryId = item.getOriginalSourceId();

        log("Marking " + entryId + " as saved.");
        // Posts the JSON body {"type":"entries","action":"markAsSaved","entryIds":[entryId]}; the
        // result is whether the response code was successful.
        Response response = makeOauthPost(accessToken.getToken(), MARKERS_URL, MarkSavedRequest.makeMarkSaved(entryId));

        return response.isSuccessful();
    }

    @Override
    public boolean unlikeOnService(Context context, Item item) {
        AppSettings settings = new AppSettings(context);

        Token accessToken = getOauthTokenFromSettings(settings);

        String entryId = item.getOriginalSourceId();

        log("Marking " + entryId + " as unsaved.");
        Response response = makeOauthPost(accessToken.getToken(), MARKERS_URL, MarkSavedRequest.makeMarkUnsaved(entryId));

        return response.isSuccessful();
    }

    @Override
    public boolean isSupportsSecondaryAction() {
        return false;
    }

    @Override
    public Spanned processContentForDetailView(String content) {
        // Content is treated as HTML and turned into styled text for the detail view.
        return Html.fromHtml(content);
    }

    @Override
    public boolean doSwipeAwayAction(Context context, Item item) {
        AppSettings settings = new AppSettings(context);

        Token accessToken = getOauthTokenFromSettings(settings);

        String entryId = item.getOriginalSourceId();

        log("Marking " + entryId + " as read.");
        // A swipe away marks the entry read on the server; undoSwipeAwayAction reverses it with
        // the keepUnread action.
        Response response = makeOauthPost(accessToken.getToken(), MARKERS_URL, MarkSavedRequest.makeMarkRead(entryId));

        return response.isSuccessful();
    }

    @Override
    public boolean undoSwipeAwayAction(Context context, Item item) {
        AppSettings settings = new AppSettings(context);

        Token accessToken = getOauthTokenFromSettings(settings);

        String entryId = item.getOriginalSourceId();

        log("Marking " + entryId + " as unread.");
        Response response = makeOauthPost(accessToken.getToken(), MARKERS_URL, MarkSavedRequest.makeMarkUnread(entryId));

        return response.isSuccessful();
    }

    @Override
    public int getLoginWelcomeStringResource() {
        return R.string.welcome_feedly;
    }

    @Override
    public int getLoginButtonImageResource() {
        return R.drawable.ic_feedly;
    }

    @Override
    public int getServiceMainColor() {
        // Parsed from a hex string into a packed ARGB int with full opacity.
        return Color.parseColor("#88be49");
    }

    private String getGoogleFaviconUrl(String blogHostname) {
        return String.format(GOOGLE_FAVICON_URL, blogHostname);
    }

    /**
     * Resolves an icon in four stages: cache, Feedly feed search, faviconer, then the Google URL.
     * Only the cache, the search and the faviconer can answer without network errors. A faviconer
     * reply of null or the text "null" returns null without caching, so that site is looked up
     * again next time.
     */
    private String getBestIconUrl(Token accessToken, String siteUrl) {
        // Check if it's cached and return it if so.
        String cachedUrl = siteIconCache.get(siteUrl);
        if (cachedUrl != null) {
            log("Icon cache hit for " + siteUrl + ": " + cachedUrl);
            return cachedUrl;
        }

        // Try feedly lookup.
        SearchResults searchResults = searchForFeed(accessToken, siteUrl);
        log("Search results for " + siteUrl + ": " + searchResults);
        if (searchResults.results != null) {
            // Takes the first search result that has a visualUrl; results without one are skipped.
            for (SearchResultEntry entry : searchResults.results) {
                log("Found visual URL for " + entry.feedId + ": " + entry.visualUrl);
                if (entry.visualUrl != null) {
                    siteIconCache.put(siteUrl, entry.visualUrl);
                    return entry.visualUrl;
                }
            }
        }

        // Fall back to the faviconer service
        try {
            String getURL = FAVICONER_URL + siteUrl;
            log("Requesting best icon URL for " + siteUrl + " from " + getURL);
            URL url = new URL(getURL);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(FAVICON_SERVICE_TIMEOUT);
            connection.setReadTimeout(FAVICON_SERVICE_TIMEOUT);
            InputStream is = connection.getInputStream();
            // The whole response body is taken as the icon URL.
            String bestUrl = IOUtils.toString(is);
            is.close();
            if (bestUrl != null && !bestUrl.equals("null")) {
                log("Got " + bestUrl);
                siteIconCache.put(siteUrl, bestUrl);
                return bestUrl;
            } else {
                log("No best url returned from server.");
                return null;
            }
        } catch (IOException e) {
            // Any I/O failure on the faviconer request caches the Google favicon URL for the site,
            // so later entries from that site skip the network calls.
            error("Error getting best site icon, falling back to stank 16x16 Google URL.", e);
            String googleUrl = getGoogleFaviconUrl(siteUrl);
            siteIconCache.put(siteUrl, googleUrl);
            return googleUrl;
        }
    }

    private String getFaviconURL(String siteURL) {
        if (!siteURL.endsWith("/")) {
            siteURL = siteURL + "/";
        }
        String faviconString = "favicon.ico";
        try {
            for (String iconName : iconsToCheck) {
                if (exists(siteURL + iconName)) {
                    return siteURL + iconName;
                }
            }
        } catch (Exception e) {
            return siteURL + faviconString;
        }
        return siteURL + faviconString;

    }

    /**
     * Any failure while opening or reading the URL yields null; BitmapFactory also returns null
     * for data it cannot decode.
     */
    public static Bitmap getBitmap(String url) {
        try
        {
            InputStream is = (InputStream) new URL(url).getContent();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true only for an HTTP 200 answer to a HEAD request; redirects, other codes and
     * exceptions all count as absent.
     */
    public boolean exists(String URLName) {
        log("Checking if " + URLName + " exists");
        try {
            // setFollowRedirects is static, so it applies to every HttpURLConnection created
            // afterwards in the process, not only this one.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =
                    (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");
            return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        }
        catch (Exception e) {
            log("Error when checking url, returning false: " + e.getMessage());
            return false;
        }
    }

    /**
     * Posts the stored refresh token together with the client credentials, authorised with the
     * current access token. On a successful response only the new access token is stored; the
     * refresh token in settings is left as it was.
     */
    private boolean refreshToken(AppSettings settings) {
        final String feedlyRefreshUrl  = Constants.url("https://cloud.feedly.com/v3/auth/token");
        Response response = makeOauthPost(settings.getServiceToken(getType()), feedlyRefreshUrl, RefreshTokenRequest.makeRefreshRequest(settings, getType()));
        Gson gson = new Gson();
        if (response.isSuccessful()) {
            RefreshTokenResponse tokenResponse = gson.fromJson(response.getBody(), RefreshTokenResponse.class);
            log("Got new access token.");
            settings.setServiceToken(getType(), tokenResponse.access_token);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shared POST helper: it serialises bodyObj with Gson as the JSON payload, logs the code and
     * body, and returns the response without checking its status.
     */
    private Response makeOauthPost(String accessToken, String url, Object bodyObj) {
        OAuthRequest request = new OAuthRequest(Verb.POST, url);
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Authorization", accessToken);
        Gson gson = new Gson();
        String json = gson.toJson(bodyObj);
        request.addPayload(json);

        Response response = request.send();
        log("Response code: " + response.getCode());
        String body = response.getBody();
        log(body);
        return response;
    }

    public SearchResults searchForFeed(Token accessToken, String blogLink) {
        return getApiURLAsObject(accessToken, SEARCH_URL, SearchResults.class, "query", blogLink);
    }

    public Entry[] getEntry(Context context, String feedlyEntryId) {
        try {
            Token token = getOauthTokenFromSettings(new AppSettings(context));
            // The entry id is URL-encoded so that it fits into a single path segment after
            // /v3/entries/; the API answer is read as an array of entries.
            return getApiURLAsObject(token, ENTRY_URL + "/" + URLEncoder.encode(feedlyEntryId, "UTF-8"), Entry[].class);
        } catch (UnsupportedEncodingException e) {
            error(e);
            return null;
        }
    }

    /**
     * queryStringParams are name/value pairs. For example ("query", "x") adds query=x, while an
     * empty or odd-length list adds no parameters at all. The body is parsed into objectClass with
     * no check of the response code.
     */
    private <T> T getApiURLAsObject(Token accessToken, String apiURL, Class<T> objectClass, String... queryStringParams) {
        log("Loading feedly URL: " + apiURL);
        OAuthRequest request = new OAuthRequest(Verb.GET, apiURL);
        request.addHeader("Authorization", accessToken.getToken());
        if (queryStringParams.length > 0 && queryStringParams.length % 2 == 0) {
            for (int i = 0; i < queryStringParams.length; i += 2) {
                request.addQuerystringParameter(queryStringParams[i], queryStringParams[i + 1]);
            }
        }

        Response response = request.send();
        log("Response code: " + response.getCode());
        String body = response.getBody();
        log("Response body: " + body);

        Gson gson = new Gson();
        return gson.fromJson(body, objectClass);
    }

    /**
     * Sets the values needed by tests into the specified context.
     *
     * @param context The context in which tests will execute.
     */
    @Override
    public void setupTestUser(Context context) throws NoTestUserDefinedForService {
        // Fills the access token, the secret and the refresh token, which refreshToken and
        // getOauthTokenFromSettings read before any test request.
        AppSettings settings = new AppSettings(context);
        settings.setServiceToken(getType(), "YOUR_TEST_ACCESS_TOKEN");
        settings.setServiceSecret(getType(), "");
        settings.setRefreshToken(getType(), "YOUR_TEST_REFRESH_TOKEN");
    }

    @Override
    public boolean isOpenDirectlyInAppDefault() {
        return false;
    }

    // JSON models.

    private static class RefreshTokenResponse {
        public String access_token;
    }

    /**
     * Gson serialises all four fields, so grant_type is always sent as refresh_token.
     */
    private static class RefreshTokenRequest {
        public String refresh_token;
        public String client_id;
        public String client_secret;
        public String grant_type = "refresh_token";

        public static RefreshTokenRequest makeRefreshRequest(AppSettings settings, DataService.DataType type) {
            RefreshTokenRequest request = new RefreshTokenRequest();
            request.refresh_token = settings.getRefreshToken(type);
            request.client_id = "YOUR_CLIENT_ID";
            request.client_secret = "YOUR_CLIENT_SECRET";
            return request;
        }
    }

    /**
     * Body shared by all marker POSTs. Each factory fixes the action name, and type is always
     * entries.
     */
    private static class MarkSavedRequest {
        public String type = "entries";
        public String action;
        public String[] entryIds;

        private MarkSavedRequest(String action, String... entryIds) {
            this.action = action;
            this.entryIds = entryIds;
        }

        public static MarkSavedRequest makeMarkSaved(String... entryIds) {
            return new MarkSavedRequest("markAsSaved", entryIds);
        }

        public static MarkSavedRequest makeMarkUnsaved(String... entryIds) {
            return new MarkSavedRequest("markAsUnsaved", entryIds);
        }

        public static MarkSavedRequest makeMarkRead(String... entryIds) {
            return new MarkSavedRequest("markAsRead", entryIds);
        }

        public static MarkSavedRequest makeMarkUnread(String... entryIds) {
            // Undoing a read uses the keepUnread action.
            return new MarkSavedRequest("keepUnread", entryIds);
        }
    }

    public static class Profile {
        public String id;
        public String email;
    }

    public static class Stream {
        public String id;
        public String title;
        public Entry[] items;
    }

    /**
     * Fields mirror the stream JSON. published is a Long and visual width and height are Integer,
     * so absent values stay null instead of becoming zero.
     */
    public static class Entry {
        public String id;
        public String title;
        public String author;
        public boolean unread;
        public Content content;
        public Content summary;
        public Long published;
        public Origin origin;
        public Alternate[] alternate;
        public Visual visual;
        public Tag[] tags;

        public static class Origin {
            public String streamId;
            public String htmlUrl;
            public String title;
        }

        public static class Alternate {
            public String href;
            public String type;
        }

        public static class Content {
            public String content;
        }

        public static class Visual {
            public String url;
            public Integer width;
            public Integer height;
        }

        public static class Tag {
            public String id;
        }
    }

    /**
     * Fields are package-private; Gson fills them by reflection all the same.
     */
    private static class SearchResults {
        SearchResultEntry[] results;
    }

    private static class SearchResultEntry {
        String feedId;
        String title;
        String website;
        float velocity;
        long subscribers;
        String visualUrl;
        boolean curated;
    }

    // Just holding a hardcoded test user variable
    private static final boolean SUPER_BUDGET_TEST_MODE = false;
    private static final long TEST_POST_LINK_ID = 86158511597L;
    private static final String TEST_POST_LINK_BLOGNAME = "sampleblog";
    private static final long TEST_POST_TEXT_ID = 101084934707L;
    private static final String TEST_POST_TEXT_BLOGNAME = "sampleblog";
    public static final int TUMBLR_MAX_GIF_WIDTH = 500;

}
