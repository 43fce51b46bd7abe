/*
 * Replacement server, sign-in part shared by the services: a stand-in that asks for no password.
 * OAuth 1.0a (Twitter, Tumblr): request token, authorize (straight back to the callback with the
 * verifier), access token. OAuth 2 code flow (Reddit, Instagram, Feedly): authorize (straight back
 * to redirect_uri with the code and the state), code or refresh token for tokens. The API calls
 * are answered only for the access tokens issued here.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class OAuth {

    /** Lifetime of an OAuth 2 access token, in seconds. */
    static final int EXPIRES_IN = 3600;

    private final Set<String> accessTokens = new HashSet<String>();
    private final Set<String> refreshTokens = new HashSet<String>();
    // OAuth 1.0a request token -> callback, and -> verifier once authorized
    private final Map<String, String> callbacks = new HashMap<String, String>();
    private final Map<String, String> verifiers = new HashMap<String, String>();
    // OAuth 2 code -> the redirect_uri it was issued for
    private final Map<String, String> codes = new HashMap<String, String>();

    String newToken() {
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        return token;
    }

    /** Whether the request carries an access token issued here, in any of the ways the services send it. */
    boolean authorized(HttpExchange ex, Map<String, String> q) throws Exception {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token;
        if (header == null) {
            token = q.get("access_token");
        } else if (header.startsWith("OAuth ") && header.contains("oauth_")) {
            token = oauth1Header(header).get("oauth_token");
        } else {
            token = header.replaceFirst("^(?i)(Bearer|OAuth) ", "");
        }
        return token != null && accessTokens.contains(token);
    }

    /** POST …/oauth/request_token: a request token for the oauth_callback of the signed header. */
    Object requestToken(HttpExchange ex) throws Exception {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String callback = header == null ? null : oauth1Header(header).get("oauth_callback");
        if (callback == null) {
            return 400;
        }
        String token = UUID.randomUUID().toString();
        callbacks.put(token, callback);
        return "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true";
    }

    /** GET …/oauth/authorize: OAuth 1.0a (oauth_token) or OAuth 2 (redirect_uri), straight back to the app. */
    Object authorize(Map<String, String> q) throws Exception {
        String requestToken = q.get("oauth_token");
        if (requestToken != null) {
            if (!callbacks.containsKey(requestToken)) {
                return 401;
            }
            String verifier = UUID.randomUUID().toString();
            verifiers.put(requestToken, verifier);
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("oauth_token", requestToken);
            params.put("oauth_verifier", verifier);
            return new ReplacementServer.Redirect(withParams(callbacks.get(requestToken), params));
        }
        String redirectUri = q.get("redirect_uri");
        if (redirectUri == null || q.get("client_id") == null || !"code".equals(q.get("response_type"))) {
            return 400;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, redirectUri);
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("code", code);
        if (q.get("state") != null) {
            params.put("state", q.get("state"));
        }
        return new ReplacementServer.Redirect(withParams(redirectUri, params));
    }

    /** POST …/oauth/access_token with an OAuth 1.0a header: the verified request token becomes an access token. */
    Object oauth1AccessToken(HttpExchange ex) throws Exception {
        Map<String, String> header = oauth1Header(ex.getRequestHeaders().getFirst("Authorization"));
        String requestToken = header.get("oauth_token");
        String verifier = verifiers.get(requestToken);
        if (verifier == null || !verifier.equals(header.get("oauth_verifier"))) {
            return 401;
        }
        verifiers.remove(requestToken);
        callbacks.remove(requestToken);
        return "oauth_token=" + newToken() + "&oauth_token_secret=" + UUID.randomUUID();
    }

    /**
     * OAuth 2 token call: grant_type authorization_code (code and the redirect_uri it was issued
     * for) or refresh_token. Null when the grant is refused.
     */
    Map<String, Object> oauth2Tokens(String grantType, String code, String redirectUri, String refreshToken) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        if ("authorization_code".equals(grantType)) {
            if (code == null || !codes.containsKey(code) || !codes.get(code).equals(redirectUri)) {
                return null;
            }
            codes.remove(code);
            String newRefreshToken = UUID.randomUUID().toString();
            refreshTokens.add(newRefreshToken);
            answer.put("refresh_token", newRefreshToken);
        } else if (!"refresh_token".equals(grantType) || !refreshTokens.contains(refreshToken)) {
            return null;
        }
        answer.put("access_token", newToken());
        answer.put("token_type", "Bearer");
        answer.put("expires_in", EXPIRES_IN);
        return answer;
    }

    /** The parameters of an "OAuth k1="v1", k2="v2"" header, decoded. */
    static Map<String, String> oauth1Header(String header) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        if (header == null || !header.startsWith("OAuth ")) {
            return map;
        }
        for (String pair : header.substring(6).split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1).trim().replace("\"", ""), "UTF-8"));
            }
        }
        return map;
    }

    private static String withParams(String url, Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder(url);
        for (Map.Entry<String, String> p : params.entrySet()) {
            sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
