/*
 * Connects each feed service through FeedsActivity against the server at Constants.SERVER. It then
 * checks which items the app stored and that likes, saves, reblogs, retweets, votes and swipes
 * change that server's state. Actions are posted on the EventBus as the UI posts them, and service
 * calls finish later, so actAndWait keeps fetching over HTTP until a field reaches the expected
 * value. entry and onServer wrap those lookups in Callables so every poll fetches again. connect
 * sets the shared launcher field, so it runs first in every test.
 */
package com.larvalabs.flow.service;

import android.preference.PreferenceManager;

import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.Constants;
import com.larvalabs.flow.DataService;
import com.larvalabs.flow.DatabaseManager;
import com.larvalabs.flow.FeedsActivity;
import com.larvalabs.flow.FeedsActivityTest;
import com.larvalabs.flow.Host;
import com.larvalabs.flow.R;
import com.larvalabs.flow.TwitterUtil;
import com.larvalabs.flow.event.ItemMarkReadUndoEvent;
import com.larvalabs.flow.event.LikeItemOnServiceEvent;
import com.larvalabs.flow.event.RequestDataUpdateEvent;
import com.larvalabs.flow.event.SecondaryActionForItemOnServiceEvent;
import com.larvalabs.flow.event.SwipeAwayItemEvent;
import com.larvalabs.flow.fragments.SettingsScreen;
import com.larvalabs.flow.instagram.InstagramUtils;
import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.theme.ThemeUtils;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Null until connect has run.
     */
    private LauncherActivity launcher;

    /** The launcher, then the service connected through its button on the services screen. */
    private void connect(int button, String newestAuthor) throws Exception {
        // The launcher starts with its data service, then the services screen signs in through the
        // given button. The call returns once a card by the newest post's author shows.
        launcher = FeedsActivityTest.startLauncherWithDataService();
        FeedsActivity feeds = Robolectric.buildActivity(FeedsActivity.class).setup().get();
        feeds.findViewById(button).performClick();
        FeedsActivityTest.signIn(feeds);
        FeedsActivityTest.waitForCard(launcher, newestAuthor, true);
    }

    private static Item item(DataService.DataType type, String id) {
        // Stored items are keyed by the service id, an underscore and the service's own id;
        // Feedly's "entry-1" becomes the Feedly id followed by "_entry-1".
        return DatabaseManager.getInstance().findBySourceId(type.getServiceId() + "_" + id);
    }

    /** What the replacement server answers the app's own credentials with. */
    private static Object server(String pathAndQuery, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.SERVER + pathAndQuery).openConnection();
        if (authorization != null) {
            // A null authorization sends no header, as for Instagram, whose token goes in the
            // query.
            connection.setRequestProperty("Authorization", authorization);
        }
        // nextValue returns a JSONObject or a JSONArray depending on the answer, so callers cast
        // to the one they expect.
        return new JSONTokener(IOUtils.toString(connection.getInputStream(), "UTF-8")).nextValue();
    }

    /** Posts the event as the UI does and waits until the server shows the field's value as given. */
    private static void actAndWait(Object event, final Callable<JSONObject> onServer, final String field, final String value) throws Exception {
        EventBus.getDefault().post(event);
        FeedsActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // String.valueOf turns a missing field, where opt gives null, into "null", and
                // turns booleans and numbers into text: true becomes "true" and 2 becomes "2".
                return value.equals(String.valueOf(onServer.call().opt(field)));
            }
        });
    }

    @Test
    public void feedlyUnreadArticlesComeWithSiteIconsLikesSaveAndSwipesMarkRead() throws Exception {
        connect(R.id.btn_feedly, "Local News");
        final String token = new AppSettings(launcher).getServiceToken(DataService.DataType.FEEDLY);
        // The second site's card, Harbour Notes, has to arrive too before the items are read.
        FeedsActivityTest.waitForCard(launcher, "Harbour Notes", true);

        Item harbour = item(DataService.DataType.FEEDLY, "entry-1");
        assertEquals(ThemeUtils.PostType.ARTICLE_WITH_IMAGE, harbour.getPostType());
        assertEquals(Constants.SERVER + "/images/harbour.png", harbour.getImageUrl());
        // the icon of a site Feedly knows comes from its search, of another from the favicon lookup
        assertEquals(Constants.SERVER + "/127.0.0.1/apple-touch-icon.png", harbour.getAuthorProfileUrl());
        assertEquals(Constants.SERVER + "/harbour.example/apple-touch-icon.png", item(DataService.DataType.FEEDLY, "entry-4").getAuthorProfileUrl());
        assertEquals(ThemeUtils.PostType.ARTICLE, item(DataService.DataType.FEEDLY, "entry-2").getPostType());
        assertNull(item(DataService.DataType.FEEDLY, "entry-3"));

        Callable<JSONObject> entry1 = entry(token, "entry-1");
        // "saved" is the field entry() derives from the entry's tags.
        actAndWait(new LikeItemOnServiceEvent(harbour, true), entry1, "saved", "true");
        actAndWait(new LikeItemOnServiceEvent(harbour, false), entry1, "saved", "false");

        // swiped away it is read on Feedly; the undo the launcher offers makes it unread again
        actAndWait(new SwipeAwayItemEvent("dbitem_" + harbour.getId()), entry1, "unread", "false");
        // The undo event is built from a fresh lookup of entry-1 rather than the earlier copy.
        actAndWait(new ItemMarkReadUndoEvent(item(DataService.DataType.FEEDLY, "entry-1")), entry1, "unread", "true");

        // with "Mark Read" off, a swipe only leaves the feed
        PreferenceManager.getDefaultSharedPreferences(launcher).edit()
                .putBoolean(new AppSettings(launcher).getDataTypeSwipeAwayEnabledPrefKey(DataService.DataType.FEEDLY), false).commit();
        // The swipe is followed by waiting for the Harbour Notes card to leave. Settling then lets
        // any service call run before entry-4 is checked to be still unread.
        EventBus.getDefault().post(new SwipeAwayItemEvent("dbitem_" + item(DataService.DataType.FEEDLY, "entry-4").getId()));
        FeedsActivityTest.waitForCard(launcher, "Harbour Notes", false);
        Host.settle();
        assertTrue(entry(token, "entry-4").call().getBoolean("unread"));
    }

    @Test
    public void feedlyEntryWithAPictureOfUnknownSizeArrives() throws Exception {
        connect(R.id.btn_feedly, "Local News");
        // entry-5, read so far, has a picture whose visual block gives no width or height
        marker(new AppSettings(launcher).getServiceToken(DataService.DataType.FEEDLY), "keepUnread");
        // The finally block marks entry-5 read again, so the server is put back whether or not the
        // checks pass.
        try {
            // A fresh data request fetches again, and polling lasts until entry-5 is stored.
            EventBus.getDefault().post(new RequestDataUpdateEvent(DataService.DataType.FEEDLY));
            FeedsActivityTest.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return item(DataService.DataType.FEEDLY, "entry-5") != null;
                }
            });
            assertEquals(ThemeUtils.PostType.ARTICLE_WITH_IMAGE, item(DataService.DataType.FEEDLY, "entry-5").getPostType());
        } finally {
            marker(new AppSettings(launcher).getServiceToken(DataService.DataType.FEEDLY), "markAsRead");
        }
    }

    /** Marks entry-5 on the server as the app's marker calls do. */
    private static void marker(String token, String action) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.SERVER + "/v3/markers").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", token);
        // The request body marks entry-5 with the given action, and the server must answer 200.
        connection.getOutputStream().write(("{\"type\":\"entries\",\"action\":\"" + action + "\",\"entryIds\":[\"entry-5\"]}").getBytes("UTF-8"));
        assertEquals(200, connection.getResponseCode());
    }

    private static Callable<JSONObject> entry(final String token, final String id) {
        return new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                JSONObject entry = ((JSONArray) server("/v3/entries/" + id, token)).getJSONObject(0);
                // "saved" is true when the tags array's text contains "global.saved"; it is put on
                // the entry so actAndWait can read it like any other field.
                return entry.put("saved", entry.getJSONArray("tags").toString().contains("global.saved"));
            }
        };
    }

    /** The object of the answer's array whose field has the value (the array found by the path given). */
    private static Callable<JSONObject> onServer(final String pathAndQuery, final String authorization, final String[] arrayPath,
                                                 final String field, final String value) {
        return new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                // Follows the path's keys through nested objects. An empty path, as for the
                // Twitter timeline, means the answer itself is the array.
                Object answer = server(pathAndQuery, authorization);
                for (int i = 0; i < arrayPath.length; i++) {
                    answer = ((JSONObject) answer).get(arrayPath[i]);
                }
                JSONArray array = (JSONArray) answer;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // Reddit's listing wraps each post in kind and data, so the post is taken from
                    // data.
                    if (o.has("kind")) {
                        o = o.getJSONObject("data");
                    }
                    if (o.getString(field).equals(value)) {
                        return o;
                    }
                }
                // Null when no element has the field's value.
                return null;
            }
        };
    }

    @Test
    public void twitterTimelineKeepsLinksOnlyAndLikesAndRetweetsReachTwitter() throws Exception {
        connect(R.id.btn_twitter, "Harbour Watch");
        Item photo = item(DataService.DataType.TWITTER, "1003");
        assertEquals(ThemeUtils.PostType.PHOTO, photo.getPostType());
        assertEquals(Constants.SERVER + "/images/harbour.png", photo.getImageUrl());
        assertEquals("Morning at the harbour", photo.getContent());
        assertEquals("The library stays open late from next week " + Constants.SERVER + "/articles/library.html & more",
                item(DataService.DataType.TWITTER, "1002").getContent());
        // text without a link is left out while "links only" is on, as it is by default
        assertNull(item(DataService.DataType.TWITTER, "1001"));

        // The server is asked with the stored access token in an OAuth header.
        String auth = "OAuth oauth_token=\"" + TwitterUtil.getAccessToken(PreferenceManager.getDefaultSharedPreferences(launcher)).getToken() + "\"";
        String[] none = {};
        Callable<JSONObject> tweet = onServer("/1.1/statuses/home_timeline.json", auth, none, "id_str", "1003");
        actAndWait(new LikeItemOnServiceEvent(photo, true), tweet, "favorited", "true");
        actAndWait(new LikeItemOnServiceEvent(photo, false), tweet, "favorited", "false");
        // The retweet count moves from 1 to 2 and back.
        actAndWait(new SecondaryActionForItemOnServiceEvent(photo, true), tweet, "retweet_count", "2");
        actAndWait(new SecondaryActionForItemOnServiceEvent(photo, false), tweet, "retweet_count", "1");

        // With links-only off, a refresh brings Ann Neighbour's text tweet in.
        PreferenceManager.getDefaultSharedPreferences(launcher).edit()
                .putBoolean(new AppSettings(launcher).getTextPostLinkRequiredPrefKey(DataService.DataType.TWITTER), false).commit();
        EventBus.getDefault().post(new RequestDataUpdateEvent(DataService.DataType.TWITTER));
        FeedsActivityTest.waitForCard(launcher, "Ann Neighbour", true);
    }

    @Test
    public void tumblrDashboardKeepsPostTypesAndLikesAndReblogsReachTumblr() throws Exception {
        // With Tumblr's text type off before connecting, posts 2001 and 2002 are not stored;
        // turning it back on later brings their cards.
        new AppSettings(RuntimeEnvironment.getApplication()).setPostTypeEnabled(DataService.DataType.TUMBLR, ThemeUtils.PostType.TEXT, false);
        connect(R.id.btn_tumblr, "harbourphotos");
        // The stored Tumblr id joins two parts with a colon.
        Item photo = item(DataService.DataType.TUMBLR, "2003:rk2003");
        assertEquals(ThemeUtils.PostType.PHOTO, photo.getPostType());
        assertEquals(Constants.SERVER + "/images/harbour.png", photo.getImageUrl());
        assertNull(item(DataService.DataType.TUMBLR, "2002:rk2002"));
        assertNull(item(DataService.DataType.TUMBLR, "2001:rk2001"));

        String auth = "OAuth oauth_token=\"" + new AppSettings(launcher).getServiceToken(DataService.DataType.TUMBLR) + "\"";
        Callable<JSONObject> post = onServer("/v2/user/dashboard", auth, new String[]{"response", "posts"}, "id", "2003");
        actAndWait(new LikeItemOnServiceEvent(photo, true), post, "liked", "true");
        actAndWait(new LikeItemOnServiceEvent(photo, false), post, "liked", "false");
        // The note count moves from 12 to 13 and back.
        actAndWait(new SecondaryActionForItemOnServiceEvent(photo, true), post, "note_count", "13");
        actAndWait(new SecondaryActionForItemOnServiceEvent(photo, false), post, "note_count", "12");

        // with text posts on, a text post's card shows its title apart from its body, a quote's the source apart
        new AppSettings(launcher).setPostTypeEnabled(DataService.DataType.TUMBLR, ThemeUtils.PostType.TEXT, true);
        EventBus.getDefault().post(new RequestDataUpdateEvent(DataService.DataType.TUMBLR));
        FeedsActivityTest.waitForCard(launcher, "townnotes", true);
        List<String> cards = SettingsScreen.shownTexts(launcher.getImageScrollerFragment().getView(), R.id.text);
        // The list of shown texts is the failure message.
        assertTrue(cards.toString(), cards.contains("Library hours") && cards.contains("A town is its people. the mayor"));
    }

    @Test
    public void redditListingOfTheSettingArrivesAndVotesReachReddit() throws Exception {
        // The top listing is chosen before connecting, so /top is the listing fetched and polled.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AppSettings.KEY_CHOOSE_REDDIT_LISTINGS, AppSettings.REDDIT_LISTING_TOP).commit();
        connect(R.id.btn_reddit, "trader");
        Item photo = item(DataService.DataType.REDDIT, "t3_r1");
        assertEquals(ThemeUtils.PostType.PHOTO, photo.getPostType());
        // The photo's width comes through from the listing as 64.
        assertEquals(64, photo.getImageWidth());
        assertEquals("Should the market move to the square?\n\nIt would be closer to the station.",
                item(DataService.DataType.REDDIT, "t3_r2").getContent());
        assertEquals("Council budget published " + Constants.SERVER + "/articles/budget.html", item(DataService.DataType.REDDIT, "t3_r3").getContent());

        String auth = "bearer " + new AppSettings(launcher).getServiceToken(DataService.DataType.REDDIT);
        Callable<JSONObject> post = onServer("/top", auth, new String[]{"data", "children"}, "name", "t3_r1");
        // A vote moves the score from 110 to 111 and back.
        actAndWait(new LikeItemOnServiceEvent(photo, true), post, "score", "111");
        actAndWait(new LikeItemOnServiceEvent(photo, false), post, "score", "110");
    }

    @Test
    public void instagramFeedArrivesAsPhotosAndLikesReachInstagram() throws Exception {
        connect(R.id.btn_instagram, "Harbour Cam");
        Item boats = item(DataService.DataType.INSTAGRAM, "4002_41");
        assertEquals(ThemeUtils.PostType.PHOTO, boats.getPostType());
        assertEquals("Boats leaving with @sailor", boats.getContent());
        // The post is not liked at first, so the like below is a real change.
        assertFalse(boats.isUserLiked());
        // without a full name the username is shown
        assertEquals("annneighbour", item(DataService.DataType.INSTAGRAM, "4001_42").getAuthor());

        String token = InstagramUtils.getAccessToken(launcher);
        // Instagram takes its token in the query, so no Authorization header is sent.
        Callable<JSONObject> media = onServer("/v1/users/self/feed?access_token=" + token, null, new String[]{"data"}, "id", "4002_41");
        actAndWait(new LikeItemOnServiceEvent(boats, true), media, "user_has_liked", "true");
        actAndWait(new LikeItemOnServiceEvent(boats, false), media, "user_has_liked", "false");
    }
}
