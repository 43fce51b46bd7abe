/*
 * Wraps the weather response and reads the current conditions from it; each getter uses the first
 * current_condition element and, for the description and the icon, the first Value in that array.
 */
package com.larvalabs.flow.weather;

public class WorldWeatherOnlineInfo {

    public AllWeatherData data;

    /**
     * Temperatures and the weather code arrive as strings, so they are parsed here and throw on
     * non-numeric text; a null or empty array also throws.
     */
    public float getTempF() {
        return Float.parseFloat(data.current_condition[0].temp_F);
    }

    public float getTempC() {
        return Float.parseFloat(data.current_condition[0].temp_C);
    }

    public int getWeatherCode() {
        return Integer.parseInt(data.current_condition[0].weatherCode);
    }

    public String getWeatherDesc() {
        return data.current_condition[0].weatherDesc[0].value;
    }

    public String getWeatherIconUrl() {
        return data.current_condition[0].weatherIconUrl[0].value;
    }

    public static String getNightWeatherIconPostfix() {
        return "night.png";
    }

    public static class AllWeatherData {
        public CurrentCondition[] current_condition;
    }

    public static class CurrentCondition {
        String temp_F;
        String temp_C;
        String weatherCode;
        Value[] weatherIconUrl;
        Value[] weatherDesc;
    }

    public static class Value {
        String value;
    }
}
