/*
 * Fetches the current weather for a latitude and longitude and turns the JSON reply into a
 * WorldWeatherOnlineInfo. Any exception during fetching or parsing is logged and reported, and the
 * method then returns null, so callers get either a parsed object or null.
 */
package com.larvalabs.flow.weather;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.larvalabs.flow.Util;

import java.net.URL;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class WorldWeatherOnlineUtil {

    /**
     * The two %f slots take the latitude and then the longitude; the reply covers two days in
     * three-hour steps.
     */
    public static final String WORLD_WEATHER_URL_FORMAT_CURRENT = "http://api.worldweatheronline.com/premium/v1/weather.ashx" +
            "?key=YOUR_API_KEY" +
            "&q=%f,%f" +
            "&num_of_days=2" +
            "&tp=3" + // interval - 3 hr
            "&format=json";

    public static WorldWeatherOnlineInfo getCurrentConditions(double latitude, double longitude) {
        WorldWeatherOnlineInfo result = null;
        try {
            // Locale.US keeps a dot as the decimal mark, and %f prints six decimals, so 40.7128,
            // -74.006 becomes q=40.712800,-74.006000.
            String urlString = String.format(Locale.US, WORLD_WEATHER_URL_FORMAT_CURRENT,
                    latitude, longitude);
            // Keep the API key out of the logs
            String msg = "Getting world weather online data from " + urlString.replaceAll("key=[^&]*", "key=***");
            Util.log(msg);
            Crashlytics.log(msg);
            URL url = new URL(urlString);
            String data = IOUtils.toString(url);
            Crashlytics.log("Weather result: " + data);
            result = parseJsonString(data);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Util.error(e);
            result = null;
        }
        return result;
    }

    public static WorldWeatherOnlineInfo parseJsonString(String jsonString) {
        WorldWeatherOnlineInfo result = null;
        try {
            Gson gson = new Gson();
            result = gson.fromJson(jsonString, WorldWeatherOnlineInfo.class);
            // Reading result.data and the temperatures also tests the parse: a reply without data
            // or conditions, or with a non-numeric temperature, throws here, so the method returns
            // null.
            Crashlytics.log("Weather info data: " + result.data);
            Crashlytics.log("Weather info data conditions length: " + result.data.current_condition.length);
            Util.log("Current temp is " + result.getTempC() + "C/" + result.getTempF() + "F");
            Crashlytics.log("Current temp is " + result.getTempC() + "C/" + result.getTempF() + "F");
        } catch (Exception e) {
            Crashlytics.logException(e);
            Util.error(e);
            result = null;
        }
        return result;
    }
}
