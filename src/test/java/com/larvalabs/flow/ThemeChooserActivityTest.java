/*
 * Drives the theme chooser from both its entry points: the theme preference and the empty feed's
 * refresh button. openChooser builds the chooser activity from the intent the opener started for a
 * result. walk steps through the carousel with the arrow views while reading the name on the front
 * page, and pick walks to a name and presses the use button. The first test hands the chooser's
 * result back to settings by hand and checks the summary, the redrawn photo card and the
 * wallpaper. The second test checks the stored theme and the wallpaper.
 */
package com.larvalabs.flow;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.larvalabs.flow.fragments.SettingsScreen;
import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.theme.PhotoCard;
import com.larvalabs.flow.theme.ThemeUtils;
import com.larvalabs.flow.view.HorizontalArrowView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemeChooserActivityTest {

    /** The chooser the app started for a result from this activity, shown with its carousel. */
    public static ThemeChooserActivity openChooser(Activity from) {
        // This takes the next intent started for a result, so it must be called right after the
        // action that opens the chooser; if nothing was started, reading .intent throws.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        ThemeChooserActivity chooser = Robolectric.buildActivity(ThemeChooserActivity.class, intent).setup().get();
        Host.settle();
        return chooser;
    }

    /** The theme name on the carousel page now in front. */
    private static String shownName(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // ViewPager keeps neighbouring pages as children too, so the front page is found by
            // matching its layout params' private position field to the current item.
            if ((Integer) ReflectionHelpers.getField(page.getLayoutParams(), "position") == pager.getCurrentItem()) {
                // The name is the page's second child, read as a TextView; a layout that moves it
                // breaks this cast.
                return ((TextView) ((ViewGroup) page).getChildAt(1)).getText().toString();
            }
        }
        return null;
    }

    /**
     * Steps with the left arrow to the first page, then with the right one until the page named
     * stop (or the last page) is in front; returns the names shown on the way.
     */
    private static List<String> walk(Activity chooser, String stop) {
        View root = chooser.getWindow().getDecorView();
        // The pager and arrows are found by type and index in the view tree; HorizontalArrowView 0
        // is taken as the left arrow and 1 as the right.
        ViewPager pager = (ViewPager) SettingsScreen.find(root, ViewPager.class, 0);
        View left = SettingsScreen.find(root, HorizontalArrowView.class, 0);
        View right = SettingsScreen.find(root, HorizontalArrowView.class, 1);
        // This loop ends only when the left arrow hides, which it relies on happening at the first
        // page.
        while (left.getVisibility() == View.VISIBLE) {
            left.performClick();
            ShadowLooper.idleMainLooper();
        }
        List<String> names = new ArrayList<String>();
        names.add(shownName(pager));
        // When stop is null, equals never matches, so the walk runs to the last page, where the
        // right arrow hides; that is how the first test lists every theme.
        while (!names.get(names.size() - 1).equals(stop) && right.getVisibility() == View.VISIBLE) {
            right.performClick();
            ShadowLooper.idleMainLooper();
            names.add(shownName(pager));
        }
        return names;
    }

    /** Browses to the theme with this name and presses "Use this theme". */
    public static void pick(Activity chooser, String name) {
        List<String> names = walk(chooser, name);
        // If the walk reached the last page without finding the name, this assertion fails before
        // anything is pressed.
        assertEquals(name, names.get(names.size() - 1));
        SettingsScreen.find(chooser.getWindow().getDecorView(), "Use this theme").performClick();
        Host.settle();
    }

    @Test
    public void themePickedInSettingsRedrawsCardsAndWallpaperAndShowsInTheSummary() {
        PhotoCard.put();
        ActivityController<LauncherActivity> launcher = Host.startLauncher();
        SettingsScreen settings = SettingsScreen.open(launcher);
        settings.tap("prefkey_theme");
        ThemeChooserActivity chooser = openChooser(settings.controller.get());

        // walk(chooser, null) lists all sixteen themes in carousel order and leaves the last one
        // in front; pick then starts again from the first page.
        assertEquals(Arrays.asList("Single Dark", "Double Dark", "Wide Dark", "Single Material", "Double Material",
                "Wide Material", "Double Vertica", "Single Vertica", "Single Christo", "Double Christo", "Wide Christo",
                "Single Magazine", "Double Magazine", "Wide Magazine", "Borderless", "Double Light"), walk(chooser, null));
        pick(chooser, "Single Dark");
        assertTrue(chooser.isFinishing());
        // The chooser's result is delivered to settings by hand, as the system would on return,
        // and only then does closing settings let the launcher redraw.
        shadowOf(settings.controller.get()).receiveResult(chooser.getIntent(),
                shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        settings.close();

        assertEquals("Single Dark", settings.pref("prefkey_theme").getSummary());
        ViewGroup card = PhotoCard.shown(launcher.get());
        assertEquals(0xFF1C1C1C, ((ColorDrawable) card.getBackground()).getColor());
        assertEquals(R.drawable.social_instagram_color,
                shadowOf(((ImageView) card.findViewById(R.id.social_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("A n n   E x a m p l e", ((TextView) card.findViewById(R.id.profile_name)).getText().toString());
        assertTrue(WallpaperManager.getInstance(launcher.get()).hasResourceWallpaper(R.drawable.wallpaper_dark));
    }

    @Test
    public void theEmptyFeedOpensTheChooserAndThePickRethemesTheLauncher() {
        LauncherActivity launcher = Host.startLauncher().get();
        // The visible placeholder confirms the empty-feed state, which is where the refresh button
        // opens the chooser.
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.empty_feed_image_placeholder).getVisibility());

        // The refresh button starts the chooser for a result from the launcher itself, which
        // openChooser then picks up.
        launcher.findViewById(R.id.btn_refresh_feed).performClick();
        pick(openChooser(launcher), "Double Light");

        // No result is handed back in this test, yet the theme is stored and the wallpaper is set,
        // so picking alone applies the theme.
        assertEquals(ThemeUtils.Theme.THEME_DOUBLE_LIGHT, new AppSettings(launcher).getCurrentTheme());
        assertTrue(WallpaperManager.getInstance(launcher).hasResourceWallpaper(R.drawable.wallpaper_light));
    }
}
