package com.larvalabs.flow;

import com.larvalabs.flow.service.TumblrService;

import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * Tumblr sign-in; token and secret are stored in AppSettings.
 */
public class TumblrLoginActivity extends OAuth1LoginActivity {

    /**
     * Where Tumblr sends the browser after sign-in; the WebView stops here.
     */
    private static final String CALLBACK_URL = "http://localhost/oauth/tumblr";

    @Override
    protected DataService.DataType getType() {
        return DataService.DataType.TUMBLR;
    }

    @Override
    protected String getCallbackUrl() {
        return CALLBACK_URL;
    }

    @Override
    protected OAuthService createOAuthService(String callbackUrl) {
        return TumblrService.createOAuthService(callbackUrl);
    }

    @Override
    protected void storeAccessToken(Token accessToken) {
        AppSettings settings = new AppSettings(this);
        // The secret goes first: storing the token announces the connection.
        settings.setServiceSecret(DataService.DataType.TUMBLR, accessToken.getSecret());
        settings.setServiceToken(DataService.DataType.TUMBLR, accessToken.getToken());
    }
}
