package com.larvalabs.flow;

import android.content.SharedPreferences;

import com.larvalabs.flow.event.ServiceConnectionStateEvent;

import de.greenrobot.event.EventBus;

import org.scribe.builder.api.TwitterApi;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * Twitter credentials live in the default SharedPreferences rather than in AppSettings' per-service
 * token keys. The account counts as connected while an access token is stored.
 */
public class TwitterUtil {

    public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /**
     * Where Twitter sends the browser after sign-in. The login WebView stops at this address and
     * reads the verifier from it, so nothing is ever loaded from it.
     */
    public static final String CALLBACK_URL = "http://localhost/oauth/twitter";

    private static final String KEY_OAUTH_TOKEN = "twitter_oauth_token";
    private static final String KEY_OAUTH_SECRET = "twitter_oauth_token_secret";

    public static boolean isTwitterConnected(SharedPreferences prefs) {
        return prefs.getString(KEY_OAUTH_TOKEN, null) != null;
    }

    public static void disconnectTwitter(SharedPreferences prefs) {
        prefs.edit().remove(KEY_OAUTH_TOKEN).remove(KEY_OAUTH_SECRET).commit();
        EventBus.getDefault().post(new ServiceConnectionStateEvent(DataService.DataType.TWITTER, false));
    }

    public static void storeAccessToken(SharedPreferences prefs, Token accessToken) {
        prefs.edit().putString(KEY_OAUTH_TOKEN, accessToken.getToken()).putString(KEY_OAUTH_SECRET, accessToken.getSecret()).commit();
        EventBus.getDefault().post(new ServiceConnectionStateEvent(DataService.DataType.TWITTER, true));
    }

    /**
     * @return the stored access token, or null when not connected.
     */
    public static Token getAccessToken(SharedPreferences prefs) {
        String token = prefs.getString(KEY_OAUTH_TOKEN, null);
        if (token == null) {
            return null;
        }
        return new Token(token, prefs.getString(KEY_OAUTH_SECRET, ""));
    }

    public static OAuthService createOAuthService(String callbackUrl) {
        return OAuth1LoginActivity.createOAuthService(new TwitterApi(), CONSUMER_KEY, CONSUMER_SECRET, callbackUrl);
    }
}
