/*
 * Checks the weather shown in the feed header after the first location fix, under a German default
 * locale with Fahrenheit chosen. The unit preference is written before the launcher and
 * DataService start. A simulated GPS fix is then delivered, and the header text is polled until it
 * reads the expected temperature. tearDown restores the locale and destroys the service so neither
 * carries into other tests.
 */
package com.larvalabs.flow;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.larvalabs.flow.launcher.LauncherActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** F11: the weather in the feed header. */
@RunWith(RobolectricTestRunner.class)
public class HeaderWeatherTest {

    /**
     * Captured when the test instance is constructed, before the test changes the locale, so
     * tearDown can put it back.
     */
    private final Locale locale = Locale.getDefault();
    private ServiceController<DataService> dataService;

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        if (dataService != null) {
            dataService.destroy();
        }
    }

    @Test
    public void firstLocationFixShowsTheTemperatureInTheChosenUnit() throws Exception {
        // A German phone (decimal comma) whose user chose Fahrenheit.
        Locale.setDefault(Locale.GERMANY);
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the unit is stored before the launcher starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(AppSettings.KEY_CHOOSE_TEMP_UNITS, AppSettings.FAHRENHEIT).commit();
        final LauncherActivity activity = FeedHost.startLauncher();
        dataService = FeedHost.startDataService();

        Location venice = new Location(LocationManager.GPS_PROVIDER);
        venice.setLatitude(45.4408);
        venice.setLongitude(12.3155);
        venice.setTime(System.currentTimeMillis());
        // The fix is delivered through the shadow LocationManager, so it is simulated only after
        // the service has started.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(venice);

        // 14.0 degrees Celsius
        FeedHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // 14.0 °C × 9/5 + 32 = 57.2 °F, so this expects "57°": rounded, with no decimal
                // part for the German comma to appear in. The header must hold exactly one
                // header_temp text.
                return Host.texts(activity.getImageScrollerFragment().getView(), R.id.header_temp).equals(Arrays.asList("57\u00B0"));
            }
        });
    }
}
