/*
 * Fetches the user's Facebook home feed through the Facebook SDK, turns posts into Items for the
 * FlowService store, and likes or unlikes posts. loadItemsFromService runs the feed request on the
 * calling thread and passes the response to processResponse. For each post, processResponse checks
 * cancellation and the enabled post types, then builds a photo item after one extra blocking
 * request to find the full-size image, or builds a text item. Like counts come from the likes
 * summary requested in the feed fields, and the poster's name and picture URL come from
 * GetUserDetails. Each request reopens the active session from the cache.
 */
package com.larvalabs.flow.service;

import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.DataService;
import com.larvalabs.flow.R;
import com.larvalabs.flow.theme.ThemeUtils;
import com.larvalabs.flow.model.Item;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookService extends FlowService {

    /**
     * Parses created_time values that end in a numeric zone offset such as +0000; one instance is
     * reused for every post.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Regex for size path segments such as /s640x640/, which getImageUrl replaces with a single
     * slash.
     */
    private final String shrinkTag = "/s\\d+x\\d+/"; // e.g. /s640x640/

    @Override
    public void loadItemsFromService(final Context context) {
        Bundle params = new Bundle();
        // Comments and likes are limited to 5 entries each, but summary(true) still returns
        // total_count, which setLikeData reads as the full like count.
        params.putString("fields", "id,link,type,status_type,created_time,caption,message,object_id,picture,from,comments.limit(5).summary(true),likes.limit(5).summary(true)");
        // The callback only logs, because the response is handled after executeAndWait returns on
        // the calling thread.
        Request request = new Request(Session.openActiveSessionFromCache(context), "/me/home", params, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                log("Facebook request completed, processing happening inline.");
            }
        });

        Response response = request.executeAndWait();

        processResponse(context, response);
    }

    private void processResponse(Context context, Response response) {
        // If the request fails, nothing is added; the error message is only logged.
        if (response.getError() == null) {
            AppSettings settings = new AppSettings(context);
            int numPhotosConsidered = 0, numPhotos = 0, numTextConsidered = 0, numText = 0;
            for (GraphObject graphObject : response.getGraphObject().getPropertyAsList("data", GraphObject.class)) {
                // Checked before each post; items already added in this pass are kept when the
                // loop stops.
                if (isCancelled()) {
                    Crashlytics.log("Facebook service update ended due to cancellation. Added " + numText + "/" + numPhotos);
                    break;
                }

                String id = (String) graphObject.getProperty("id");
                String postUrl = "fb://post/" + id;
                log("Post open-in-app url: " + postUrl);
                String type = (String) graphObject.getProperty("type");
                String statusType = (String) graphObject.getProperty("status_type");
                String link = (String) graphObject.getProperty("link");
                Date created;
                try {
                    String datePostedStr = (String) graphObject.getProperty("created_time");
                    created = dateFormatter.parse(datePostedStr);
                    log("Parsed date: " + created);
                } catch (ParseException e) {
                    e.printStackTrace();
                    // An unparseable date falls back to the current time, so the post is still
                    // kept.
                    created = new Date();
                }
                String caption = (String) graphObject.getProperty("caption");
                String message = (String) graphObject.getProperty("message");

                // Caption takes priority over message; if both are null, the photo item gets a
                // null description.
                String description = null;
                if (caption != null) {
                    description = caption;
                } else if (message != null) {
                    description = message;
                }
                log("Post id: " + id + " is type " + type);
                if (type.equals("photo")) {
                    // The considered counters are incremented before the type-enabled check, so
                    // the stats include posts skipped as disabled.
                    numPhotosConsidered++;
                    if (!settings.isPostTypeEnabled(DataService.DataType.FACEBOOK, ThemeUtils.PostType.PHOTO)) {
                        log("Skipping photo since photo type not enabled.");
                        continue;
                    }

                    String objectId = (String) graphObject.getProperty("object_id");

                    // We want the largest size of the photo, so do another request
                    String fullImageUrl = null;
                    // One extra blocking request per photo, addressed by object_id; a feed with N
                    // photos costs N+1 requests.
                    Request fullPhotoRequest = new Request(Session.openActiveSessionFromCache(context), "/" + objectId, new Bundle(), HttpMethod.GET);
                    Response fullPhotoResponse = fullPhotoRequest.executeAndWait();
                    GraphObject photoObject = fullPhotoResponse.getGraphObject();
                    if (photoObject != null) {
                        // height and width describe the original upload, and images lists its
                        // renditions; the first entry with exactly those dimensions is taken as
                        // full size. For example, with a 2048x1536 original, the 2048x1536 entry
                        // wins over a 960x720 one.
                        int imageHeight = (Integer) photoObject.getProperty("height");
                        int imageWidth = (Integer) photoObject.getProperty("width");
                        JSONArray imageArray = (JSONArray) photoObject.getProperty("images");
                        for (int i = 0; i < imageArray.length(); i++) {
                            try {
                                JSONObject jsonObject = imageArray.getJSONObject(i);
                                int arrayImageWidth = jsonObject.getInt("width");
                                int arrayImageHeight = jsonObject.getInt("height");
                                log("Image size in image array: " + arrayImageWidth + ", " + arrayImageHeight);
                                if (arrayImageWidth == imageWidth && arrayImageHeight == imageHeight) {
                                    // Got it
                                    fullImageUrl = jsonObject.getString("source");
                                    log("Found full size url: " + fullImageUrl);
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // If no rendition matches the original's size, the photo is left out, not
                        // replaced by a smaller image.
                        if (fullImageUrl != null) {
                            log("  Photo: " + fullImageUrl + " / " + caption + " / " + message);
                            GetUserDetails userDetails = new GetUserDetails(graphObject).invoke();
                            String  fromName    = userDetails.getName();
                            String  profileUrl  = userDetails.getProfileUrl();
                            Item    item;
                            item = new Item(DataService.DataType.FACEBOOK, id, ThemeUtils.PostType.PHOTO, postUrl, fullImageUrl, fromName, profileUrl, description, created);
                            setLikeData(graphObject, item);
                            item.setImageWidth(imageWidth);
                            item.setImageHeight(imageHeight);
                            addOrUpdateItem(item);
                            numPhotos++;
                        } else {
                            log("Couldn't find full size photo URL in FB response for id " + id);
                        }
                    } else {
                        log("Photo object was null for FB id " + id);
                    }
                } else if (type.equals("link") || type.equals("status")) {
                    numTextConsidered++;
                    if (!settings.isPostTypeEnabled(DataService.DataType.FACEBOOK, ThemeUtils.PostType.TEXT)) {
                        log("Skipping link since text type not enabled.");
                        continue;
                    }

                    log("Status type: " + statusType);
                    // Posts whose status_type is wall_post are left out even when text posts are
                    // enabled.
                    if (statusType != null && statusType.equals("wall_post")) {
                        // Skip wall posts
                        log("Status type is a wall post, skipping: " + message);
                        continue;
                    }

                    log("Facebook found item of type " + type);
                    GetUserDetails userDetails = new GetUserDetails(graphObject).invoke();
                    String  fromName    = userDetails.getName();
                    String  profileUrl  = userDetails.getProfileUrl();
                    Item    item;
                    // The link is appended after a space unless the message already contains it.
                    // For example, "Look" with a link becomes "Look" plus a space and the link; a
                    // message that already quotes the link is unchanged.
                    String  fullMessage = "";
                    if (message != null) {
                        fullMessage += message;
                    }
                    if (link != null && !fullMessage.contains(link)) {
                        fullMessage += (fullMessage.length() > 0 ? " " : "");
                        fullMessage += link;
                    }

                    // Only posts with a non-empty message are added, so a post with a link but no
                    // message is dropped even though fullMessage holds the link.
                    if (!StringUtils.isEmpty(message)) {
                        item = new Item(DataService.DataType.FACEBOOK, id, ThemeUtils.PostType.TEXT, postUrl, null, fromName, profileUrl, fullMessage, created);
                        setLikeData(graphObject, item);
                        addOrUpdateItem(item);
                        numText++;
                    }
                }
            }
            log("Feed reqeust done: " + response.getRawResponse());
            log("Update stat types considered: Photos: " + numPhotosConsidered + ", text: " + numTextConsidered);
            log("Update stat types added: Photos: " + numPhotos + ", text: " + numText);
        } else {
            log("Error when updating facebook: " + response.getError().getErrorMessage());
        }
    }

    @Override
    public boolean isSupportsLiking() {
        return true;
    }

    @Override
    public boolean likeOnService(Context context, Item item) {
        return likeOrUnlikeOnFacebook(context, item, true);
    }

    @Override
    public boolean unlikeOnService(Context context, Item item) {
        return likeOrUnlikeOnFacebook(context, item, false);
    }

    /**
     * POST to the post's likes edge adds a like, and DELETE removes it.
     */
    private boolean likeOrUnlikeOnFacebook(Context context, Item item, boolean like) {
        log("Trying to like FB post: " + item.getOriginalSourceId());
        HttpMethod method = HttpMethod.POST;
        if (!like) {
            log("User has already liked facebook post, trying to remove like.");
            method = HttpMethod.DELETE;
        }
        // A one-element array lets the anonymous callback record the outcome; it stays false
        // unless the callback sees a response without an error.
        final boolean[] success = {false};
        // Do request
        Request likePostRequest = new Request(Session.openActiveSessionFromCache(context), "/" + item.getOriginalSourceId() + "/likes", null, method, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                log("Like post response: " + response.toString());
                if (response.getError() == null) {
                    success[0] = true;
                } else {
                    success[0] = false;
                }
            }
        });
        // Blocks until the batch completes, then success[0] is read.
        Request.executeBatchAndWait(likePostRequest);
        return success[0];
    }

    @Override
    public boolean isSupportsSecondaryAction() {
        return false;
    }

    @Override
    public int getLoginWelcomeStringResource() {
        return R.string.welcome_facebook;
    }

    /**
     * bindView treats 0 as no drawable, so no icon is added to the Facebook button.
     */
    @Override
    public int getLoginButtonImageResource() {
        // Should have this drawn in the button from layout
        return 0;
    }

    @Override
    public int getServiceMainColor() {
        return 0;
    }

    /**
     * Leaves a null picture as null. URLs ending in .jpg have _s.jpg swapped for _n.jpg and size
     * segments removed, so a path ending in /s130x130/abc_s.jpg ends in /abc_n.jpg.
     */
    private String getImageUrl(GraphObject graphObject) {
        String imageUrl = (String) graphObject.getProperty("picture");
        if (imageUrl == null) {
            imageUrl = null;
        } else if (imageUrl.endsWith(".jpg")) {
            // This code replaces some facebook URL strings to give a URL of the full
            // size photo rather than the thumbnail.
            imageUrl = imageUrl.replace("_s.jpg", "_n.jpg").replace("_s.png", "_n.png");
            imageUrl = imageUrl.replaceAll(shrinkTag, "/");
        }
        return imageUrl;
    }

    private void setLikeData(GraphObject graphObject, Item item) {
        // If likes is absent, the item's like count is left untouched; a missing summary or
        // total_count is logged and also leaves it untouched.
        JSONObject likes = (JSONObject) graphObject.getProperty("likes");
        if (likes != null) {
            try {
                JSONObject summary = likes.getJSONObject("summary");
                int likeCount = summary.getInt("total_count");
                log("Total likes: " + likeCount);
                item.setLikeCount(likeCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setupTestUser(Context context) throws NoTestUserDefinedForService {
        // Opens the active session straight from a fixed access token granting read_stream,
        // without the login UI.
        String token = "YOUR_FACEBOOK_TEST_ACCESS_TOKEN";
        AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, null, null, null, Arrays.asList("read_stream"));
        Session.openActiveSessionWithAccessToken(context, accessToken, null);
    }

    /**
     * invoke must be called before the getters, which return null until then. invoke defaults the
     * name to "Unknown" and the profile URL to null, and keeps those defaults when the from object
     * lacks name or id.
     */
    private class GetUserDetails {
        private GraphObject graphObject;
        private String name;
        private String profileUrl;

        public GetUserDetails(GraphObject graphObject) {
            this.graphObject = graphObject;
        }

        public String getName() {
            return name;
        }

        public String getProfileUrl() {
            return profileUrl;
        }

        public GetUserDetails invoke() {
            name = "Unknown";
            profileUrl = null;
            try {
                JSONObject from = (JSONObject) graphObject.getProperty("from");
                name = from.getString("name");

                String fbId = from.getString("id");
                // Builds the Graph picture endpoint for the poster's id, with type=large for the
                // bigger avatar.
                profileUrl = "http://graph.facebook.com/" + fbId + "/picture?type=large";
                log("Profile URL: " + profileUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }
    }

}
