/*
 * Tests RSS feeds managed in Settings › News. The add dialog writes a feed to DatabaseManager, the
 * enabled list toggles feeds and the remove list deletes them. After a pull-down, the launcher's
 * feed shows news only from feeds still enabled. open and ok drive a DialogPreference as a tap and
 * its OK button would, each idling the main looper 100 ms. Two more tests put a feed straight into
 * the database and post a news request.
 */
package com.larvalabs.flow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.larvalabs.flow.event.RequestDataUpdateEvent;
import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.model.RSSFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F12: RSS feeds added, enabled and removed in Settings › News, their entries shown as news cards. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedsTest {

    private ServiceController<DataService> dataService;

    @Before
    public void setUp() {
        // Pauses Choreographer frames for every test in this class; idling the looper still runs
        // posted tasks.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        if (dataService != null) {
            // Destroys the service a test started, so it does not carry into the next test.
            dataService.destroy();
        }
    }

    /** Opens the preference's dialog as a tap on it does. */
    private static AlertDialog open(DialogPreference preference) {
        // Preference.onClick is not public, so it is called reflectively; it shows the dialog the
        // way a tap does.
        ReflectionHelpers.callInstanceMethod(preference, "onClick");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Assumes the preference builds an AlertDialog.
        return (AlertDialog) preference.getDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static void addFeed(PreferenceFragment settings, String name, String url) {
        // The preference under this key must be a DialogPreference whose layout has the
        // new_feed_name and new_feed_url fields.
        AlertDialog dialog = open((DialogPreference) settings.findPreference("rss_add_dialog"));
        ((EditText) dialog.findViewById(R.id.new_feed_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.new_feed_url)).setText(url);
        ok(dialog);
    }

    private static List<String> feedsInDatabase() {
        List<String> feeds = new ArrayList<String>();
        for (RSSFeed feed : DatabaseManager.getInstance().getAllRssFeeds()) {
            // Disabled feeds get " (off)", so a single list comparison checks both the names and
            // the enabled state.
            feeds.add(feed.getName() + (feed.isEnabled() ? "" : " (off)"));
        }
        return feeds;
    }

    @Test
    public void feedsAddedEnabledAndRemovedInSettingsBringTheirNews() throws Exception {
        final LauncherActivity launcher = FeedHost.startLauncher();
        dataService = FeedHost.startDataService();
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        MultiSelectListPreference enabled = (MultiSelectListPreference) settings.findPreference("prefkey_rss");
        MultiSelectListPreference remove = (MultiSelectListPreference) settings.findPreference("prefkey_removerss");

        addFeed(settings, "Local News", Host.server().url() + "/news.xml");
        addFeed(settings, "Town Hall", Host.server().url() + "/townhall.xml");
        // Listed in database order, and both new feeds start enabled.
        assertEquals(Arrays.asList("Local News", "Town Hall"), feedsInDatabase());

        // New feeds are listed as enabled; unticking one disables it.
        AlertDialog dialog = open(enabled);
        assertTrue(dialog.getListView().isItemChecked(0));
        assertTrue(dialog.getListView().isItemChecked(1));
        // Unticks item 1, Town Hall; the change is saved only when OK is pressed.
        shadowOf(dialog).clickOnItem(1);
        ok(dialog);
        assertEquals(Arrays.asList("Local News", "Town Hall (off)"), feedsInDatabase());

        // "Remove Feeds" starts with nothing ticked; only the ticked feed goes.
        dialog = open(remove);
        // The remove list opens with nothing ticked every time, so a feed is deleted only by an
        // explicit tick.
        assertEquals(0, dialog.getListView().getCheckedItemCount());
        shadowOf(dialog).clickOnItem(1);
        ok(dialog);
        assertEquals(Collections.singletonList("Local News"), feedsInDatabase());
        // The remove list's entries are rebuilt after the deletion, leaving one feed.
        assertEquals(1, remove.getEntries().length);
        assertEquals(0, open(remove).getListView().getCheckedItemCount());

        activity.finish();
        // Town Hall is gone, so the two expected cards come from Local News, the same count
        // news.xml yields in the tests below.
        FeedHost.pullDown(launcher);
        FeedHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FeedHost.cardKeys(launcher).size() == 2;
            }
        });
        List<String> cards = new ArrayList<String>();
        for (String key : FeedHost.cardKeys(launcher)) {
            // Each card's first R.id.text view gives its headline, taken in the order the feed
            // shows the cards.
            cards.add(Host.texts(FeedHost.card(launcher, key), R.id.text).get(0));
        }
        assertTrue(cards.toString(), cards.get(0).startsWith("Market moves to the square"));
        assertTrue(cards.toString(), cards.get(1).startsWith("Bridge repainted in blue"));
    }

    @Test
    public void feedOnAHostWithoutDotsIsNamedAfterTheHost() throws Exception {
        // Replacing the address with "localhost" gives a host with no dots. The bridge item's
        // author is then expected as "localhost: Town", under a source id built from "news_", the
        // host and the item link.
        DatabaseManager.getInstance().addRSSFeed(new RSSFeed("Local", Host.server().url().replace("127.0.0.1", "localhost") + "/news.xml"));
        refreshNewsUntilCards(2);
        assertEquals("localhost: Town", DatabaseManager.getInstance().findBySourceId("news_localhosthttp://127.0.0.1/articles/bridge.html").getAuthor());
    }

    @Test
    public void entriesSharingAPubDateOrWithoutOneAreAllKept() throws Exception {
        DatabaseManager.getInstance().addRSSFeed(new RSSFeed("Digest", Host.server().url() + "/digest.xml"));
        // All four entries must become cards, although some share a pubDate and others have none.
        refreshNewsUntilCards(4);
    }

    /** Starts the launcher and DataService, asks for the news and waits until the feed shows count cards. */
    private void refreshNewsUntilCards(final int count) throws Exception {
        final LauncherActivity launcher = FeedHost.startLauncher();
        dataService = FeedHost.startDataService();
        // The request goes over the default EventBus, so it is posted only after the service
        // exists to receive it.
        EventBus.getDefault().post(new RequestDataUpdateEvent(DataService.DataType.NEWS));
        FeedHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FeedHost.cardKeys(launcher).size() == count;
            }
        });
    }
}
