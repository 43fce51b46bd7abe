// Stand-in for the unavailable yweathergetter4a library (Yahoo weather), written from the app's calls.
package zh.wang.android.apis.yweathergetter4a;

public interface YahooWeatherInfoListener {

    /** Receives the weather, or null when the query failed (the exception listener has the cause). */
    void gotWeatherInfo(WeatherInfo weatherInfo);
}
