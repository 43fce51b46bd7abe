package com.larvalabs.flow.instagram;

import android.content.Context;
import android.preference.PreferenceManager;

import com.larvalabs.flow.DataService;
import com.larvalabs.flow.event.ServiceConnectionStateEvent;

import de.greenrobot.event.EventBus;

/**
 * The Instagram access token lives in the default SharedPreferences. No token means not connected.
 */
public class InstagramUtils {

    public static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_INSTAGRAM_CLIENT_SECRET";

    /**
     * Registered redirect of the app. The login WebView stops here and reads the code from it.
     */
    public static final String REDIRECT_URI = "http://localhost/oauth/instagram";

    private static final String KEY_ACCESS_TOKEN = "instagram_access_token";

    public static String getAccessToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_ACCESS_TOKEN, null);
    }

    public static void setAccessToken(Context context, String accessToken) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_ACCESS_TOKEN, accessToken).commit();
        EventBus.getDefault().post(new ServiceConnectionStateEvent(DataService.DataType.INSTAGRAM, true));
    }

    public static void clearAccessToken(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY_ACCESS_TOKEN).commit();
        EventBus.getDefault().post(new ServiceConnectionStateEvent(DataService.DataType.INSTAGRAM, false));
    }
}
