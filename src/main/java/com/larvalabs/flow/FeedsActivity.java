/*
 * Hosts the feeds fragment and acts as its listener, turning each service button press into either
 * a sign-out or the start of a login activity. A sign-out clears stored credentials, relabels the
 * button when the fragment is visible and sends an analytics event. Login results arrive later as
 * bus events on the main thread, where a success relabels the button and posts a data update
 * request for that service. The activity registers with the default event bus in onCreate and
 * unregisters in onDestroy, so it gets events only between those two calls.
 */
package com.larvalabs.flow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.larvalabs.flow.event.InstagramLoginEvent;
import com.larvalabs.flow.event.OAuthLoginEvent;
import com.larvalabs.flow.event.RequestDataUpdateEvent;
import com.larvalabs.flow.fragments.FeedsFragment;
import com.larvalabs.flow.instagram.InstagramUtils;
import com.larvalabs.flow.instagram.LoginActivity;
import com.larvalabs.flow.service.FeedlyService;
import com.larvalabs.flow.service.FlowService;
import com.larvalabs.flow.service.InstagramService;
import com.larvalabs.flow.service.RedditService;
import com.larvalabs.flow.service.TumblrService;
import com.larvalabs.flow.service.TwitterService;

import de.greenrobot.event.EventBus;

import org.apache.commons.lang3.StringUtils;

public class FeedsActivity extends FragmentActivity implements FeedsFragment.FeedsFragmentListener {

    protected FeedsFragment mFeedsFragment;
    /**
     * Static, so it is replaced with the default preferences each time an instance is created; the
     * Twitter handler passes it to TwitterUtil.
     */
    protected static SharedPreferences mSharedPreferences;
    private AppSettings mSettings;

    private boolean haveRunFacebookLoginRefreshEvent = false;

    // TODO: move feed info map to FeedsFragment?
    public enum FeedType {
        /**
         * Each constant pairs one service instance with the activity that logs into it. The
         * instance is created once, when the enum is initialized, and is shared by every user of
         * the constant. TWITTER and INSTAGRAM carry no login class because their click handlers
         * start their own login activities directly.
         */
        TWITTER(new TwitterService(), null),
        TUMBLR(new TumblrService(), TumblrLoginActivity.class),
        FEEDLY(new FeedlyService(), FeedlyLoginActivity.class),
        REDDIT(new RedditService(), RedditLoginActivity.class),
        INSTAGRAM(new InstagramService(), null),
        /**
         * Uses the empty constructor, so both its service and its login class are null, and
         * getFeedService() returns null for it.
         */
        NOTIFICATIONS();

        FlowService feedService;

        // todo: move to inside services
        Class<? extends FragmentActivity> loginActivity;

        FeedType() {
        }

        FeedType(FlowService feedService, Class<? extends FragmentActivity> loginActivity) {
            this.feedService = feedService;
            this.loginActivity = loginActivity;
        }

        public FlowService getFeedService() {
            return feedService;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mSettings = new AppSettings(this);

        // Lifts all StrictMode checks on this thread, so disk or network work done on the main
        // thread is neither flagged nor penalized.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Each registration here must be matched by the unregister call in onDestroy.
        EventBus.getDefault().register(this);

        // initFeedsFragment must run first because init adds mFeedsFragment. A subclass that
        // overrides it must assign the field, or the transaction is given a null fragment.
        initFeedsFragment();
        init();
    }

    // hook point for subclasses
    protected void initFeedsFragment() {
        mFeedsFragment = FeedsFragment.newInstance(true);
    }

    protected void init() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The "feeds" tag lets the fragment manager find this fragment again by tag.
        ft.add(R.id.content, mFeedsFragment, "feeds");
        ft.commit();
    }

    /**
     * Starts a new FeedsActivity from the given activity, with no extras.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, FeedsActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();


    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    // called by FeedsFragment
    @Override
    public void onFeedsFragmentDismiss() {

    }

    @Override
    public void onTwitterBtnClick() {
        // Toggle: when TwitterUtil reports a connection, it is disconnected in place. Otherwise
        // TwitterLoginActivity is launched, and its outcome is handled elsewhere rather than here.
        if (TwitterUtil.isTwitterConnected(mSharedPreferences)) {
            TwitterUtil.disconnectTwitter(mSharedPreferences);
            // The label changes only while the fragment is visible, but the analytics event below
            // is sent either way.
            if (mFeedsFragment.isVisible()) {
                mFeedsFragment.updateFeedBtnLabel(FeedType.TWITTER, false);
            }
            mFeedsFragment.sendFeedAnalyticsEvent("Twitter-OUT");
        } else {
            Intent intent = new Intent("login", null, this, TwitterLoginActivity.class);
            this.startActivity(intent);
        }
    }

    // handle tumblr button bar click
    @Override
    public void onTumblrBtnClick() {
        // TODO: factor this down into a more general oauth services handler.
        DataService.DataType dataType = FeedType.TUMBLR.getFeedService().getType();
        // A stored service key for the service's data type means the user is signed in, so this
        // press signs out; with no key it starts a login.
        if (mSettings.hasServiceKey(dataType)) {
            // purge cookies to start a new auth session
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            // removeAllCookie clears every WebView cookie the app holds, not only this service's,
            // so the next login page starts without a saved session.
            cookieManager.removeAllCookie();

            // delete stored credentials
            mSettings.removeServiceTokenSecretAndExtras(dataType);

            // update button
            if (mFeedsFragment.isVisible()) {
                mFeedsFragment.updateFeedBtnLabel(FeedType.TUMBLR, false);
            }

            mFeedsFragment.sendFeedAnalyticsEvent("Tumblr-OUT");

        } else {

            // TODO: move alot of this to login?
            // TODO: use this for all oauth services...
            Intent intent = new Intent("login", null, this, FeedType.TUMBLR.loginActivity);
            // The intent has action "login" and no data URI; its target is the loginActivity
            // stored on the enum constant.
            this.startActivity(intent);
        }
    }

    // handle feedly button bar click
    @Override
    public void onFeedlyBtnClick() {
        // TODO: factor this down into a more general oauth services handler.
        DataService.DataType dataType = FeedType.FEEDLY.getFeedService().getType();
        // Same flow as the Tumblr handler, keyed on the Feedly data type and reporting
        // "Feedly-OUT".
        if (mSettings.hasServiceKey(dataType)) {
            // purge cookies to start a new auth session
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();

            // delete stored credentials
            mSettings.removeServiceTokenSecretAndExtras(dataType);

            // update button
            if (mFeedsFragment.isVisible()) {
                mFeedsFragment.updateFeedBtnLabel(FeedType.FEEDLY, false);
            }

            mFeedsFragment.sendFeedAnalyticsEvent("Feedly-OUT");

        } else {

            // TODO: move alot of this to login?
            // TODO: use this for all oauth services...
            Intent intent = new Intent("login", null, this, FeedType.FEEDLY.loginActivity);
            this.startActivity(intent);

        }
    }

    // handle reddit button bar click
    @Override
    public void onRedditBtnClick() {
        // TODO: factor this down into a more general oauth services handler.
        DataService.DataType dataType = FeedType.REDDIT.getFeedService().getType();
        // Same flow as the Tumblr handler, keyed on the Reddit data type and reporting
        // "Reddit-OUT".
        if (mSettings.hasServiceKey(dataType)) {
            // purge cookies to start a new auth session
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();

            // delete stored credentials
            mSettings.removeServiceTokenSecretAndExtras(dataType);

            // update button
            if (mFeedsFragment.isVisible()) {
                mFeedsFragment.updateFeedBtnLabel(FeedType.REDDIT, false);
            }

            mFeedsFragment.sendFeedAnalyticsEvent("Reddit-OUT");

        } else {

            // TODO: move alot of this to login?
            // TODO: use this for all oauth services...
            Intent intent = new Intent("login", null, this, FeedType.REDDIT.loginActivity);
            this.startActivity(intent);

        }
    }

    @Override
    public void onInstagramBtnClick() {

        // A null access token means the user is not signed in, so the login activity opens. Any
        // other token is cleared instead, and unlike the OAuth handlers no cookies are purged.
        if (InstagramUtils.getAccessToken(this) == null) {
            Intent intent = new Intent("login", null, this, LoginActivity.class);
            startActivity(intent);
        } else {
            InstagramUtils.clearAccessToken(this);

            if(mFeedsFragment.isVisible()) {
                mFeedsFragment.updateFeedBtnLabel(FeedType.INSTAGRAM, false);
            }

            mFeedsFragment.sendFeedAnalyticsEvent("Instagram-OUT");
        }
    }

    /**
     * EventBus calls this on the main thread for each posted OAuthLoginEvent; the event's service
     * type maps to its button through onboardingFeedType.
     */
    public void onEventMainThread(OAuthLoginEvent event) {
        FeedType onboardingFeedType = event.serviceType.onboardingFeedType;
        if (event.loginSucceeded) {
            if (mFeedsFragment.isVisible()) {
                mFeedsFragment.updateFeedBtnLabel(onboardingFeedType, true);
            }
            onDataServiceConnected(event.serviceType);
        } else if (event.loginException != null) {
            Toast.makeText(this, StringUtils.capitalize(event.serviceType.getServiceId()) + " error: " + event.loginException.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, StringUtils.capitalize(event.serviceType.getServiceId()) + " error, please try later.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only a success does anything; a failed Instagram login is logged and shows no toast.
     */
    public void onEventMainThread(InstagramLoginEvent event) {
        Util.log("Got IG login event: " + event.loginSucceeded);
        if (event.loginSucceeded) {
            onDataServiceConnected(DataService.DataType.INSTAGRAM);
        }
    }

    /**
     * Posts a RequestDataUpdateEvent for the given type to whichever subscriber handles it;
     * nothing here waits for the refresh.
     */
    private void onDataServiceConnected(DataService.DataType type) {
        EventBus.getDefault().post(new RequestDataUpdateEvent(type));
    }

}
