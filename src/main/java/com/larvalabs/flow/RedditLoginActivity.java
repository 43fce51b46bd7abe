/*
 * Supplies Reddit's endpoints, client id and scopes to the OAuth2 flow, trades the returned code
 * for tokens that RedditService stores, and reports the result with an OAuthLoginEvent.
 */
package com.larvalabs.flow;

import android.net.Uri;

import com.larvalabs.flow.event.OAuthLoginEvent;
import com.larvalabs.flow.service.RedditService;

import de.greenrobot.event.EventBus;

/**
 * Reddit sign-in. A permanent grant, so RedditService can renew the hour-long access token with
 * the refresh token.
 */
public class RedditLoginActivity extends OAuth2LoginActivity {

    /**
     * Scopes are separated by spaces, as in the standard OAuth2 scope parameter.
     */
    private static final String SCOPE = "identity read vote mysubreddits";

    @Override
    protected String getRedirectUri() {
        return RedditService.REDIRECT_URI;
    }

    @Override
    protected Uri.Builder buildAuthorizeUrl() {
        return Uri.parse(Constants.url(RedditService.AUTHORIZE_URL)).buildUpon()
                .appendQueryParameter("client_id", RedditService.CLIENT_ID)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("duration", "permanent")
                .appendQueryParameter("scope", SCOPE);
    }

    @Override
    protected void requestTokens(String code) throws Exception {
        // The code is exchanged together with the same redirectUri that the authorize request
        // sent.
        RedditService.storeTokens(new AppSettings(this),
                RedditService.requestTokens("grant_type", "authorization_code", "code", code, "redirect_uri", redirectUri));
    }

    @Override
    protected void postLoginResult(boolean loginSucceeded, Exception loginException) {
        EventBus.getDefault().post(new OAuthLoginEvent(DataService.DataType.REDDIT, loginSucceeded, loginException));
    }
}
