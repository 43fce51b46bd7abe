/*
 * Fills in the Instagram-specific steps of OAuth2LoginActivity's sign-in flow. The authorize URL
 * asks Instagram for an authorization code. requestTokens trades that code for an access token
 * with a POST and stores the token through InstagramUtils, which also posts a connection event.
 * postLoginResult broadcasts success or failure on the default EventBus as an InstagramLoginEvent.
 */
package com.larvalabs.flow.instagram;

import android.net.Uri;

import com.larvalabs.flow.Constants;
import com.larvalabs.flow.OAuth2LoginActivity;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.event.InstagramLoginEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.json.JSONObject;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Verb;

/**
 * Instagram sign-in. The token is kept by InstagramUtils.
 */
public class LoginActivity extends OAuth2LoginActivity {

    private static final String AUTHORIZE_URL = "https://api.instagram.com/oauth/authorize/";
    private static final String ACCESS_TOKEN_URL = "https://api.instagram.com/oauth/access_token";
    /**
     * Instagram takes its scopes as one space-separated list.
     */
    private static final String SCOPE = "basic public_content likes";

    @Override
    protected String getRedirectUri() {
        return InstagramUtils.REDIRECT_URI;
    }

    @Override
    protected Uri.Builder buildAuthorizeUrl() {
        return Uri.parse(Constants.url(AUTHORIZE_URL)).buildUpon()
                .appendQueryParameter("client_id", InstagramUtils.CLIENT_ID)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("scope", SCOPE);
    }

    @Override
    protected void requestTokens(String code) throws Exception {
        OAuthRequest request = new OAuthRequest(Verb.POST, Constants.url(ACCESS_TOKEN_URL));
        request.addBodyParameter("client_id", InstagramUtils.CLIENT_ID);
        request.addBodyParameter("client_secret", InstagramUtils.CLIENT_SECRET);
        request.addBodyParameter("grant_type", "authorization_code");
        // OAuth2 requires this to equal the redirect URI used when the code was issued.
        request.addBodyParameter("redirect_uri", redirectUri);
        request.addBodyParameter("code", code);
        Response response = request.send();
        Util.log("Instagram token response code: " + response.getCode());
        // The body is parsed before the status is checked, so a body that isn't JSON throws a
        // JSONException rather than the IOException below.
        JSONObject tokens = new JSONObject(response.getBody());
        // A token is stored only when the status is successful and the JSON holds an access_token
        // field.
        if (!response.isSuccessful() || !tokens.has("access_token")) {
            throw new IOException("token request failed (" + response.getCode() + ")");
        }
        // Storing the token also posts a ServiceConnectionStateEvent marking Instagram as
        // connected.
        InstagramUtils.setAccessToken(this, tokens.getString("access_token"));
    }

    @Override
    protected void postLoginResult(boolean loginSucceeded, Exception loginException) {
        EventBus.getDefault().post(new InstagramLoginEvent(loginSucceeded, loginException));
    }
}
