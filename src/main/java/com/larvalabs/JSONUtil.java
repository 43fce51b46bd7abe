/*
 * Reads one typed value from an org.json JSONObject without throwing. Each helper checks has()
 * first, catches any JSONException and logs it through Util.warn. It returns a fallback of null, 0
 * or false when the key is missing or its value can't be read as the wanted type.
 */
package com.larvalabs;

import com.larvalabs.flow.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON utilities for safe parsing that won't throw exceptions.
 */
public class JSONUtil {

    public static JSONObject safeGetObject(JSONObject json, String key) {
        JSONObject result = null;
        if (json.has(key)) {
            try {
                result = json.getJSONObject(key);
            } catch (JSONException je) {
                Util.warn("Error getting JSON: "+ je.getMessage());
            }
        }
        return result;
    }

    public static String safeGetString(JSONObject json, String key) {
        String result = null;
        if (json.has(key)) {
            try {
                result = json.getString(key);
            } catch (JSONException je) {
                Util.warn("Error getting JSON: " + je.getMessage());
            }
        }
        return result;
    }

    /**
     * A missing key, an unreadable value and a stored 0 all yield 0, so callers can't tell them
     * apart by the result.
     */
    public static double safeGetDouble(JSONObject json, String key) {
        double result = 0;
        if (json.has(key)) {
            try {
                result = json.getDouble(key);
            } catch (JSONException je) {
                Util.warn("Error getting JSON: "+ je.getMessage());
            }
        }
        return result;
    }

    /**
     * As with the other helpers, false here means either a stored false or a failed read.
     */
    public static boolean safeGetBoolean(JSONObject json, String key) {
        boolean result = false;
        if (json.has(key)) {
            try {
                result = json.getBoolean(key);
            } catch (JSONException je) {
                Util.warn("Error getting JSON: "+ je.getMessage());
            }
        }
        return result;
    }
}
