package com.larvalabs.flow;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.larvalabs.flow.event.OAuthLoginEvent;
import com.larvalabs.flow.service.RedditService;

import de.greenrobot.event.EventBus;

import java.util.UUID;

/**
 * Reddit sign-in with the OAuth2 code flow: sign-in page in the WebView, redirect with the code,
 * token request. A permanent grant, so RedditService can renew the hour-long access token with the
 * refresh token.
 */
public class RedditLoginActivity extends WebLoginActivity {

    private static final String SCOPE = "identity read vote mysubreddits";

    private String redirectUri;
    private String state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        redirectUri = Constants.url(RedditService.REDIRECT_URI);
        state = UUID.randomUUID().toString();
        String authUrl = Uri.parse(Constants.url(RedditService.AUTHORIZE_URL)).buildUpon()
                .appendQueryParameter("client_id", RedditService.CLIENT_ID)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("state", state)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("duration", "permanent")
                .appendQueryParameter("scope", SCOPE)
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
        EventBus.getDefault().post(new OAuthLoginEvent(DataService.DataType.REDDIT, loginSucceeded, loginException));
    }

    private class AccessTokenTask extends AsyncTask<Void, Void, Exception> {
        private final String code;

        AccessTokenTask(String code) {
            this.code = code;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                RedditService.storeTokens(new AppSettings(RedditLoginActivity.this),
                        RedditService.requestTokens("grant_type", "authorization_code", "code", code, "redirect_uri", redirectUri));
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
