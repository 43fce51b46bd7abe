/*
 * Wraps a YahooWeatherUtil.WeatherInfo in currentConditions, storing the constructor's reference
 * unchanged.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.weather.YahooWeatherUtil;

public class YahooWeatherUpdateEvent {
    public YahooWeatherUtil.WeatherInfo currentConditions;

    public YahooWeatherUpdateEvent(YahooWeatherUtil.WeatherInfo currentConditions) {
        this.currentConditions = currentConditions;
    }
}
