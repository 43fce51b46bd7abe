package com.larvalabs.flow;

import android.net.Uri;
import android.os.Bundle;

import java.util.UUID;

/**
 * Sign-in with the OAuth2 code flow: sign-in page in the WebView, redirect with the code and the
 * state echoed, token request. Subclasses give the sign-in page and exchange the code.
 */
public abstract class OAuth2LoginActivity extends WebLoginActivity {

    protected String redirectUri;
    private String state;

    protected abstract String getRedirectUri();

    /**
     * The sign-in page with the service's own parameters; redirect_uri and state are added here.
     */
    protected abstract Uri.Builder buildAuthorizeUrl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        redirectUri = Constants.url(getRedirectUri());
        state = UUID.randomUUID().toString();
        String authUrl = buildAuthorizeUrl()
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("state", state)
                .build().toString();
        loadLoginPage(authUrl, redirectUri);
    }

    @Override
    protected void onRedirect(Uri redirect) {
        String code = redirect.getQueryParameter("code");
        if (code == null || !state.equals(redirect.getQueryParameter("state"))) {
            String error = redirect.getQueryParameter("error_description") != null
                    ? redirect.getQueryParameter("error_description") : redirect.getQueryParameter("error");
            finishLogin(false, new Exception(error != null ? error : "authorization was denied"));
        } else {
            requestTokensAndFinish(code);
        }
    }
}
