package com.larvalabs.flow;

import android.net.Uri;

import com.google.gson.Gson;
import com.larvalabs.flow.event.OAuthLoginEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Verb;

/**
 * Feedly sign-in. The access token is stored as FeedlyService sends it (verbatim as the
 * Authorization header), with the refresh token FeedlyService renews it with before each update.
 */
public class FeedlyLoginActivity extends OAuth2LoginActivity {

    private static final String AUTH_URL = "https://cloud.feedly.com/v3/auth/auth";
    private static final String TOKEN_URL = "https://cloud.feedly.com/v3/auth/token";
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final String SCOPE = "https://cloud.feedly.com/subscriptions";

    /**
     * Registered redirect of the app. The WebView stops here and reads the code from it.
     */
    private static final String REDIRECT_URI = "http://localhost/oauth/feedly";

    @Override
    protected String getRedirectUri() {
        return REDIRECT_URI;
    }

    @Override
    protected Uri.Builder buildAuthorizeUrl() {
        return Uri.parse(Constants.url(AUTH_URL)).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("scope", SCOPE);
    }

    @Override
    protected void requestTokens(String code) throws Exception {
        TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.code = code;
        tokenRequest.client_id = CLIENT_ID;
        tokenRequest.client_secret = CLIENT_SECRET;
        tokenRequest.redirect_uri = redirectUri;

        Gson gson = new Gson();
        OAuthRequest request = new OAuthRequest(Verb.POST, Constants.url(TOKEN_URL));
        request.addHeader("Content-Type", "application/json");
        request.addPayload(gson.toJson(tokenRequest));
        Response response = request.send();
        Util.log("Feedly token response code: " + response.getCode());
        TokenResponse tokens = gson.fromJson(response.getBody(), TokenResponse.class);
        if (!response.isSuccessful() || tokens == null || tokens.access_token == null) {
            throw new IOException("token request failed (" + response.getCode() + ")");
        }

        AppSettings settings = new AppSettings(this);
        // FeedlyService builds a Scribe Token from token and secret, and a Token can't
        // have a null secret. The token goes last: storing it announces the connection.
        settings.setServiceSecret(DataService.DataType.FEEDLY, "");
        settings.setRefreshToken(DataService.DataType.FEEDLY, tokens.refresh_token);
        settings.setServiceToken(DataService.DataType.FEEDLY, tokens.access_token);
    }

    @Override
    protected void postLoginResult(boolean loginSucceeded, Exception loginException) {
        EventBus.getDefault().post(new OAuthLoginEvent(DataService.DataType.FEEDLY, loginSucceeded, loginException));
    }

    private static class TokenRequest {
        public String code;
        public String client_id;
        public String client_secret;
        public String redirect_uri;
        public String grant_type = "authorization_code";
    }

    private static class TokenResponse {
        public String access_token;
        public String refresh_token;
    }
}
