package com.larvalabs.flow;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.larvalabs.flow.event.OAuthLoginEvent;
import com.larvalabs.flow.service.TumblrService;

import de.greenrobot.event.EventBus;

import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Tumblr sign-in with OAuth 1.0a: request token, authorization page in the WebView, callback with
 * the verifier, access token. Token and secret are stored in AppSettings.
 */
public class TumblrLoginActivity extends WebLoginActivity {

    /**
     * Where Tumblr sends the browser after sign-in; the WebView stops here.
     */
    private static final String CALLBACK_URL = "http://localhost/flow-oauth/tumblr";

    private OAuthService service;
    private String callbackUrl;
    private Token requestToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callbackUrl = Constants.url(CALLBACK_URL);
        service = TumblrService.createOAuthService(callbackUrl);
        new RequestTokenTask().execute();
    }

    @Override
    protected void onRedirect(Uri redirect) {
        String verifier = redirect.getQueryParameter("oauth_verifier");
        if (verifier == null) {
            finishLogin(false, new Exception("authorization was denied"));
        } else {
            new AccessTokenTask(verifier).execute();
        }
    }

    @Override
    protected void postLoginResult(boolean loginSucceeded, Exception loginException) {
        EventBus.getDefault().post(new OAuthLoginEvent(DataService.DataType.TUMBLR, loginSucceeded, loginException));
    }

    private class RequestTokenTask extends AsyncTask<Void, Void, String> {
        private Exception exception;

        @Override
        protected String doInBackground(Void... params) {
            try {
                requestToken = service.getRequestToken();
                return service.getAuthorizationUrl(requestToken);
            } catch (Exception e) {
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String authorizationUrl) {
            if (authorizationUrl == null) {
                finishLogin(false, exception);
            } else {
                loadLoginPage(authorizationUrl, callbackUrl);
            }
        }
    }

    private class AccessTokenTask extends AsyncTask<Void, Void, Exception> {
        private final String verifier;

        AccessTokenTask(String verifier) {
            this.verifier = verifier;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                Token accessToken = service.getAccessToken(requestToken, new Verifier(verifier));
                AppSettings settings = new AppSettings(TumblrLoginActivity.this);
                // The secret goes first: storing the token announces the connection.
                settings.setServiceSecret(DataService.DataType.TUMBLR, accessToken.getSecret());
                settings.setServiceToken(DataService.DataType.TUMBLR, accessToken.getToken());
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
