/*
 * Runs the OAuth 1.0a sign-in. onCreate resolves the callback, builds the service and starts
 * RequestTokenTask, which fetches the request token and the authorization URL in the background
 * and then loads that page. When the page redirects to the callback, onRedirect reads the verifier
 * and passes it on through requestTokensAndFinish to requestTokens. requestTokens trades the
 * stored request token and the verifier for an access token and gives it to the subclass. The
 * outcome is posted as an OAuthLoginEvent.
 */
package com.larvalabs.flow;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.larvalabs.flow.event.OAuthLoginEvent;

import de.greenrobot.event.EventBus;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Sign-in with OAuth 1.0a: request token, authorization page in the WebView, callback with the
 * verifier, access token. Subclasses name the service and store the access token.
 */
public abstract class OAuth1LoginActivity extends WebLoginActivity {

    private OAuthService service;
    private String callbackUrl;
    /**
     * Set by RequestTokenTask and needed later by requestTokens, so the exchange only works after
     * that task has succeeded.
     */
    private Token requestToken;

    /**
     * OAuth 1.0a service for signing in and signing API requests. The api's endpoints go through
     * Constants.url like every other address the app calls.
     */
    public static OAuthService createOAuthService(final DefaultApi10a api, String apiKey, String apiSecret, String callbackUrl) {
        // The anonymous api wraps the given one so that each endpoint passes through
        // Constants.url.
        ServiceBuilder builder = new ServiceBuilder()
                .provider(new DefaultApi10a() {
                    @Override
                    public String getRequestTokenEndpoint() {
                        return Constants.url(api.getRequestTokenEndpoint());
                    }

                    @Override
                    public String getAccessTokenEndpoint() {
                        return Constants.url(api.getAccessTokenEndpoint());
                    }

                    @Override
                    public String getAuthorizationUrl(Token requestToken) {
                        return Constants.url(api.getAuthorizationUrl(requestToken));
                    }
                })
                .apiKey(apiKey)
                .apiSecret(apiSecret);
        // With null, no callback is given to the builder.
        if (callbackUrl != null) {
            builder.callback(callbackUrl);
        }
        return builder.build();
    }

    protected abstract DataService.DataType getType();

    protected abstract String getCallbackUrl();

    protected abstract OAuthService createOAuthService(String callbackUrl);

    /**
     * Runs off the main thread.
     */
    protected abstract void storeAccessToken(Token accessToken);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The resolved URL is kept so the service and loadLoginPage use the same callback to match
        // the redirect.
        callbackUrl = Constants.url(getCallbackUrl());
        service = createOAuthService(callbackUrl);
        new RequestTokenTask().execute();
    }

    @Override
    protected void onRedirect(Uri redirect) {
        String verifier = redirect.getQueryParameter("oauth_verifier");
        if (verifier == null) {
            // The service sends "denied" instead when the user refuses.
            finishLogin(false, new Exception("authorization was denied"));
        } else {
            requestTokensAndFinish(verifier);
        }
    }

    @Override
    protected void requestTokens(String verifier) {
        // Pairs the request token from RequestTokenTask with the verifier from the redirect.
        storeAccessToken(service.getAccessToken(requestToken, new Verifier(verifier)));
    }

    @Override
    protected void postLoginResult(boolean loginSucceeded, Exception loginException) {
        EventBus.getDefault().post(new OAuthLoginEvent(getType(), loginSucceeded, loginException));
    }

    private class RequestTokenTask extends AsyncTask<Void, Void, String> {
        private Exception exception;

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Both calls go over the network, so they run here in the background and not on
                // the main thread.
                requestToken = service.getRequestToken();
                return service.getAuthorizationUrl(requestToken);
            } catch (Exception e) {
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String authorizationUrl) {
            // null only comes from the catch block, so the exception is set in that case.
            if (authorizationUrl == null) {
                finishLogin(false, exception);
            } else {
                loadLoginPage(authorizationUrl, callbackUrl);
            }
        }
    }
}
