// Stand-in for the unavailable yweathergetter4a library (Yahoo weather), written from the app's calls.
package zh.wang.android.apis.yweathergetter4a;

public interface YahooWeatherExceptionListener {

    void onFailConnection(Exception e);

    void onFailParsing(Exception e);

    void onFailFindLocation(Exception e);
}
