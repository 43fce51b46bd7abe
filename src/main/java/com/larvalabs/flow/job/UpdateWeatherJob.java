/*
 * Refreshes the current weather for the device's position and publishes it on the default
 * EventBus. onRun takes whichever of the GPS and network last-known locations is newer. If neither
 * exists, it asks for a single coarse location update, delivered as a broadcast of the app's
 * weather-update intent, and skips the fetch for this run. updateWeather fetches OpenWeatherMap
 * current conditions for that position, parses them with Gson and posts a sticky
 * WeatherUpdateEvent. An IOException from the fetch reaches shouldReRunOnThrowable, which reruns
 * the job, up to the retry limit.
 */
package com.larvalabs.flow.job;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.Gson;
import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.Constants;
import com.larvalabs.flow.FlowApplication;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.event.WeatherUpdateEvent;
import com.larvalabs.flow.event.YahooWeatherUpdateEvent;
import com.larvalabs.flow.weather.OpenWeatherInfo;
import com.larvalabs.flow.weather.YahooWeatherUtil;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

import zh.wang.android.apis.yweathergetter4a.WeatherInfo;
import zh.wang.android.apis.yweathergetter4a.YahooWeather;
import zh.wang.android.apis.yweathergetter4a.YahooWeatherExceptionListener;
import zh.wang.android.apis.yweathergetter4a.YahooWeatherInfoListener;

public class UpdateWeatherJob extends Job {

    public static final String OPEN_WEATHER_URL_FORMAT_CURRENT =
            "http://api.openweathermap.org/data/2.5/weather?appId=YOUR_OPENWEATHERMAP_APP_ID&lat=%f&lon=%f&units=%s";

    /**
     * Takes the same latitude, longitude and units placeholders as the current-conditions format,
     * but has no app id parameter.
     */
    public static final String OPEN_WEATHER_URL_FORMAT_FORECAST =
            "http://api.openweathermap.org/data/2.5/forecast?lat=%f&lon=%f&units=%s";

    /**
     * Needed for the location service, the settings and the broadcast pending intent.
     */
    Context context;

    private static double[] LOC_VENICE = new double[]{45.2615, 12.2009};
    private static double[] LOC_FARGO = new double[]{45.5238, -96.4722};
    private static double[] LOC_YELLOWKNIFE = new double[]{62.442222, -114.3975};


    public UpdateWeatherJob(Context context) {
        // Priority 1; requireNetwork makes the queue hold the job until a network connection is
        // available.
        super(new Params(1).requireNetwork());
        this.context = context;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Util.log("Running weather update");
        FlowApplication.sendAnalyticsEvent("Job", "weather", "update");

        // First check for available locations to use.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either call can return null when the provider has never produced a fix.
        Location gpsLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location netLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location locationToUse = null;
        if (gpsLoc != null && netLoc != null) {
            // The newer fix by timestamp wins. Example: GPS time 1000 and network time 2000 picks
            // network; equal times also pick network.
            if (gpsLoc.getTime() > netLoc.getTime()) {
                Util.log("GPS last location most recent, using GPS location");
                locationToUse = gpsLoc;
            } else {
                Util.log("Network last location most recent, using network location");
                locationToUse = netLoc;
            }
        } else if (gpsLoc != null) {
            Util.log("Using GPS location");
            locationToUse = gpsLoc;
        } else if (netLoc != null) {
            Util.log("Using network location");
            locationToUse = netLoc;
        } else {
            Util.log("No last known location, requesting updated location.");
            // No current location available, need to request. We'll get an intent when done.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            String bestProvider = lm.getBestProvider(criteria, true);
            Util.log("Best provider available for high accuracy: " + bestProvider);
            // The location result is delivered as a broadcast of this intent.
            Intent intent = AppSettings.getIntentForWeatherUpdate(context);
            // Set up the pending intent.
            PendingIntent systemUpdatePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Request.
            lm.requestSingleUpdate(bestProvider, systemUpdatePendingIntent);
        }
        // Null only in the request branch, where the fresh location comes back later as a
        // broadcast rather than to this run.
        if (locationToUse != null) {
            updateWeather(locationToUse.getLatitude(), locationToUse.getLongitude());
        } else {
            Util.error("No recent location, not updating weather.");
        }
        Util.log("Weather update done.");
    }

    /**
     * Resolves a Yahoo location id from the coordinates, then fetches its conditions and posts
     * them as a sticky YahooWeatherUpdateEvent. Failures are logged here and not rethrown, so none
     * of them causes a rerun.
     */
    private void updateWeatherYahooNew(double lat, double lon) {
        try {
            String woeid = YahooWeatherUtil.getWoeid(lat, lon);
            YahooWeatherUtil.WeatherInfo info = YahooWeatherUtil.getWeatherInfo(woeid);
            Util.log("Posting sticky weather event.");
            EventBus.getDefault().postSticky(new YahooWeatherUpdateEvent(info));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (YahooWeatherUtil.LocationIdNotFound locationIdNotFound) {
            Util.error("Yahoo location query couldn't find woied by gps.", locationIdNotFound);
        } catch (YahooWeatherUtil.ErrorParsingWeatherConditions errorParsingWeatherConditions) {
            Util.error("Error parsing weather conditions.", errorParsingWeatherConditions);
        }
    }

    /**
     * Units follow the Fahrenheit setting. The event is sticky, so subscribers that register later
     * still get the last result. An IOException is passed on, so shouldReRunOnThrowable can rerun
     * the job; every other exception is caught here.
     */
    private void updateWeather(double lat, double lon) throws IOException {
        try {
            AppSettings appSettings = new AppSettings(context);
            // The setting stores Fahrenheit, so Celsius is its negation.
            boolean useCelsius = !appSettings.isUsingFarhenheitUnits();

            String units = useCelsius ? "metric" : "imperial";
            // Locale.US keeps '.' as the decimal separator whatever the device locale. %f prints
            // six decimals, so 45.2615 becomes "45.261500".
            String url = Constants.url(String.format(Locale.US, OPEN_WEATHER_URL_FORMAT_CURRENT, lat, lon, units));
            // Keep the app id out of the log.
            Util.log("Getting weather data from " + url.replaceFirst("appId=[^&]*", "appId=***"));
            Gson gson = new Gson();
            // Reads the whole response body into one string. A network failure surfaces here as
            // IOException.
            String jsonStr = IOUtils.toString(new URL(url));
            OpenWeatherInfo.CurrentConditions info = gson.fromJson(jsonStr, OpenWeatherInfo.CurrentConditions.class);
            // If the parsed JSON has no main object, this throws NullPointerException. The generic
            // catch below logs it, and no event is posted.
            Util.log("Current temp for " + info.name + " is " + info.main.temp);
            EventBus.getDefault().postSticky(new WeatherUpdateEvent(info));
        } catch (IOException e) {
            // This catch must come before the Exception catch, or IOException would be logged and
            // swallowed and no rerun would happen.
            throw e;
        } catch (Exception e) {
            Util.error(e);
        }
    }

    /**
     * Queries through the shared YahooWeather instance. Its exception listener is replaced on
     * every call. The result arrives asynchronously and is only logged; no event is posted.
     */
    private void updateWeatherYahoo(double lat, double lon) {
        YahooWeather yw = YahooWeather.getInstance();
        yw.setExceptionListener(new YahooWeatherExceptionListener() {
            @Override
            public void onFailConnection(Exception e) {
                Util.error("", e);
            }

            @Override
            public void onFailParsing(Exception e) {
                Util.error("", e);
            }

            @Override
            public void onFailFindLocation(Exception e) {
                Util.error("", e);
            }
        });
        // String concatenation uses Double.toString, so 45.2615 is sent as "45.2615".
        yw.queryYahooWeatherByLatLon(context, "" + lat, "" + lon, new YahooWeatherInfoListener() {
            @Override
            public void gotWeatherInfo(WeatherInfo info) {
                if (info != null) {
                    Util.log("Got weather info: " + info.getCurrentTempF() + " / " + info.getCurrentText());
                } else {
                    Util.log("Weather info was null, see exception in logs.");
                }
            }
        });

    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Only I/O failures are worth retrying; any other throwable ends the job.
        if (throwable instanceof IOException) {
            return true;
        }
        return false;
    }

    @Override
    protected int getRetryLimit() {
        // Caps the IOException reruns at five attempts.
        return 5;
    }
}
