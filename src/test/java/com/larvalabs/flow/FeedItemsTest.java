/*
 * Runs the launcher's feed through user gestures and broadcasts, then checks card order, database
 * flags, the quick-launch mode and what the server from Host.server() reports. Each test starts
 * the launcher through FeedHost, which first marks the tutorial as seen. Tests that need fetched
 * data also build DataService from the intent the app queued, post a RequestDataUpdateEvent on the
 * default EventBus, and poll with FeedHost.waitFor until the feed, database or server shows the
 * result. Sharing and resharing are checked on an ItemDetailActivity built from the intent that
 * launchActivity records on the starting activity's shadow.
 */
package com.larvalabs.flow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.larvalabs.flow.DataService.DataType;
import com.larvalabs.flow.event.RequestDataUpdateEvent;
import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.theme.ThemeUtils.PostType;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does with the cards of the feed: F7 reshare, F8 swipe away and undo, F9 share, F13 test cards. */
@RunWith(RobolectricTestRunner.class)
public class FeedItemsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that start DataService and left null by the others, which is why tearDown
     * checks it before destroying.
     */
    private ServiceController<DataService> dataService;

    @Before
    public void setUp() {
        // With the choreographer paused, frames advance only as the tests advance the main
        // looper's clock, so gesture timing depends on the idle calls the helpers make.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        if (dataService != null) {
            // Destroys the service this test created so that it ends together with the test.
            dataService.destroy();
        }
    }

    @Test
    public void testBroadcastsAddAndRemoveTestCards() {
        LauncherActivity activity = FeedHost.startLauncher();
        FeedAdapter feed = ReflectionHelpers.getField(activity.getImageScrollerFragment(), "feedAdapter");
        // Keeps the raw cursor of the adapter's current query so the test can later check that the
        // old query was closed once the feed queried again.
        Cursor firstQuery = ReflectionHelpers.<AndroidDatabaseResults>getField(feed, "dbItems").getRawCursor();

        // The INSERT_TEST broadcast should produce ten cards; cardKeys leaves the header out of
        // that count.
        activity.sendBroadcast(new Intent("com.larvalabs.flow.INSERT_TEST"));
        Host.settle();
        assertEquals(10, FeedHost.cardKeys(activity).size());
        // A closed first cursor shows that the adapter closed the query it replaced.
        assertTrue(firstQuery.isClosed());

        // DELETE_TEST removes them again, leaving no card other than the header.
        activity.sendBroadcast(new Intent("com.larvalabs.flow.DELETE_TEST"));
        Host.settle();
        assertEquals(0, FeedHost.cardKeys(activity).size());
    }

    @Test
    public void swipedFeedlyCardIsReadOnFeedlyUntilUndone() throws Exception {
        // Registers a Feedly test user, so the refresh below has a service token to fetch with.
        DataType.FEEDLY.getService().setupTestUser(context);
        final LauncherActivity activity = FeedHost.startLauncher();
        dataService = FeedHost.startDataService();
        EventBus.getDefault().post(new RequestDataUpdateEvent(DataType.FEEDLY));
        // Three cards are expected; the assertion after the swipe shows two of them are entry-1
        // and entry-4, with entry-2 between them.
        FeedHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FeedHost.cardKeys(activity).size() == 3;
            }
        });
        // The card key is looked up through the item's source id rather than built by hand, so the
        // test does not depend on the key format.
        final String key = DatabaseManager.getInstance().findBySourceId("feedly_entry-2").getKey();

        // The swipe removes the card at once, leaving entry-1 and then entry-4, and puts the
        // quick-launch view into UNDO mode.
        FeedHost.swipe(activity, FeedHost.card(activity, key));
        assertEquals(Arrays.asList(DatabaseManager.getInstance().findBySourceId("feedly_entry-1").getKey(),
                DatabaseManager.getInstance().findBySourceId("feedly_entry-4").getKey()), FeedHost.cardKeys(activity));
        assertEquals(QuickLaunchView.Mode.UNDO, ReflectionHelpers.getField(activity.getQuickLaunchView(), "currentMode"));
        // The read mark reaches the server asynchronously, so the test polls until entry-2 is no
        // longer unread there.
        FeedHost.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !unreadOnFeedly("entry-2");
            }
        });

        // In UNDO mode the corner button restores the swiped card, switches back to LAUNCH mode,
        // and the server then reports entry-2 as unread again.
        FeedHost.tapQuickLaunchButton(activity);
        assertTrue(FeedHost.cardKeys(activity).contains(key));
        assertEquals(QuickLaunchView.Mode.LAUNCH, ReflectionHelpers.getField(activity.getQuickLaunchView(), "currentMode"));
        FeedHost.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return unreadOnFeedly("entry-2");
            }
        });
    }

    @Test
    public void shareSendsTheTextOrTheCachedImage() throws Exception {
        // The same URL is fetched again at the end, so the bytes of the shared file can be
        // compared with what the server serves.
        String imageUrl = Host.server().url() + "/images/harbour.png";
        Item photo = new Item(DataType.TWITTER, "77", PostType.PHOTO, "https://twitter.com/ann/status/77", imageUrl,
                "Ann", null, "Boats in the harbour", new Date());
        DatabaseManager.getInstance().addOrUpdateItem(photo);
        LauncherActivity activity = FeedHost.startLauncher();

        // A 1000 ms hold opens the card's dialog. Its share button starts a chooser, and for a
        // card that chooser carries the item's text as plain text rather than the image.
        FeedHost.longPress(activity, FeedHost.card(activity, photo.getKey()));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_detail_share).performClick();
        Intent send = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals("text/plain", send.getType());
        assertEquals("Boats in the harbour", send.getStringExtra(Intent.EXTRA_TEXT));

        ItemDetailActivity.launchActivity(activity, photo);
        final ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        final View image = detail.findViewById(R.id.image);
        // The detail image loads asynchronously, so the long click must wait until the ImageView
        // has a drawable.
        FeedHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) image).getDrawable() != null;
            }
        });
        image.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first item of the dialog that the image's long click opens leads to an image share,
        // as the assertions below require.
        shadowOf(dialog).clickOnItem(0);
        send = chosen(shadowOf(detail).getNextStartedActivity());
        assertEquals("image/png", send.getType());
        // The EXTRA_STREAM uri points at a file named temporary_file.png whose bytes must match
        // the downloaded image exactly.
        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("temporary_file.png", shared.getName());
        assertArrayEquals(IOUtils.toByteArray(new URL(imageUrl)), IOUtils.toByteArray(new FileInputStream(shared)));
    }

    @Test
    public void reshareRetweetsOnTwitterAndUndoes() throws Exception {
        signInToTwitter();
        final LauncherActivity activity = FeedHost.startLauncher();
        dataService = FeedHost.startDataService();
        // The retweet is checked on item twitter_1002, which appears only once the Twitter refresh
        // has stored it.
        EventBus.getDefault().post(new RequestDataUpdateEvent(DataType.TWITTER));
        FeedHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DatabaseManager.getInstance().findBySourceId("twitter_1002") != null;
            }
        });
        Item tweet = DatabaseManager.getInstance().findBySourceId("twitter_1002");
        ItemDetailActivity.launchActivity(activity, tweet);
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        final View reshare = detail.findViewById(R.id.btn_detail_reshare);
        TextView counter = (TextView) detail.findViewById(R.id.reshare_count);
        // The counter starts at the count the server reported, 2.
        assertEquals("2", counter.getText().toString());

        // The click fills the icon and raises the counter to 3 before the request finishes. The
        // button stays disabled until the request completes, which is what the wait below detects.
        reshare.performClick();
        assertEquals(Paint.Style.FILL, iconStyle(reshare));
        assertEquals("3", counter.getText().toString());
        FeedHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reshare.isEnabled();
            }
        });
        assertTrue(DatabaseManager.getInstance().findBySourceId("twitter_1002").isUserOptionalActionPerformed());
        // Twitter counts the retweet too.
        EventBus.getDefault().post(new RequestDataUpdateEvent(DataType.TWITTER));
        // Another refresh stores the server's own count, which must now also be 3.
        FeedHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DatabaseManager.getInstance().findBySourceId("twitter_1002").getSecondaryActionCount() == 3;
            }
        });

        // A second click reverses the action: outline icon, counter back to 2, and once the button
        // is enabled again the stored flag is cleared.
        reshare.performClick();
        assertEquals(Paint.Style.STROKE, iconStyle(reshare));
        assertEquals("2", counter.getText().toString());
        FeedHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reshare.isEnabled() && !DatabaseManager.getInstance().findBySourceId("twitter_1002").isUserOptionalActionPerformed();
            }
        });
    }

    /** The sign-in TwitterLoginActivity runs, against the stand-in, which lets it straight through. */
    private void signInToTwitter() throws Exception {
        OAuthService oauth = TwitterUtil.createOAuthService(Constants.url(TwitterUtil.CALLBACK_URL));
        // This is the OAuth 1 flow. A request token is fetched, the authorization URL is opened,
        // the oauth_verifier is read from the redirect's Location, and that verifier is exchanged
        // for an access token.
        Token requestToken = oauth.getRequestToken();
        HttpURLConnection authorize = (HttpURLConnection) new URL(oauth.getAuthorizationUrl(requestToken)).openConnection();
        // Without this, the connection would follow the redirect to the callback URL, and the
        // Location header holding the verifier would be lost.
        authorize.setInstanceFollowRedirects(false);
        String verifier = Uri.parse(authorize.getHeaderField("Location")).getQueryParameter("oauth_verifier");
        // Stores the access token in the default shared preferences, where the app's Twitter calls
        // read it.
        TwitterUtil.storeAccessToken(PreferenceManager.getDefaultSharedPreferences(context),
                oauth.getAccessToken(requestToken, new Verifier(verifier)));
    }

    private static Paint.Style iconStyle(View iconButton) {
        // Reads the private paint of the button's drawable by reflection. FILL means a filled icon
        // and STROKE means an outline.
        return ReflectionHelpers.<Paint>getField(((ImageView) iconButton).getDrawable(), "paint").getStyle();
    }

    /** The intent the share sheet offers to the apps. */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share is expected as an ACTION_CHOOSER whose EXTRA_INTENT is an ACTION_SEND. Both
        // actions are asserted, so any other wrapping fails here.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** Whether the Feedly stand-in has the entry unread, asked with the token the app holds. */
    private boolean unreadOnFeedly(String entryId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.server().url() + "/v3/entries/" + entryId).openConnection();
        // Sends the token the app stored as the Authorization header, so the server answers for
        // the same user the app acts as.
        connection.setRequestProperty("Authorization", new AppSettings(context).getServiceToken(DataType.FEEDLY));
        // The check is a plain substring test, so any body without the exact text "unread":true
        // counts as read.
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8).contains("\"unread\":true");
    }
}
