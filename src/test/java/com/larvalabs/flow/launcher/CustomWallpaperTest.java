/*
 * Drives the launcher's settings screen under Robolectric to check that an own wallpaper survives
 * theme picks, is blurred for the pager, and that switching the option off brings back the current
 * theme's wallpaper. No wallpaper-changed broadcast is sent for the test on its own, so every
 * theme pick and wallpaper change goes through a helper. That helper compares the system wallpaper
 * id with the last one announced and broadcasts only when the id has moved.
 */
package com.larvalabs.flow.launcher;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.Host;
import com.larvalabs.flow.R;
import com.larvalabs.flow.ThemeChooserActivityTest;
import com.larvalabs.flow.fragments.SettingsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomWallpaperTest {

    private final WallpaperManager wallpapers = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
    /**
     * Starts at the id in place when the test object is built, so the first announcement fires
     * only after a real change.
     */
    private int announcedId = wallpapers.getWallpaperId(WallpaperManager.FLAG_SYSTEM);

    /** What the system does once a new wallpaper is in place: it tells every receiver. */
    private void systemAnnouncesNewWallpaper() {
        int id = wallpapers.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
        // Broadcasting only on a changed id makes repeated calls harmless, for example after the
        // Double Material pick, which leaves the own wallpaper in place.
        if (id != announcedId) {
            announcedId = id;
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            Host.settle();
        }
    }

    private void pickTheme(SettingsScreen settings, String name) {
        settings.tap("prefkey_theme");
        // The chooser is opened from the activity held by the settings screen's controller, and
        // the theme is picked there by its shown name.
        ThemeChooserActivityTest.pick(ThemeChooserActivityTest.openChooser(settings.controller.get()), name);
        systemAnnouncesNewWallpaper();
    }

    @Test
    public void ownWallpaperSurvivesThemeChangesAndBlursAndOffRestoresTheThemes() throws IOException {
        ActivityController<LauncherActivity> launcher = Host.startLauncher();
        SettingsScreen settings = SettingsScreen.open(launcher);

        settings.tap("prefkey_custom_wallpaper_enabled");
        pickTheme(settings, "Double Dark");
        pickTheme(settings, "Double Light");
        // With the option tapped on but no picture chosen yet, picking Double Light still installs
        // that theme's resource wallpaper.
        assertTrue(wallpapers.hasResourceWallpaper(R.drawable.wallpaper_light));

        settings.tap("chooseimage-whocares");
        // The image picker is started as a chooser whose EXTRA_INTENT wraps ACTION_SET_WALLPAPER.
        Intent chooser = shadowOf(settings.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Bitmap own = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        own.eraseColor(Color.RED);
        // The test sets the bitmap itself, as the system's picker would once the user chose an
        // image.
        wallpapers.setBitmap(own);
        systemAnnouncesNewWallpaper();
        // The blurred copy is read by reflection. The 200x300 red bitmap comes out at half size,
        // 100x150, and its middle pixel (50, 75) stays red because one colour blurs to itself.
        Bitmap blurred = ReflectionHelpers.getField(launcher.get().findViewById(R.id.pager), "mBlurredBitmap");
        assertEquals(100, blurred.getWidth());
        assertEquals(150, blurred.getHeight());
        assertEquals(Color.RED, blurred.getPixel(50, 75));

        // Once an own wallpaper is set, a theme pick keeps it: the Material resource is not
        // installed and the settings still report a custom wallpaper.
        pickTheme(settings, "Double Material");
        assertFalse(wallpapers.hasResourceWallpaper(R.drawable.wallpaper_material));
        assertTrue(new AppSettings(launcher.get()).isCustomWallpaperSet());

        // The second tap turns the option off; after the announcement the current theme's
        // wallpaper, Material, is back.
        settings.tap("prefkey_custom_wallpaper_enabled");
        systemAnnouncesNewWallpaper();
        assertTrue(wallpapers.hasResourceWallpaper(R.drawable.wallpaper_material));
        assertFalse(new AppSettings(launcher.get()).isCustomWallpaperEnabled());
    }
}
