/*
 * Holds a WorldWeatherOnlineInfo in currentConditions, keeping the constructor's reference without
 * copying it.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.weather.WorldWeatherOnlineInfo;

public class WorldWeatherOnlineUpdateEvent {
    public WorldWeatherOnlineInfo currentConditions;

    public WorldWeatherOnlineUpdateEvent(WorldWeatherOnlineInfo currentConditions) {
        this.currentConditions = currentConditions;
    }
}
