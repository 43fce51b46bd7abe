/*
 * Holds the weather JSON as plain public fields: current conditions pair a TempData with a
 * Conditions array and a place name, while a forecast pairs a City with a list of timed entries.
 */
package com.larvalabs.flow.weather;

/**
 * JSON serialization target for located weather information.
 */
public class OpenWeatherInfo {
    public static class CurrentConditions {
        public TempData main;
        public Conditions[] weather;
        public String name;
    }

    public static class Forecast {
        public City city;
        public WeatherDataEntry[] list;
    }

    /**
     * One forecast step, which carries its time both as the number dt and as the text dt_txt.
     */
    public static class WeatherDataEntry {
        public long dt;
        public String dt_txt;
        public TempData main;
        public Conditions[] weather;
    }

    public static class City {
        public String name;
        public String country;
    }

    public static class Conditions {
        public String main;
        public String description;
        public String icon;
        public int id;
    }

    public static class TempData {
        public float temp;
        public float temp_min;
        public float temp_max;
    }
}
