package com.larvalabs.flow.instagram;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.larvalabs.flow.Constants;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.WebLoginActivity;
import com.larvalabs.flow.event.InstagramLoginEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Verb;

/**
 * Instagram sign-in with the OAuth2 code flow: sign-in page in the WebView, redirect with the
 * code, token request. The token is kept by InstagramUtils.
 */
public class LoginActivity extends WebLoginActivity {

    private static final String AUTHORIZE_URL = "https://api.instagram.com/oauth/authorize/";
    private static final String ACCESS_TOKEN_URL = "https://api.instagram.com/oauth/access_token";
    private static final String SCOPE = "basic public_content likes";

    private String redirectUri;
    private String state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        redirectUri = Constants.url(InstagramUtils.REDIRECT_URI);
        state = UUID.randomUUID().toString();
        String authUrl = Uri.parse(Constants.url(AUTHORIZE_URL)).buildUpon()
                .appendQueryParameter("client_id", InstagramUtils.CLIENT_ID)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("scope", SCOPE)
                .appendQueryParameter("state", state)
                .build().toString();
        loadLoginPage(authUrl, redirectUri);
    }

    @Override
    protected void onRedirect(Uri redirect) {
        String code = redirect.getQueryParameter("code");
        if (code == null || !state.equals(redirect.getQueryParameter("state"))) {
            finishLogin(false, new Exception(redirect.getQueryParameter("error_description") != null ? redirect.getQueryParameter("error_description") : "authorization was denied"));
        } else {
            new AccessTokenTask(code).execute();
        }
    }

    @Override
    protected void postLoginResult(boolean loginSucceeded, Exception loginException) {
        EventBus.getDefault().post(new InstagramLoginEvent(loginSucceeded, loginException));
    }

    private class AccessTokenTask extends AsyncTask<Void, Void, Exception> {
        private final String code;

        AccessTokenTask(String code) {
            this.code = code;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                OAuthRequest request = new OAuthRequest(Verb.POST, Constants.url(ACCESS_TOKEN_URL));
                request.addBodyParameter("client_id", InstagramUtils.CLIENT_ID);
                request.addBodyParameter("client_secret", InstagramUtils.CLIENT_SECRET);
                request.addBodyParameter("grant_type", "authorization_code");
                request.addBodyParameter("redirect_uri", redirectUri);
                request.addBodyParameter("code", code);
                Response response = request.send();
                Util.log("Instagram token response code: " + response.getCode());
                JSONObject tokens = new JSONObject(response.getBody());
                if (!response.isSuccessful() || !tokens.has("access_token")) {
                    return new IOException("token request failed (" + response.getCode() + ")");
                }
                InstagramUtils.setAccessToken(LoginActivity.this, tokens.getString("access_token"));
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
}
