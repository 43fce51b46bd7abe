package com.larvalabs.flow;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.gson.Gson;
import com.larvalabs.flow.event.OAuthLoginEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.UUID;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Verb;

/**
 * Feedly sign-in with the OAuth2 code flow: sign-in page in the WebView, redirect with the code,
 * token request. The access token is stored as FeedlyService sends it (verbatim as the
 * Authorization header), with the refresh token FeedlyService renews it with before each update.
 */
public class FeedlyLoginActivity extends WebLoginActivity {

    private static final String AUTH_URL = "https://cloud.feedly.com/v3/auth/auth";
    private static final String TOKEN_URL = "https://cloud.feedly.com/v3/auth/token";
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final String SCOPE = "https://cloud.feedly.com/subscriptions";

    /**
     * Registered redirect of the app. The WebView stops here and reads the code from it.
     */
    private static final String REDIRECT_URI = "http://localhost/flow-oauth/feedly";

    private String redirectUri;
    private String state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        redirectUri = Constants.url(REDIRECT_URI);
        state = UUID.randomUUID().toString();
        String authUrl = Uri.parse(Constants.url(AUTH_URL)).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("scope", SCOPE)
                .appendQueryParameter("state", state)
                .build().toString();
        loadLoginPage(authUrl, redirectUri);
    }

    @Override
    protected void onRedirect(Uri redirect) {
        String code = redirect.getQueryParameter("code");
        if (code == null || !state.equals(redirect.getQueryParameter("state"))) {
            finishLogin(false, new Exception(redirect.getQueryParameter("error") != null ? redirect.getQueryParameter("error") : "authorization was denied"));
        } else {
            new AccessTokenTask(code).execute();
        }
    }

    @Override
    protected void postLoginResult(boolean loginSucceeded, Exception loginException) {
        EventBus.getDefault().post(new OAuthLoginEvent(DataService.DataType.FEEDLY, loginSucceeded, loginException));
    }

    private class AccessTokenTask extends AsyncTask<Void, Void, Exception> {
        private final String code;

        AccessTokenTask(String code) {
            this.code = code;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                TokenRequest tokenRequest = new TokenRequest();
                tokenRequest.code = code;
                tokenRequest.client_id = CLIENT_ID;
                tokenRequest.client_secret = CLIENT_SECRET;
                tokenRequest.redirect_uri = redirectUri;
                tokenRequest.state = state;

                Gson gson = new Gson();
                OAuthRequest request = new OAuthRequest(Verb.POST, Constants.url(TOKEN_URL));
                request.addHeader("Content-Type", "application/json");
                request.addPayload(gson.toJson(tokenRequest));
                Response response = request.send();
                Util.log("Feedly token response code: " + response.getCode());
                TokenResponse tokens = gson.fromJson(response.getBody(), TokenResponse.class);
                if (!response.isSuccessful() || tokens == null || tokens.access_token == null) {
                    return new IOException("token request failed (" + response.getCode() + ")");
                }

                AppSettings settings = new AppSettings(FeedlyLoginActivity.this);
                // FeedlyService builds a Scribe Token from token and secret, and a Token can't
                // have a null secret. The token goes last: storing it announces the connection.
                settings.setServiceSecret(DataService.DataType.FEEDLY, "");
                settings.setRefreshToken(DataService.DataType.FEEDLY, tokens.refresh_token);
                settings.setServiceToken(DataService.DataType.FEEDLY, tokens.access_token);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception exception) {
            finishLogin(exception == null, exception);
        }
    }

    private static class TokenRequest {
        public String code;
        public String client_id;
        public String client_secret;
        public String redirect_uri;
        public String state;
        public String grant_type = "authorization_code";
    }

    private static class TokenResponse {
        public String access_token;
        public String refresh_token;
    }
}
