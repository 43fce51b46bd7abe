/*
 * Wraps an OpenWeatherInfo.CurrentConditions object; the field keeps the constructor's reference,
 * including null if null is passed.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.weather.OpenWeatherInfo;

public class WeatherUpdateEvent {
    public OpenWeatherInfo.CurrentConditions currentConditions;

    public WeatherUpdateEvent(OpenWeatherInfo.CurrentConditions currentConditions) {
        this.currentConditions = currentConditions;
    }
}
