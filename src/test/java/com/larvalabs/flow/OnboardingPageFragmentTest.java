/*
 * Checks the onboarding pages under Robolectric by hosting an OnboardingPageFragment, made with
 * newInstance, in the content view of a bare FragmentActivity and then reading its label and
 * button texts. The first test walks five page types using parallel arrays of welcome strings and
 * display names. For every page but Facebook it checks the connect text and the disconnect text
 * that follows setConnected(true). The second test connects a page, recreates the activity and
 * finds the restored fragment by its tag to check the text survived.
 */
package com.larvalabs.flow;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OnboardingPageFragmentTest {

    @Test
    public void eachServicePageShowsItsWelcomeTextAndConnectButton() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The three arrays are parallel: index i of pages, welcomes and names describes the same
        // service, so a new page must go into all three at the same position.
        OnboardingPageFragment.PageType[] pages = {OnboardingPageFragment.PageType.FACEBOOK, OnboardingPageFragment.PageType.TWITTER,
                OnboardingPageFragment.PageType.TUMBLR, OnboardingPageFragment.PageType.FEEDLY, OnboardingPageFragment.PageType.INSTAGRAM};
        int[] welcomes = {R.string.welcome_facebook, R.string.welcome_twitter, R.string.welcome_tumblr, R.string.welcome_feedly, R.string.welcome_instagram};
        String[] names = {"Facebook", "Twitter", "Tumblr", "Feedly", "Instagram"};
        for (int i = 0; i < pages.length; i++) {
            OnboardingPageFragment page = OnboardingPageFragment.newInstance(pages[i]);
            // commitNow runs the replace synchronously, so getView is non-null on the next line;
            // each round replaces the previous page in the same container.
            host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commitNow();
            View view = page.getView();
            assertEquals(host.getString(welcomes[i]), ((TextView) view.findViewById(R.id.label)).getText().toString());
            TextView button = (TextView) view.findViewById(R.id.btn);
            assertEquals(View.VISIBLE, button.getVisibility());
            if (pages[i] == OnboardingPageFragment.PageType.FACEBOOK) {
                // the SDK's login button writes its own text
                assertEquals("Log in with Facebook", button.getText().toString());
                continue;
            }
            assertEquals("Connect " + names[i], button.getText().toString());

            // setConnected changes the text of the same TextView in place, e.g. "Connect Twitter"
            // becomes "Disconnect Twitter".
            page.setConnected(true);
            assertEquals("Disconnect " + names[i], button.getText().toString());
        }
    }

    @Test
    public void aConnectedPageStillOffersDisconnectAfterRotation() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        OnboardingPageFragment page = OnboardingPageFragment.newInstance(OnboardingPageFragment.PageType.TWITTER);
        // The "page" tag is how the fragment is found again after recreation, because the manager
        // then holds a new fragment instance rather than the page object.
        controller.get().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page, "page").commitNow();
        page.setConnected(true);

        // recreate tears down and rebuilds the activity as a rotation would, so the connected
        // state must come back through whatever the fragment keeps across recreation.
        controller.recreate();
        OnboardingPageFragment restored = (OnboardingPageFragment) controller.get().getSupportFragmentManager().findFragmentByTag("page");
        assertEquals("Disconnect Twitter", ((TextView) restored.getView().findViewById(R.id.btn)).getText().toString());
    }
}
