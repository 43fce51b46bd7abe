/*
 * Shows one onboarding step, with the page kind chosen by an ordinal that newInstance stores in
 * the arguments and onCreateView reads back. bindView fills the shared button and label from the
 * page kind and the connected flag, and hides whichever of the two that page does not use.
 * setConnected reruns bindView when a view exists, so the button text switches between connect and
 * disconnect. Button clicks go to the host activity if it implements ActionListener. On the
 * Facebook page, the SDK login button is wired up instead, and a data refresh request is posted at
 * most once per fragment instance when a session opens.
 */
package com.larvalabs.flow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;
import com.larvalabs.flow.event.RequestDataUpdateEvent;
import com.larvalabs.flow.service.FacebookService;
import com.larvalabs.flow.service.FeedlyService;
import com.larvalabs.flow.service.FlowService;
import com.larvalabs.flow.service.InstagramService;
import com.larvalabs.flow.service.TumblrService;
import com.larvalabs.flow.service.TwitterService;

import de.greenrobot.event.EventBus;

/**
 * A fragment representing a single step in the onboarding process.
 */
public class OnboardingPageFragment extends Fragment implements View.OnClickListener {

    /**
     * Null until onCreateView decodes it from the arguments; bindView and onClick rely on it being
     * set by then.
     */
    private PageType pageType;
    /**
     * The session status callback can run for more than one opened state, so this flag keeps the
     * Facebook refresh event to a single post.
     */
    private boolean haveRunFacebookLoginRefreshEvent = false;

    private static String ARG_TYPE = "ArgType";

    /**
     * Chooses between the service's connect and disconnect button text; it is saved in
     * onSaveInstanceState so it survives recreation.
     */
    private boolean connected = false;

    /**
     * Service pages carry the service whose strings and icon fill the page, and some also carry a
     * login activity class; WELCOME, NOTIFICATIONS and ALL_SET use the no-argument constructor, so
     * both stay null.
     */
    public enum PageType {
        WELCOME,
        FACEBOOK(new FacebookService(), null),
        TWITTER(new TwitterService(), null),
        TUMBLR(new TumblrService(), TumblrLoginActivity.class),
        FEEDLY(new FeedlyService(), FeedlyLoginActivity.class),
        INSTAGRAM(new InstagramService(), null),
        NOTIFICATIONS,
        ALL_SET;

        FlowService relatedService;
        Class<? extends FragmentActivity> loginActivity;

        PageType() {
        }

        PageType(FlowService relatedService, Class<? extends FragmentActivity> loginActivity) {
            this.relatedService = relatedService;
            this.loginActivity = loginActivity;
        }

        /**
         * True for exactly the five constants built with a service, which bindView renders as
         * login pages.
         */
        public boolean isForServiceLogin() {
            return relatedService != null;
        }

        public FlowService getRelatedService() {
            return relatedService;
        }

        /**
         * Only Facebook gets its own layout, which must hold the SDK LoginButton under id btn
         * because onCreateView casts that view.
         */
        public int getLayoutId() {
            return this == FACEBOOK ? R.layout.onboarding_fb_page : R.layout.onboarding_page;
        }
    }

    public interface ActionListener {
        void onActionClick(Fragment fragment, View v, PageType pageType, int connectionState);
    }

    /**
     * Returns null when the host activity does not implement ActionListener, and onClick then
     * drops the click.
     */
    public ActionListener getListener() {
        if (getActivity() instanceof ActionListener) {
            return (ActionListener) getActivity();
        } else {
            return null;
        }
    }

    /**
     * The ordinal is stored rather than the enum, so the saved value depends on constant order:
     * TUMBLR is stored as 3 and restored through values()[3].
     */
    public static OnboardingPageFragment newInstance(PageType pageType) {
        OnboardingPageFragment frag = new OnboardingPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, pageType.ordinal());
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the "connected" key written by onSaveInstanceState and rebinds the view made in
        // onCreateView; a fresh fragment keeps false.
        if (savedInstanceState != null) {
            setConnected(savedInstanceState.getBoolean("connected", false));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read back in onActivityCreated.
        outState.putBoolean("connected", connected);
    }

    /**
     * Before onCreateView this only records the flag; the bindView call in onCreateView picks it
     * up later.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
        if (getView() != null) {
            bindView(getView());
        }
    }

    private boolean isConnected() {
        return connected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs the arguments bundle that newInstance sets; a fragment built any other way has
        // none to read.
        int position = getArguments().getInt(ARG_TYPE);
        pageType = PageType.values()[position];
        int layoutId = pageType.getLayoutId();
        View v = inflater.inflate(layoutId, container, false);
        // On the Facebook page this also makes the fragment the click listener of the LoginButton
        // and sets its text, before the SDK-specific wiring below.
        bindView(v);
        if (pageType == PageType.FACEBOOK) {
            Util.log("Setting permisions for Facebook login button.");
            LoginButton authButton = (LoginButton) v.findViewById(R.id.btn);
            // Routes the login activity result back through this fragment, where onActivityResult
            // hands it to the active session.
            authButton.setFragment(this);
            authButton.setSessionStatusCallback(new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // Only opened states act here; failures reach the OnErrorListener below
                    // instead.
                    if (state.isOpened()) {
                        Toast.makeText(getActivity(), "Login successful.", Toast.LENGTH_LONG).show();
                        if (!haveRunFacebookLoginRefreshEvent) {
                            EventBus.getDefault().post(new RequestDataUpdateEvent(DataService.DataType.FACEBOOK));
                            haveRunFacebookLoginRefreshEvent = true;
                        }
                    }
                }
            });
            authButton.setOnErrorListener(new LoginButton.OnErrorListener() {
                @Override
                public void onError(FacebookException error) {
                    Util.log("Error: " + error.getMessage());
                    Crashlytics.log("Error logging into Facebook.");
                    Crashlytics.logException(error);
                }
            });

            authButton.setReadPermissions("read_stream", "user_friends", "user_photos");
        }
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the SDK session so a login started from the button can finish; if
        // there is no active session, it is ignored.
        Session activeSession = Session.getActiveSession();
        if (activeSession != null) {
            activeSession.onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }

    private void bindView(View v) {
        boolean haveButton = false;
        boolean haveLabel = false;
        Button btn = (Button) v.findViewById(R.id.btn);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        // Clears any text left from the layout or an earlier bind before the page-specific text is
        // set.
        if (btn instanceof Button) {
            btn.setText(null);
        }
        TextView label = (TextView) v.findViewById(R.id.label);
        if (pageType.isForServiceLogin()) {
            FlowService relatedService = pageType.getRelatedService();
            haveLabel = true;
            label.setText(relatedService.getLoginWelcomeStringResource());
            haveButton = true;
            // Zero means no icon; Facebook returns 0 because its layout already supplies the icon.
            if (relatedService.getLoginButtonImageResource() != 0) {
                btn.setCompoundDrawablesWithIntrinsicBounds(relatedService.getLoginButtonImageResource(), 0, 0, 0);
            }
            if (connected) {
                btn.setText(relatedService.getLoginDisconnectMessage(getActivity()));
            } else {
                btn.setText(relatedService.getLoginConnectMessage(getActivity()));
            }
        } else {
            // WELCOME and ALL_SET set only the label, so their button stays hidden; NOTIFICATIONS
            // restyles the button as a permission prompt.
            switch (pageType) {
                case WELCOME:
                    haveLabel = true;
                    label.setText(R.string.welcome_text);
                    break;
                case NOTIFICATIONS:
                    haveLabel = true;
                    label.setText(R.string.welcome_notifications);
                    btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cube, 0, 0, 0);
                    btn.setBackgroundResource(R.drawable.btn_intro_notifications);
                    btn.setText(R.string.notification_permission);
                    haveButton = true;
                    break;
                case ALL_SET:
                    haveLabel = true;
                    label.setText(R.string.welcome_all_set);
                    break;
                default:
                    break;
            }
        }
        // Visibility is applied last on every bind, so a rebind resets both views to match the
        // current page.
        btn.setVisibility(haveButton ? View.VISIBLE : View.GONE);
        label.setVisibility(haveLabel ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn) {
            ActionListener listener = getListener();
            if (listener != null) {
                // The connection state is passed as 1 when connected and 0 otherwise; the listener
                // decides whether to connect or disconnect.
                listener.onActionClick(this, v, pageType, isConnected() ? 1 : 0);
            }
        }
    }
}
