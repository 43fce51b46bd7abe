/*
 * Looks up weather from Yahoo in two steps: getWoeid turns a latitude and longitude into a
 * location id, and getWeatherInfo fetches the weather feed for that id. The second step reads the
 * temp and code attributes of the first yweather:condition tag into a WeatherInfo and derives
 * Celsius from Fahrenheit.
 */
package com.larvalabs.flow.weather;

import com.larvalabs.flow.Util;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Utility methods for talking to Yahoo weather APIs.
 */
public class YahooWeatherUtil {

    private static final String WOEID_QUERY_PREFIX_FIND_BY_GPS = "http://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20geo.placefinder%20where%20text%3D%22";
    private static final String WOEID_QUERY_CONSECTION_FIND_BY_GPS = "%2C";
    private static final String WOEID_QUERY_SUFFIX_FIND_BY_GPS = "%22%20and%20gflags%3D%22R%22";

    private static final String WEATHER_QUERY_URL = "http://weather.yahooapis.com/forecastrss?w=";

    public static String getWoeid(double latitude, double longitude) throws IOException,
            LocationIdNotFound {

        // Builds a URL-encoded placefinder query with the coordinates between encoded quotes and
        // joined by an encoded comma; Double.toString formats them, so 40.7128 stays 40.7128.
        String woeidQueryUrl = WOEID_QUERY_PREFIX_FIND_BY_GPS +
                latitude +
                WOEID_QUERY_CONSECTION_FIND_BY_GPS +
                longitude +
                WOEID_QUERY_SUFFIX_FIND_BY_GPS;

        Util.log("Getting woied via URL: " + woeidQueryUrl);
        Document gpsSearch = Jsoup.connect(woeidQueryUrl).get();
        Elements woeidElements = gpsSearch.getElementsByTag("woeid");
        // A reply with no woeid tag means the place was not found, which is reported as
        // LocationIdNotFound.
        if (woeidElements == null || woeidElements.size() == 0) {
            throw new LocationIdNotFound();
        }
        // Only the first match is used, and its inner content becomes the id.
        String woeid = woeidElements.get(0).html();
        Util.log("Found woied " + woeid + " for GPS: " + latitude + ", " + longitude);
        return woeid;
    }

    public static WeatherInfo getWeatherInfo(String woeid) throws IOException,
            ErrorParsingWeatherConditions {
        String queryUrl = WEATHER_QUERY_URL + woeid;
        Util.log("Querying yahoo weather with url " + queryUrl);
        Document rss = Jsoup.connect(queryUrl).get();
        WeatherInfo result = new WeatherInfo();
        Elements conditionElements = rss.getElementsByTag("yweather:condition");
        if (conditionElements == null || conditionElements.size() == 0) {
            throw new ErrorParsingWeatherConditions();
        }
        Element conditions = conditionElements.get(0);
        // Integer.parseInt throws an unchecked NumberFormatException when temp or code is missing
        // or not a whole number, which this method does not declare.
        String temp = conditions.attr("temp");
        result.currentTempF = Integer.parseInt(temp);
        // Celsius is derived and rounded: 75F gives 43 * 5/9 = 23.89, which is stored as 24.
        result.currentTempC = Math.round(getCelcius(result.currentTempF));
        String code = conditions.attr("code");
        result.conditionCode = Integer.parseInt(code);
        Util.log(result.toString());
        return result;
    }

    /**
     * Converts Fahrenheit to Celsius without rounding: 212 gives 100 and 32 gives 0.
     */
    public static float getCelcius(float f) {
        return (f - 32) * (5f / 9f);
    }

    public static class LocationIdNotFound extends Exception {

    }

    public static class ErrorParsingWeatherConditions extends Exception {

    }

    public static class WeatherInfo {
        public int currentTempC;
        public int currentTempF;
        public int conditionIconUrl;
        public int conditionCode;

        @Override
        public String toString() {
            return "Weather Info: " + currentTempF + " / " + currentTempC + " / " + conditionCode;
        }
    }

}
