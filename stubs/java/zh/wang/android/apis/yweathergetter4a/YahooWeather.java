// Stand-in for the unavailable yweathergetter4a library (Yahoo weather), written from the app's calls.
// The Yahoo weather service no longer exists, so every query fails as a connection failure.
package zh.wang.android.apis.yweathergetter4a;

import android.content.Context;

public class YahooWeather {

    private static YahooWeather instance;

    private YahooWeatherExceptionListener exceptionListener;

    public static synchronized YahooWeather getInstance() {
        if (instance == null) {
            instance = new YahooWeather();
        }
        return instance;
    }

    public void setExceptionListener(YahooWeatherExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    public void queryYahooWeatherByLatLon(Context context, String lat, String lon, YahooWeatherInfoListener listener) {
        if (exceptionListener != null) {
            exceptionListener.onFailConnection(new Exception("Yahoo weather service is not available"));
        }
        listener.gotWeatherInfo(null);
    }
}
