/*
 * Twitter sign-in screen: plugs Twitter's OAuth service and callback address from TwitterUtil into
 * the shared OAuth 1 login flow, then saves the access token through TwitterUtil, which also posts
 * the connected event.
 */
package com.larvalabs.flow;

import android.preference.PreferenceManager;

import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * Twitter sign-in; the token and secret are stored through TwitterUtil.
 */
public class TwitterLoginActivity extends OAuth1LoginActivity {

    @Override
    protected DataService.DataType getType() {
        return DataService.DataType.TWITTER;
    }

    @Override
    protected String getCallbackUrl() {
        return TwitterUtil.CALLBACK_URL;
    }

    @Override
    protected OAuthService createOAuthService(String callbackUrl) {
        return TwitterUtil.createOAuthService(callbackUrl);
    }

    @Override
    protected void storeAccessToken(Token accessToken) {
        // The default preferences are the store TwitterUtil reads back for isTwitterConnected and
        // getAccessToken.
        TwitterUtil.storeAccessToken(PreferenceManager.getDefaultSharedPreferences(this), accessToken);
    }
}
