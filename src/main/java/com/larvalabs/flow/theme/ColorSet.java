/*
 * Holds the core theme colors as a fixed set of resource or caller-given defaults, plus optional
 * primary and accent swatches picked from a Palette. Each getter returns the swatch-derived color
 * when a swatch was chosen and otherwise falls back to the matching default. Text colors are
 * blended on first request and cached in fields, and the link color reuses the accent swatch or
 * else the secondary text color.
 */
package com.larvalabs.flow.theme;

import android.content.Context;
import android.support.v7.graphics.Palette;

import com.larvalabs.flow.R;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.util.ColorUtils;

/**
 * A colorset consists of colors that all go well together. A set of all the core colors needed to theme something.
 */
public class ColorSet {

    /**
     * Fallback values for when no swatch is chosen; only the Palette and Context constructors fill
     * them from resources.
     */
    private int defaultPrimaryColor;
    private int defaultAccentColor;
    private int defaultTextColor;
    private int defaultSecondaryTextColor;

    private Palette.Swatch primarySwatch;
    private Palette.Swatch accentSwatch;

    /**
     * Zero means not yet computed, so a blended result of exactly 0 is recomputed on every call.
     */
    private int titleTextColor = 0;
    private int bodyTextColor = 0;

    /**
     * Sets no swatches, so every getter returns these values, and the link color equals
     * secondaryTextColor.
     */
    public ColorSet(int primaryColor, int accentColor, int primaryTextColor, int secondaryTextColor) {
        defaultPrimaryColor = primaryColor;
        defaultAccentColor = accentColor;
        defaultTextColor = primaryTextColor;
        defaultSecondaryTextColor = secondaryTextColor;
    }

    public ColorSet(Context context) {
        initDefaults(context);
    }

    /**
     * Primary swatch preference runs vibrant, dark vibrant, muted, dark muted, then the first of
     * any swatches; if the palette has none at all, primarySwatch stays null and defaults are
     * used.
     */
    public ColorSet(Palette palette, Context context) {
        initDefaults(context);
        if (palette.getVibrantSwatch() != null) {
            primarySwatch = palette.getVibrantSwatch();
        } else if (palette.getDarkVibrantSwatch() != null) {
            Util.log("Falling back to dark vibrant swatch.");
            primarySwatch = palette.getDarkVibrantSwatch();
        } else if (palette.getMutedSwatch() != null) {
            Util.log("Falling back to muted swatch.");
            primarySwatch = palette.getMutedSwatch();
        } else if (palette.getDarkMutedSwatch() != null) {
            Util.log("Falling back to dark muted swatch.");
            primarySwatch = palette.getDarkMutedSwatch();
        } else {
            Util.log("No color preferred swatches, trying to find any.");
            if (palette.getSwatches().size() > 0) {
                primarySwatch = palette.getSwatches().get(0);
            }
        }

        // The accent only considers the two light swatches; with neither present, getAccentColor
        // returns the resource default.
        if (palette.getLightVibrantSwatch() != null) {
            accentSwatch = palette.getLightVibrantSwatch();
        } else if (palette.getLightMutedSwatch() != null) {
            accentSwatch = palette.getLightMutedSwatch();
        }
    }

    private void initDefaults(Context context) {
        defaultPrimaryColor = context.getResources().getColor(R.color.theme_material_default_item_background);
        defaultAccentColor = context.getResources().getColor(R.color.theme_material_default_item_accent);
        defaultTextColor = context.getResources().getColor(R.color.theme_material_default_item_text);
        defaultSecondaryTextColor = context.getResources().getColor(R.color.theme_material_default_item_text_secondary);
    }


    public int getPrimaryColor() {
        return primarySwatch != null ? primarySwatch.getRgb() : defaultPrimaryColor;
    }

    public int getAccentColor() {
        return accentSwatch != null ? accentSwatch.getRgb() : defaultAccentColor;
    }

    public int getPrimaryTextColor() {
        try {
            if (primarySwatch != null) {
                if (titleTextColor == 0) {
                    // Blend with main alpha
                    int alpha = (primarySwatch.getTitleTextColor() & 0xff000000) >>> 24;
                    titleTextColor = ColorUtils.blendColors(primarySwatch.getTitleTextColor(), primarySwatch.getRgb(), alpha / 255f);
                }
                return titleTextColor;
            }
        } catch(Exception e) {
            Util.warn("Error in palette when getting primary text color:  " + e);
        }
        return defaultTextColor;
    }

    public int getSecondaryTextColor() {
        try {
            if (primarySwatch != null) {
                if (bodyTextColor == 0) {
                    // Blend with main alpha
                    int alpha = (primarySwatch.getBodyTextColor() & 0xff000000) >>> 24;
                    bodyTextColor = ColorUtils.blendColors(primarySwatch.getBodyTextColor(), primarySwatch.getRgb(), alpha / 255f);
                }
                return bodyTextColor;
            }
        } catch(Exception e) {
            Util.warn("Error in palette when getting secondary text color:  " + e);
        }
        return defaultSecondaryTextColor;
    }

    /**
     * Falls back to getSecondaryTextColor, not to an accent default, so without a light swatch
     * links share the body text color.
     */
    public int getLinkColor() {
        return accentSwatch != null ? accentSwatch.getRgb() : getSecondaryTextColor();
    }
}
