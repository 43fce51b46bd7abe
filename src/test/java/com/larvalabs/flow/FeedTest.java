/*
 * Tests the feed page, the item detail screen and the data behind them. Items are either stored
 * directly with DatabaseManager or fetched by DataService from the server that Host.server()
 * returns. The results are then read from the feed's scroll view, the detail activity, the
 * scheduled alarms or that server. The helpers work together as follows: store builds article
 * items from a title, and cards reads the visible item cards in feed order. touch, tap and
 * pullDown dispatch MotionEvents to the scroll view and advance the main looper between them,
 * while waitFor polls a condition. startDataService takes the next service intent the application
 * recorded, so every test calls it only after starting the launcher.
 */
package com.larvalabs.flow;

import android.app.AlarmManager;
import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.larvalabs.flow.DataService.DataType;
import com.larvalabs.flow.event.OAuthLoginEvent;
import com.larvalabs.flow.event.RequestDataUpdateEvent;
import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.model.RSSFeed;
import com.larvalabs.flow.theme.ThemeUtils.PostType;
import com.larvalabs.widgets.PhysicalScrollView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feed page and the data behind it: F1-F6. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * One hour in milliseconds, used to space the timestamps of stored items.
     */
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    /** The unread Feedly entries of stubs/server/data/feedly.json, newest first. */
    private static final List<String> FEEDLY_UNREAD = Arrays.asList("Library extends its hours", "Harbour opens after repairs",
            "Ferry timetable changes");

    /**
     * The Robolectric application, used for settings, preferences, alarms and test-user setup.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Frames come with the fake clock, so a finger held on the scroller doesn't run frames forever.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void feedShowsUnreadItemsOfSelectedServicesNewestFirst() {
        long now = System.currentTimeMillis();
        // Timestamps are spaced by hours so that the newest-first order is unambiguous.
        store(DataType.FEEDLY, "Older article", now - 3 * HOUR, false);
        store(DataType.FEEDLY, "Newer article", now - HOUR, false);
        store(DataType.FEEDLY, "Read article", now, true);
        store(DataType.TWITTER, "Filtered out", now, false);
        // Types without a filter button are always shown.
        store(DataType.NEWS, "Town news", now - 2 * HOUR, false);
        // Only Feedly is selected. The Twitter item is dropped even though it is the newest, the
        // read Feedly item is dropped, and the NEWS item stays. Sorting by time then gives Newer
        // (now−1h), Town news (now−2h), Older (now−3h).
        new AppSettings(context).setFeedFilterListings(new ArrayList<String>(Arrays.asList("feedly")));

        LauncherActivity activity = Host.startLauncher().get();

        assertEquals(Arrays.asList("Newer article", "Town news", "Older article"), cards(activity));
    }

    @Test
    public void pullToRefreshLoadsEveryConnectedServiceAndStopsTheSpinner() throws Exception {
        connectFeedly();
        // Adds an RSS feed on the test server, so the refresh loads two services: Feedly and the
        // news feed.
        DatabaseManager.getInstance().addRSSFeed(new RSSFeed("Local News", Host.server().url() + "/news.xml"));
        LauncherActivity activity = Host.startLauncher().get();
        startDataService();
        // The header_profile view holds the private refreshing flag that the test reads by
        // reflection.
        final View spinner = activity.getImageScrollerFragment().getView().findViewById(R.id.header_profile);

        // The flag must be set as soon as the pull is released, then cleared once the loads
        // finish, which the wait below detects.
        pullDown(scrollView(activity));
        assertTrue((Boolean) ReflectionHelpers.getField(spinner, "refreshing"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !(Boolean) ReflectionHelpers.getField(spinner, "refreshing");
            }
        });

        // The news cards show title and description together in one text, while the Feedly cards
        // show only the title.
        assertEquals(Arrays.asList("Market moves to the square From January the weekly market is held on the main square.",
                "Bridge repainted in blue The old bridge was repainted in blue over the weekend.",
                "Library extends its hours", "Harbour opens after repairs", "Ferry timetable changes"), cards(activity));
    }

    @Test
    public void loginRefreshesThatServiceWithoutPulling() throws Exception {
        final LauncherActivity activity = Host.startLauncher().get();
        startDataService();
        // FeedsActivity is set up before the login event is posted, so the event arrives while it
        // exists.
        Robolectric.buildActivity(FeedsActivity.class).setup();
        // What the Feedly login stores before it reports success.
        connectFeedly();

        // A successful OAuthLoginEvent for Feedly alone must fill the feed, with no pull and no
        // data request posted by the test.
        EventBus.getDefault().post(new OAuthLoginEvent(DataType.FEEDLY, true, null));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !cards(activity).isEmpty();
            }
        });

        assertEquals(FEEDLY_UNREAD, cards(activity));
    }

    @Test
    public void alarmRefreshesThroughTheReceiverUnlessOnlyOnPull() throws Exception {
        // The application has just scheduled its alarms: due a little later, not already past.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The alarm is found by the action of its saved intent; alarm returns null when none
        // matches.
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(alarms, "RunUpdate-allServices");
        assertTrue(alarm.triggerAtTime > SystemClock.elapsedRealtime());
        connectFeedly();
        final LauncherActivity activity = Host.startLauncher().get();
        ServiceController<DataService> service = startDataService();

        // Firing the alarm and idling the looper runs its receiver, which should start DataService
        // with EXTRA_SERVICE set to SERVICE_ALL.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DataService.SERVICE_ALL, started.getStringExtra(AppSettings.EXTRA_SERVICE));
        // Hands the receiver's intent to the already created service under start id 2, since id 1
        // was used when the service was started.
        service.withIntent(started).startCommand(0, 2);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !cards(activity).isEmpty();
            }
        });
        assertEquals(FEEDLY_UNREAD, cards(activity));

        // "Only on pull to refresh"
        new AppSettings(context).scheduleSingleAlarmForAllServices(context, Long.MAX_VALUE);
        assertNull(alarm(alarms, "RunUpdate-allServices"));
    }

    @Test
    public void tappingACardOpensTheItemOrItsApp() {
        Item article = store(DataType.FEEDLY, "Harbour opens", System.currentTimeMillis(), false);
        LauncherActivity activity = Host.startLauncher().get();

        // A single tap with the default setting opens ItemDetailActivity, whose title and WebView
        // data come from the stored item.
        tap(activity, article, false);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        ItemDetailActivity detailActivity = Robolectric.buildActivity(ItemDetailActivity.class, detail).setup().get();
        assertEquals("Harbour opens", ((TextView) detailActivity.findViewById(R.id.title)).getText().toString());
        assertTrue(shadowOf((WebView) detailActivity.findViewById(R.id.full_article))
                .getLastLoadDataWithBaseURL().data.contains("<p>Harbour opens, <b>content</b></p>"));

        // commit writes synchronously, so the preference is in place before the next tap reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(new AppSettings(context).getOpenDirectlyInAppKey(DataType.FEEDLY), true).commit();
        tap(activity, article, false);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // With open-directly set, the tap views the item's app link, which is built from the slug
        // of "Harbour opens".
        assertEquals("app://post/harbour-opens", view.getDataString());
    }

    @Test
    public void detailShowsTextPostsAndPhotos() {
        Item text = new Item(DataType.NEWS, "t", PostType.TEXT, "http://example.com/t", null, "Ann", null,
                "Short news", new Date());
        DatabaseManager.getInstance().addOrUpdateItem(text);
        ItemDetailActivity textDetail = detail(text);
        // A TEXT post puts its text into body_large, not body.
        assertEquals("Short news", ((TextView) textDetail.findViewById(R.id.body_large)).getText().toString());

        Item photo = new Item(DataType.NEWS, "p", PostType.PHOTO, "http://example.com/p",
                Host.server().url() + "/images/harbour.png", "Ann", null, "A harbour", new Date());
        // A 64×48 image: the view's height must follow the same aspect ratio, for example a 320 px
        // wide view gives 320*48/64 = 240.
        photo.setImageWidth(64);
        photo.setImageHeight(48);
        DatabaseManager.getInstance().addOrUpdateItem(photo);
        ItemDetailActivity photoDetail = detail(photo);
        // Lets the image download and decode before the drawable is checked.
        Host.settle();
        ImageView image = (ImageView) photoDetail.findViewById(R.id.image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertEquals(image.getWidth() * 48 / 64, image.getHeight());
        assertEquals("A harbour", ((TextView) photoDetail.findViewById(R.id.body)).getText().toString());
    }

    @Test
    public void portraitVideoKeepsItsShape() {
        Item video = new Item(DataType.FEEDLY, "clip", PostType.PHOTO, "http://example.com/clip",
                Host.server().url() + "/images/harbour.png", "Ann", null, "A clip", new Date());
        // A PHOTO item with a video URL, so the detail screen sets up a media player for it.
        video.setVideoUrl("http://example.com/clip.mp4");
        DatabaseManager.getInstance().addOrUpdateItem(video);
        ItemDetailActivity activity = detail(video);
        ItemDetailActivity.ViewHolder holder = ReflectionHelpers.getField(activity, "viewHolder");

        // A portrait video of 360×640 is reported directly to the view holder.
        holder.onVideoSizeChanged(null, 360, 640);

        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The height is scaled to the full screen width, for example 360 px wide gives 360*640/360
        // = 640.
        assertEquals(screenWidth * 640 / 360, holder.videoTv.getLayoutParams().height);
        activity.onDestroy();
        // Destroying the activity must take the media player to its END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(holder.mediaPlayer).getState());
    }

    @Test
    public void animatedGifSentWithNoLengthIsShownAndKeptForSharing() throws Exception {
        // The image is fetched from the /chunked/ path, which per the test name sends no length.
        // The file saved for sharing must still equal the plain /images/ copy byte for byte.
        Item gif = new Item(DataType.NEWS, "g", PostType.PHOTO, "http://example.com/g",
                Host.server().url() + "/chunked/images/lamp.gif", "Ann", null, "A lamp", new Date());
        DatabaseManager.getInstance().addOrUpdateItem(gif);
        final View image = detail(gif).findViewById(R.id.image);
        // The image view becomes enabled only once the gif is loaded, so the file check must wait
        // for that.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return image.isEnabled();
            }
        });
        assertArrayEquals(IOUtils.toByteArray(new URL(Host.server().url() + "/images/lamp.gif")),
                FileUtils.readFileToByteArray(new File(Environment.getExternalStorageDirectory(), "temporary_file.gif")));
    }

    @Test
    public void doubleTapLikesOnTheServiceAndTheDetailHeartUnlikes() throws Exception {
        connectFeedly();
        final LauncherActivity activity = Host.startLauncher().get();
        startDataService();
        EventBus.getDefault().post(new RequestDataUpdateEvent(DataType.FEEDLY));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !cards(activity).isEmpty();
            }
        });
        final Item harbour = DatabaseManager.getInstance().findBySourceId("feedly_entry-1");

        // Two taps in quick succession act as a double tap, which likes the item.
        tap(activity, harbour, true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DatabaseManager.getInstance().findBySourceId("feedly_entry-1").isUserLiked();
            }
        });
        // The like must reach the server as the entry being saved, and the card must then show its
        // liked badge.
        assertTrue(savedOnFeedly("entry-1"));
        assertEquals(View.VISIBLE, scrollView(activity).getItemView(harbour.getKey()).findViewById(R.id.liked).getVisibility());

        ItemDetailActivity detail = detail(harbour);
        final View heart = detail.findViewById(R.id.btn_detail_like);
        // The detail heart stays disabled while the unlike request is in flight, and once it is
        // enabled again both the database and the server show the item unliked.
        heart.performClick();
        assertFalse(heart.isEnabled());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return heart.isEnabled();
            }
        });
        assertFalse(DatabaseManager.getInstance().findBySourceId("feedly_entry-1").isUserLiked());
        assertFalse(savedOnFeedly("entry-1"));
    }

    // ---- helpers ----

    private static Item store(DataType type, String title, long time, boolean read) {
        // The slug replaces only spaces: "Harbour opens" becomes "harbour-opens". It serves as the
        // item id and in both the web link and the app link.
        String slug = title.toLowerCase().replace(' ', '-');
        Item item = new Item(type, slug, PostType.ARTICLE, "http://example.com/" + slug, "app://post/" + slug, null,
                "Ann", null, title, "<p>" + title + ", <b>content</b></p>", new Date(time));
        item.setRead(read);
        DatabaseManager.getInstance().addOrUpdateItem(item);
        return item;
    }

    /** The detail screen of the item, as the feed's activity opens it. */
    private ItemDetailActivity detail(Item item) {
        // A plain activity stands in as the starter, so the intent that launchActivity records can
        // be taken from its shadow.
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        ItemDetailActivity.launchActivity(feed, item);
        Intent intent = shadowOf(feed).getNextStartedActivity();
        return Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
    }

    private void connectFeedly() throws Exception {
        DataType.FEEDLY.getService().setupTestUser(context);
    }

    /** Starts DataService the way the system does for the app's startService. */
    private ServiceController<DataService> startDataService() {
        // Takes the next recorded service intent whatever its component, so the first service the
        // app queued is the one that gets built.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(DataService.class, intent).create().startCommand(0, 1);
    }

    private static PhysicalScrollView scrollView(LauncherActivity activity) {
        return (PhysicalScrollView) activity.getImageScrollerFragment().getView().findViewById(R.id.scroll_view);
    }

    /** The texts of the cards the feed's scroll view shows, in feed order. */
    private static List<String> cards(LauncherActivity activity) {
        PhysicalScrollView scrollView = scrollView(activity);
        List<String> cards = new ArrayList<String>();
        // Walks the adapter's identities in order and looks each card up in the scroll view by its
        // key.
        IdentityList list = activity.getImageScrollerFragment().getAdapter().getIdentityList();
        for (int i = 0; i < list.size(); i++) {
            Identity identity = list.get(i);
            View card = scrollView.getItemView(identity.key);
            // Skips cards that have no view or are not visible, as well as keys without the
            // dbitem_ prefix such as the header.
            if (card == null || card.getVisibility() != View.VISIBLE || !identity.key.startsWith("dbitem_")) {
                continue;
            }
            TextView text = (TextView) card.findViewById(R.id.text);
            if (text == null) {
                // Some card layouts have no R.id.text view, and their text is read from tv_title
                // instead.
                text = (TextView) card.findViewById(R.id.tv_title);
            }
            cards.add(text.getText().toString());
        }
        return cards;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Settles at most 20 times, then asserts once more, so a condition that never becomes true
        // fails the test.
        for (int i = 0; i < 20 && !condition.call(); i++) {
            Host.settle();
        }
        assertTrue(condition.call());
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        // Every event of one gesture shares its downTime. Recycling after dispatch returns the
        // event to MotionEvent's pool.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void pullDown(PhysicalScrollView scrollView) {
        long down = SystemClock.uptimeMillis();
        // The gesture goes down at y=100 and moves in 30 px steps through 130, 160, … 400, ten
        // moves each 16 ms apart, then lifts at 400.
        touch(scrollView, down, MotionEvent.ACTION_DOWN, 160, 100);
        for (int y = 130; y <= 400; y += 30) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            touch(scrollView, down, MotionEvent.ACTION_MOVE, 160, y);
        }
        touch(scrollView, down, MotionEvent.ACTION_UP, 160, 400);
    }

    /** Taps the item's card once, or twice in quick succession. */
    private static void tap(LauncherActivity activity, Item item, boolean twice) {
        PhysicalScrollView scrollView = scrollView(activity);
        View card = scrollView.getItemView(item.getKey());
        float x = card.getLeft() + card.getWidth() / 2f;
        // translationY is included because the scroller may shift a card from its laid-out
        // position.
        float y = card.getTop() + card.getTranslationY() + card.getHeight() / 2f;
        // Each tap is held down for 50 ms and followed by a 50 ms gap, so two taps fall close
        // enough together to count as one double tap.
        for (int i = 0; i < (twice ? 2 : 1); i++) {
            long down = SystemClock.uptimeMillis();
            touch(scrollView, down, MotionEvent.ACTION_DOWN, x, y);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            touch(scrollView, down, MotionEvent.ACTION_UP, x, y);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        Host.settle();
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches on the action of the intent saved in the alarm's PendingIntent.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Whether the replacement Feedly server has the entry in the user's saved tag. */
    private boolean savedOnFeedly(String entryId) throws Exception {
        String token = new AppSettings(context).getServiceToken(DataType.FEEDLY);
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.server().url()
                + "/v3/entries/" + entryId).openConnection();
        connection.setRequestProperty("Authorization", token);
        InputStream in = connection.getInputStream();
        // The \A delimiter makes the Scanner return the whole body as a single token.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // An entry counts as saved when the body mentions the global.saved tag anywhere.
        return body.contains("global.saved");
    }
}
