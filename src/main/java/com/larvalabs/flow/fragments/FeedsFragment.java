/*
 * Shows a list of connect buttons for several feed services and labels each one as connect or
 * disconnect based on stored credentials. Taps are forwarded to the hosting activity. onAttach
 * must run first, because it captures the listener, the default shared preferences and the
 * AppSettings that onViewCreated and refreshFeedsStatus read. onViewCreated binds the buttons and
 * records the initial connection flags. Each onResume then re-checks every service, relabels only
 * the ones whose state changed, and sends an analytics event when a service has become connected.
 * Standalone mode hides the dismiss button and changes the title and the analytics category.
 */
package com.larvalabs.flow.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.FeedsActivity.FeedType;
import com.larvalabs.flow.FlowApplication;
import com.larvalabs.flow.R;
import com.larvalabs.flow.TwitterUtil;
import com.larvalabs.flow.instagram.InstagramUtils;

public class FeedsFragment extends Fragment implements View.OnClickListener {
    /**
     * Key for the mode flag in the fragment arguments; the label keys below are Bundle keys used
     * for saved instance state.
     */
    private static final String ARG_STANDALONE_MODE = "standalone_mode";
    private static final String ARG_FACEBOOK_BTN_LABEL = "facebook_btn_label";
    private static final String ARG_TWITTER_BTN_LABEL = "twitter_btn_label";
    private static final String ARG_TUMBLR_BTN_LABEL = "tumblr_btn_label";
    private static final String ARG_FEEDLY_BTN_LABEL = "feedly_btn_label";
    private static final String ARG_INSTAGRAM_BTN_LABEL = "instagram_btn_label";

    /**
     * Stays false unless the arguments say otherwise, so a fragment built with the bare
     * constructor behaves as onboarding.
     */
    private boolean isStandaloneMode;
    private FeedsFragmentListener mListener;
    private SharedPreferences mSharedPreferences;

    private Button mTwitterBtn, mTumblrBtn, mFeedlyBtn, mRedditBtn, mInstagramBtn, mDismissBtn;
    /**
     * Cache of the text last pushed to each button by the label setters, written into the saved
     * state.
     */
    private String mFacebookBtnLabel, mTwitterBtnLabel, mTumblrBtnLabel, mFeedlyBtnLabel, mInstagramBtnLabel, mRedditBtnLabel;

    /**
     * Last known connection state per service; refreshFeedsStatus compares fresh values against
     * these to detect changes.
     */
    boolean mTwitterConnected;
    boolean mTumblrConnected;
    boolean mFeedlyConnected;
    boolean mRedditConnected;
    boolean mInstagramConnected;
    private AppSettings mSettings;

    public FeedsFragment() {
        // Required empty public constructor
    }

    /**
     * The mode goes into the arguments Bundle rather than a field, so the framework restores it
     * when it recreates the fragment through the empty constructor.
     */
    public static FeedsFragment newInstance(boolean standaloneMode) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_STANDALONE_MODE, standaloneMode);
        FeedsFragment feedsFragment = new FeedsFragment();
        feedsFragment.setArguments(args);
        return feedsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isStandaloneMode = getArguments().getBoolean(ARG_STANDALONE_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_feeds, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView title = (TextView) view.findViewById(R.id.title);
        if (isStandaloneMode) {
            title.setText(getString(R.string.feeds_standalone_title));
        } else {
            // The onboarding title string is parsed with Html.fromHtml, so it may contain markup;
            // only this mode gets the welcome background.
            title.setText(Html.fromHtml(getString(R.string.feeds_title)));
            view.setBackgroundResource(R.drawable.fragment_welcome_bg);
        }

        mTwitterBtn = (Button) view.findViewById(R.id.btn_twitter);
        mTumblrBtn = (Button) view.findViewById(R.id.btn_tumblr);
        mFeedlyBtn = (Button) view.findViewById(R.id.btn_feedly);
        mRedditBtn = (Button) view.findViewById(R.id.btn_reddit);
        mInstagramBtn = (Button) view.findViewById(R.id.btn_instagram);
        // The dismiss button has the generic id btn, which onClick handles through its default
        // branch.
        mDismissBtn = (Button) view.findViewById(R.id.btn);

        mTwitterBtn.setOnClickListener(this);
        mTumblrBtn.setOnClickListener(this);
        mFeedlyBtn.setOnClickListener(this);
        mRedditBtn.setOnClickListener(this);
        mInstagramBtn.setOnClickListener(this);
        mDismissBtn.setOnClickListener(this);

        if (isStandaloneMode) {
            mDismissBtn.setVisibility(View.GONE);
        } else {
            mDismissBtn.setVisibility(View.VISIBLE);
        }

        // initial state
        mTwitterConnected = TwitterUtil.isTwitterConnected(mSharedPreferences);
        // Tumblr, Feedly and Reddit count as connected when AppSettings holds a key for their
        // service type. Instagram counts when an access token is non-null, and Twitter defers to
        // TwitterUtil.
        mTumblrConnected = mSettings.hasServiceKey(FeedType.TUMBLR.getFeedService().getType());
        mFeedlyConnected = mSettings.hasServiceKey(FeedType.FEEDLY.getFeedService().getType());
        mRedditConnected = mSettings.hasServiceKey(FeedType.REDDIT.getFeedService().getType());
        mInstagramConnected = (InstagramUtils.getAccessToken(getActivity()) != null);

        // Labels are set here without analytics. The onResume that follows then finds the flags
        // unchanged, so services connected before the screen opened send no event.
        updateFeedBtnLabels();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the label fields are saved; the connection flags are recomputed from storage in
        // onViewCreated.
        outState.putString(ARG_FACEBOOK_BTN_LABEL, mFacebookBtnLabel);
        outState.putString(ARG_TWITTER_BTN_LABEL, mTwitterBtnLabel);
        outState.putString(ARG_TUMBLR_BTN_LABEL, mTumblrBtnLabel);
        outState.putString(ARG_FEEDLY_BTN_LABEL, mFeedlyBtnLabel);
        outState.putString(ARG_INSTAGRAM_BTN_LABEL, mInstagramBtnLabel);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // This runs after onViewCreated, so it replaces the cached label strings but does not
            // change the button text already set there.
            mFacebookBtnLabel = savedInstanceState.getString(ARG_FACEBOOK_BTN_LABEL, null);
            mTwitterBtnLabel = savedInstanceState.getString(ARG_TWITTER_BTN_LABEL, null);
            mTumblrBtnLabel = savedInstanceState.getString(ARG_TUMBLR_BTN_LABEL, null);
            mFeedlyBtnLabel = savedInstanceState.getString(ARG_FEEDLY_BTN_LABEL, null);
            mInstagramBtnLabel = savedInstanceState.getString(ARG_INSTAGRAM_BTN_LABEL, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading on every resume picks up a connection that finished while the fragment was
        // paused.
        refreshFeedsStatus();
    }

    private void updateFeedBtnLabels() {
        updateFeedBtnLabel(FeedType.TWITTER, mTwitterConnected);
        updateFeedBtnLabel(FeedType.TUMBLR, mTumblrConnected);
        updateFeedBtnLabel(FeedType.FEEDLY, mFeedlyConnected);
        updateFeedBtnLabel(FeedType.REDDIT, mRedditConnected);
        updateFeedBtnLabel(FeedType.INSTAGRAM, mInstagramConnected);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time if the host cannot receive button callbacks.
        if (activity instanceof FeedsFragmentListener) {
            mListener = (FeedsFragmentListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFeedsFragmentListener");
        }
        // Both objects must exist before onViewCreated, which reads them for the initial state.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        mSettings = new AppSettings(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference turns every click handler into a no-op after detach.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_twitter:
                handleTwitterClick();
                break;
            case R.id.btn_tumblr:
                handleTumblrClick();
                break;
            case R.id.btn_feedly:
                handleFeedlyClick();
                break;
            case R.id.btn_reddit:
                handleRedditClick();
                break;
            case R.id.btn_instagram:
                handleInstagramClick();
                break;
            // Any id not listed above, in practice the dismiss button, dismisses the fragment.
            default:
                onApplyButtonPressed();
                break;
        }
    }

    /**
     * A connected service shows its disconnect message and an unconnected one its connect message,
     * both taken from the service. The switch has no default branch, so a FeedType without a
     * matching case computes a label but never shows it.
     */
    public void updateFeedBtnLabel(FeedType feedType, boolean connected) {
        String label;
        if (connected) {
            label = feedType.getFeedService().getLoginDisconnectMessage(getActivity());
        } else {
            label = feedType.getFeedService().getLoginConnectMessage(getActivity());
        }
        switch (feedType) {
            case TWITTER:
                setTwitterBtnLabel(label);
                break;
            case TUMBLR:
                setTumblrBtnLabel(label);
                break;
            case FEEDLY:
                setFeedlyBtnLabel(label);
                break;
            case REDDIT:
                setRedditBtnLabel(label);
                break;
            case INSTAGRAM:
                setInstagramBtnLabel(label);
                break;
        }
    }

    public void sendFeedAnalyticsEvent(String feed) {
        // The category tells settings (standalone) and onboarding sign-ins apart; feed names the
        // service plus "-IN".
        FlowApplication.sendAnalyticsEvent("FeedsSignIn",
                isStandaloneMode ? "Settings" : "Onboarding", feed);
    }

    private void refreshFeedsStatus() {
        // check current connection status of each feed
        final boolean twitterConnected = TwitterUtil.isTwitterConnected(mSharedPreferences);
        final boolean tumblrConnected = mSettings.hasServiceKey(FeedType.TUMBLR.getFeedService().getType());
        final boolean feedlyConnected = mSettings.hasServiceKey(FeedType.FEEDLY.getFeedService().getType());
        final boolean redditConnected = mSettings.hasServiceKey(FeedType.REDDIT.getFeedService().getType());
        final boolean instagramConnected = InstagramUtils.getAccessToken(getActivity()) != null;

        // Each service reacts only to a change of state. For example, false then true updates the
        // label and sends "Twitter-IN"; true then false updates the label with no event; an
        // unchanged state does nothing.
        if (mTwitterConnected != twitterConnected) {
            mTwitterConnected = twitterConnected;
            updateFeedBtnLabel(FeedType.TWITTER, mTwitterConnected);
            if (mTwitterConnected) {
                sendFeedAnalyticsEvent("Twitter-IN");
            }
        }

        if (mTumblrConnected != tumblrConnected) {
            mTumblrConnected = tumblrConnected;
            updateFeedBtnLabel(FeedType.TUMBLR, mTumblrConnected);
            if (mTumblrConnected) {
                sendFeedAnalyticsEvent("Tumblr-IN");
            }
        }

        if (mFeedlyConnected != feedlyConnected) {
            mFeedlyConnected = feedlyConnected;
            updateFeedBtnLabel(FeedType.FEEDLY, mFeedlyConnected);
            if (mFeedlyConnected) {
                sendFeedAnalyticsEvent("Feedly-IN");
            }
        }

        if (mRedditConnected != redditConnected) {
            mRedditConnected = redditConnected;
            updateFeedBtnLabel(FeedType.REDDIT, mRedditConnected);
            if (mRedditConnected) {
                sendFeedAnalyticsEvent("Reddit-IN");
            }
        }

        if (mInstagramConnected != instagramConnected) {
            mInstagramConnected = instagramConnected;
            updateFeedBtnLabel(FeedType.INSTAGRAM, mInstagramConnected);
            if (mInstagramConnected) {
                sendFeedAnalyticsEvent("Instagram-IN");
            }
        }
    }

    /**
     * Each setter keeps the cached field and the button text in sync; it needs the buttons bound
     * in onViewCreated first.
     */
    private void setTwitterBtnLabel(String label) {
        mTwitterBtnLabel = label;
        mTwitterBtn.setText(mTwitterBtnLabel);
    }

    private void setTumblrBtnLabel(String label) {
        mTumblrBtnLabel = label;
        mTumblrBtn.setText(mTumblrBtnLabel);
    }

    private void setFeedlyBtnLabel(String label) {
        mFeedlyBtnLabel = label;
        mFeedlyBtn.setText(mFeedlyBtnLabel);
    }

    private void setRedditBtnLabel(String label) {
        mRedditBtnLabel = label;
        mRedditBtn.setText(mRedditBtnLabel);
    }

    private void setInstagramBtnLabel(String label) {
        mInstagramBtnLabel = label;
        mInstagramBtn.setText(mInstagramBtnLabel);
    }

    /**
     * Null check covers clicks that arrive after onDetach has cleared the listener.
     */
    private void onApplyButtonPressed() {
        if (mListener != null) {
            mListener.onFeedsFragmentDismiss();
        }
    }

    /**
     * The fragment only reports the tap; the host activity performs the actual sign-in or sign-out
     * flow.
     */
    private void handleTwitterClick() {
        if (mListener != null) {
            mListener.onTwitterBtnClick();
        }
    }

    private void handleTumblrClick() {
        if (mListener != null) {
            mListener.onTumblrBtnClick();
        }
    }

    private void handleFeedlyClick() {
        if (mListener != null) {
            mListener.onFeedlyBtnClick();
        }
    }

    private void handleRedditClick() {
        if (mListener != null) {
            mListener.onRedditBtnClick();
        }
    }

    private void handleInstagramClick() {
        if (mListener != null) {
            mListener.onInstagramBtnClick();
        }
    }

    /**
     * The host activity must implement this interface, as enforced in onAttach; one callback per
     * service button plus one for dismissal.
     */
    public interface FeedsFragmentListener {
        void onFeedsFragmentDismiss();

        void onTwitterBtnClick();

        void onTumblrBtnClick();

        void onFeedlyBtnClick();

        void onRedditBtnClick();

        void onInstagramBtnClick();

    }

}
