/*
 * Robolectric tests of theme definitions. Every declared theme must load, be valid and have a
 * distinct name. A photo card must take its background, text and tint colours from a palette of
 * its picture. A definition naming a missing wallpaper or banner resource must be invalid. The
 * photo test needs PhotoCard.put to store the item before the launcher starts, then polls with
 * SettingsScreen.settleUntil until the card shows the expected background, and only then asserts.
 */
package com.larvalabs.flow.theme;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.graphics.Palette;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.larvalabs.flow.Host;
import com.larvalabs.flow.R;
import com.larvalabs.flow.fragments.SettingsScreen;
import com.larvalabs.flow.launcher.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @Test
    public void everyThemeLoadsWithItsCardLayoutsAndPictures() {
        Context context = RuntimeEnvironment.getApplication();
        Set<String> names = new HashSet<String>();
        for (ThemeUtils.Theme theme : ThemeUtils.Theme.values()) {
            ThemeDefinition definition = theme.getThemeDefinition();
            // A null definition and an invalid one fail the same assertion, so the message names
            // the theme in both cases.
            assertTrue(theme + " loads", definition != null && definition.isValid(context));
            names.add(definition.getName());
        }
        // A set drops duplicates, so two themes sharing a name leave it smaller than the enum and
        // fail here.
        assertEquals(ThemeUtils.Theme.values().length, names.size());
    }

    @Test
    public void photoCardTakesItsColoursFromThePicture() {
        PhotoCard.put();
        final LauncherActivity launcher = Host.startLauncher().get();
        // The palette is built from the local file, so the expected colours are computed without
        // going through the launcher.
        Palette palette = Palette.generate(BitmapFactory.decodeFile(PhotoCard.PICTURE.getPath()));
        // getVibrantSwatch returns null when the picture has no vibrant colour, so the test relies
        // on this picture having one.
        final int primary = palette.getVibrantSwatch().getRgb();
        // Loading and colouring the card happen after startup, so the check is repeated until the
        // card exists and its background has reached the vibrant colour. Asserting earlier could
        // see a default background.
        SettingsScreen.settleUntil(new SettingsScreen.Condition() {
            public boolean met() {
                ViewGroup card = PhotoCard.shown(launcher);
                return card != null && ((ColorDrawable) card.getBackground()).getColor() == primary;
            }
        });

        ViewGroup card = PhotoCard.shown(launcher);
        // ColorSet derives text colours from the same palette, which gives the expected colours
        // for the name and date views.
        ColorSet colors = new ColorSet(palette, launcher);
        assertEquals(primary, ((ColorDrawable) card.getBackground()).getColor());
        assertEquals(colors.getPrimaryTextColor(), ((TextView) card.findViewById(R.id.profile_name)).getCurrentTextColor());
        assertEquals(colors.getSecondaryTextColor(), ((TextView) card.findViewById(R.id.date_readable)).getCurrentTextColor());
        // The image tint keeps the primary colour's RGB and takes its alpha from this default
        // integer. For example, alpha 64 with primary 0xFF336699 gives 0x40336699.
        int tintAlpha = launcher.getResources().getInteger(R.integer.userdesignpref_image_color_tint_alpha_default);
        assertEquals(Color.argb(tintAlpha, Color.red(primary), Color.green(primary), Color.blue(primary)),
                ((PorterDuffColorFilter) ((ImageView) card.findViewById(R.id.image)).getColorFilter()).getColor());
    }

    @Test
    public void aThemeWhoseWallpaperOrBannerIsMissingIsNotValid() {
        Context context = RuntimeEnvironment.getApplication();
        // The two %s slots take the wallpaper and banner names, and everything else is a complete
        // layout set. Each call below fills one slot with a name that has no resource and the
        // other with the name used as its valid counterpart, so each assertion isolates one
        // missing reference.
        String json = "{name: 'Missing', default_wallpaper_background: '%s', default_banner_background: '%s', social_icon_set: 'default',"
                + " layouts: {text: 'item_text_material', image: 'item_image_material', article: 'item_text_material',"
                + " article_with_image: 'item_image_material', notification_text: 'item_notification_material',"
                + " notification_image: 'item_notification_material_image'}}";
        assertFalse(ThemeDefinition.fromString(context, String.format(json, "no_such_wallpaper", "header_background_material")).isValid(context));
        assertFalse(ThemeDefinition.fromString(context, String.format(json, "wallpaper_material", "no_such_banner")).isValid(context));
    }
}
