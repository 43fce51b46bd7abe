package com.larvalabs.flow;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shared part of the sign-in screens: a full-screen WebView showing the service's sign-in page.
 * When the page sends the browser to the redirect address, the address is handed to onRedirect
 * instead of being loaded. Subclasses hand the grant it brings to requestTokensAndFinish, which
 * requests the tokens off the main thread and ends with finishLogin: that posts their login event
 * and closes the screen. Leaving with Back posts
 * nothing.
 */
public abstract class WebLoginActivity extends FragmentActivity {

    protected WebView webView;

    private String redirectPrefix;

    private boolean redirectHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (redirectPrefix != null && url.startsWith(redirectPrefix)) {
                    // Only the first arrival counts; the page may send it more than once.
                    if (!redirectHandled) {
                        redirectHandled = true;
                        Util.log("Login redirect: " + url);
                        onRedirect(Uri.parse(url));
                    }
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
    }

    /**
     * Shows the sign-in page; an address starting with redirectPrefix ends the web part.
     */
    protected void loadLoginPage(String url, String redirectPrefix) {
        if (isFinishing()) {
            return;
        }
        this.redirectPrefix = redirectPrefix;
        Util.log("Loading login page " + url);
        webView.loadUrl(url);
    }

    /**
     * Called on the main thread with the redirect address and its query parameters.
     */
    protected abstract void onRedirect(Uri redirect);

    /**
     * Runs off the main thread: trades the grant the redirect brought (a code or a verifier) for
     * the tokens and stores them.
     */
    protected abstract void requestTokens(String grant) throws Exception;

    protected void requestTokensAndFinish(String grant) {
        new AccessTokenTask().execute(grant);
    }

    /**
     * Posts the service's login event.
     */
    protected abstract void postLoginResult(boolean loginSucceeded, Exception loginException);

    protected void finishLogin(boolean loginSucceeded, Exception loginException) {
        if (loginException != null) {
            Util.error("Login failed.", loginException);
        }
        postLoginResult(loginSucceeded, loginException);
        finish();
    }

    private class AccessTokenTask extends AsyncTask<String, Void, Exception> {
        @Override
        protected Exception doInBackground(String... grant) {
            try {
                requestTokens(grant[0]);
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

    @Override
    protected void onDestroy() {
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }
}
