/*
 * Drives the feed-service buttons end to end. The launcher and DataService start first, so a
 * connected service has a feed to fill. Each button click starts a sign-in screen, which signIn
 * completes against the replacement server. waitForCard then polls the launcher's scroller until
 * that service's author appears, and again after disconnecting until it is gone. waitFor is the
 * shared polling loop: it pumps the main looper and sleeps so real background threads can
 * progress, and it fails after ten seconds.
 */
package com.larvalabs.flow;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.theme.ThemeUtils;
import com.larvalabs.flow.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedsActivityTest {

    /** The launcher with the DataService the application starts, as on a device. */
    public static LauncherActivity startLauncherWithDataService() {
        LauncherActivity launcher = Host.startLauncher().get();
        // The service is built and only created, not started with an intent or bound.
        Robolectric.buildService(DataService.class).create();
        return launcher;
    }

    /**
     * Runs the sign-in screen the activity started: the page the WebView loads sends the browser
     * on (fetched without following), and the WebView hands the redirect to the screen.
     */
    public static void signIn(Activity from) throws Exception {
        // Consumes the intent the last button click started. A second call would return the next
        // started intent, not this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is resolved from the intent's component, so whichever screen the button chose
        // is built. The cast then requires it to be a WebLoginActivity. setup() carries it through
        // create, start and resume.
        final WebLoginActivity login = (WebLoginActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // The WebView's first URL may be loaded after setup returns, so this polls until one is
        // recorded.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(login.webView).getLastLoadedUrl() != null;
            }
        });
        // The shadow WebView records URLs without fetching them, so the test opens the connection
        // to the server itself.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(login.webView).getLastLoadedUrl()).openConnection();
        // Not following redirects keeps the 302 and its Location header visible, and the assertion
        // below demands exactly that status.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        WebView webView = login.webView;
        // Handing the Location to the client stands in for the WebView navigating there. True
        // means the client took the URL over, and the screen is then expected to finish itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }

    /** Runs the main looper until the condition holds, letting background threads work meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds of wall time from the first call.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any pumping, so one that already holds returns without
        // idling the looper.
        while (System.currentTimeMillis() < end && !condition.call()) {
            // Each round advances the main looper's clock by 20 ms and runs what is due, then
            // sleeps 10 ms of real time for other threads.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Checks once more after the loop, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(condition.call());
    }

    /** Waits until the feed shows (or no longer shows) a card by this author, named as the theme writes it. */
    public static void waitForCard(final LauncherActivity launcher, String author, final boolean shown) throws Exception {
        // Themes may rewrite titles. Passing the author through the same processor makes the
        // expected name match the drawn text, and a null processor means the author is drawn as
        // given.
        StringUtils.TextProcessor processor = ThemeUtils.getTitleProcessorForTheme(new AppSettings(launcher).getCurrentTheme(), true);
        final String name = processor == null ? author : processor.process(author);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // With shown false this waits for absence: it holds as soon as no visible card
                // carries the name.
                return shownNames(launcher.getImageScrollerFragment().getView()).contains(name) == shown;
            }
        });
    }

    /** The author names of the cards on screen (the scroller keeps released cards hidden). */
    private static List<String> shownNames(View root) {
        List<String> names = new ArrayList<String>();
        // isShown needs the view and every ancestor to be visible, so hidden cards drop out. Any
        // view with this id is cast to TextView.
        if (root.getId() == R.id.profile_name && root.isShown()) {
            names.add(((TextView) root).getText().toString());
        }
        // Recursion is depth-first, so names come out in layout order.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                names.addAll(shownNames(((ViewGroup) root).getChildAt(i)));
            }
        }
        return names;
    }

    @Test
    public void eachServiceButtonSignsInBringsItsItemsAndSignsOut() throws Exception {
        final LauncherActivity launcher = startLauncherWithDataService();
        ActivityController<FeedsActivity> controller = Robolectric.buildActivity(FeedsActivity.class).setup();
        FeedsActivity feeds = controller.get();
        // The three arrays are parallel. For example, index 3 pairs btn_reddit with the label
        // "Reddit" and the expected card author "trader".
        int[] buttons = {R.id.btn_twitter, R.id.btn_tumblr, R.id.btn_feedly, R.id.btn_reddit, R.id.btn_instagram};
        String[] names = {"Twitter", "Tumblr", "Feedly", "Reddit", "Instagram"};
        String[] authors = {"Harbour Watch", "harbourphotos", "Local News", "trader", "Harbour Cam"};
        for (int i = 0; i < buttons.length; i++) {
            Button button = (Button) feeds.findViewById(buttons[i]);
            assertEquals("Connect " + names[i], button.getText().toString());
            button.performClick();
            // Pausing before sign-in and resuming after it mirrors the screen being left and
            // returned to. The label check after resume depends on that cycle.
            controller.pause();
            signIn(feeds);
            controller.resume();
            assertEquals("Disconnect " + names[i], button.getText().toString());
            waitForCard(launcher, authors[i], true);

            // Clicking a connected service disconnects it without a sign-in screen. The label
            // changes at once, while the card disappears later.
            button.performClick();
            assertEquals("Connect " + names[i], button.getText().toString());
            waitForCard(launcher, authors[i], false);
        }
    }

    @Test
    public void redditSignedInElsewhereShowsDisconnectOnReturn() {
        ActivityController<FeedsActivity> controller = Robolectric.buildActivity(FeedsActivity.class).setup();
        Button reddit = (Button) controller.get().findViewById(R.id.btn_reddit);
        assertEquals("Connect Reddit", reddit.getText().toString());
        controller.pause();
        // The token is stored while the screen is paused, as if sign-in happened elsewhere. Only
        // the following resume can pick it up.
        new AppSettings(controller.get()).setServiceToken(DataService.DataType.REDDIT, "token");
        controller.resume();
        assertEquals("Disconnect Reddit", reddit.getText().toString());
    }
}
