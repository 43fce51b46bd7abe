/*
 * Turns a comma- and hyphen-separated String view tag into three choices: which content image
 * supplies colors, which ColorSet color to take, and which view property receives it. These are
 * bound to the view in a DynamicColor. At construction the view's present color for that property
 * is captured as the default, so resetTargetViewToDefault can restore it later. Callers pick a
 * value with getColorToUseFromSet and push it onto the view with apply.
 */
package com.larvalabs.flow.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.R;
import com.larvalabs.flow.Util;

public class DynamicColor {

    /**
     * Which content image (main or profile) would this dynamic color gets its colors from.
     */
    public enum ImageColorSource implements EnumWithTag {
        MAIN("mainImage"),
        PROFILE("profileImage");

        String tag;

        ImageColorSource(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }

        /**
         * Lowercases both sides, so "MainImage" and "mainimage" both give MAIN. An unmatched part
         * returns null, and tag must be non-null.
         */
        public static ImageColorSource fromString(String tag) {
            tag = tag.toLowerCase();
            for (ImageColorSource imageColorSource : values()) {
                if (imageColorSource.getTag().toLowerCase().equals(tag)) {
                    return imageColorSource;
                }
            }
            return null;
        }
    }

    /**
     * Which color from the colorset?
     */
    public enum ColorsetColor implements EnumWithTag {
        PRIMARY("primary"),
        PRIMARY_TEXT("primaryText"),
        SECONDARY_TEXT("secondaryText");

        String tag;

        ColorsetColor(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }

        /**
         * Matching is exact after lowercasing, so "primarytext" yields PRIMARY_TEXT and never
         * PRIMARY.
         */
        public static ColorsetColor fromString(String tag) {
            tag = tag.toLowerCase();
            for (ColorsetColor colorsetColor : values()) {
                if (colorsetColor.getTag().toLowerCase().equals(tag)) {
                    return colorsetColor;
                }
            }
            return null;
        }
    }

    /**
     * Which property of the view would we set with this dynamic color.
     */
    public enum ViewPropertyToEffect implements EnumWithTag {
        BACKGROUND("background"),
        TEXT_COLOR("textColor"),
        IMAGE_COLOR_OVERLAY("imageColorOverlay"),
        IMAGE_TINT("imageTint");

        String tag;

        ViewPropertyToEffect(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }

        public static ViewPropertyToEffect fromString(String tag) {
            tag = tag.toLowerCase();
            for (ViewPropertyToEffect viewPropertyToEffect : values()) {
                if (viewPropertyToEffect.getTag().toLowerCase().equals(tag)) {
                    return viewPropertyToEffect;
                }
            }
            return null;
        }
    }

    private View targetView;
    private int defaultColor;

    ImageColorSource colorSource;
    ColorsetColor colorsetColor;
    ViewPropertyToEffect viewPropertyToEffect;

    String tag;

    /**
     * viewPropertyToEffect must be assigned before getViewCurrentColor runs, since that method
     * reads the field to decide which color to capture.
     */
    public DynamicColor(ImageColorSource colorSource, ColorsetColor colorsetColor, ViewPropertyToEffect viewPropertyToEffect, View view) {
        this.colorSource = colorSource;
        this.colorsetColor = colorsetColor;
        this.viewPropertyToEffect = viewPropertyToEffect;
        this.defaultColor = getViewCurrentColor(view);
        this.targetView = view;
    }

    /**
     * Only IMAGE_TINT reports false; every other property, including IMAGE_COLOR_OVERLAY, counts
     * as animated.
     */
    public boolean isAnimated() {
        return viewPropertyToEffect != ViewPropertyToEffect.IMAGE_TINT;
    }

    public String getTag() {
        return tag;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public View getTargetView() {
        return targetView;
    }

    /**
     * Uses the same property rules as the constructor's capture, so image properties read as 0.
     */
    public int getTargetViewCurrentColor() {
        return getViewCurrentColor(targetView);
    }

    /**
     * For image properties the stored default is 0, so a reset applies a color filter of 0.
     */
    public void resetTargetViewToDefault(Context context) {
        apply(context, defaultColor);
    }

    public ImageColorSource getColorSource() {
        return colorSource;
    }

    public ColorsetColor getColorsetColor() {
        return colorsetColor;
    }

    public ViewPropertyToEffect getViewPropertyToEffect() {
        return viewPropertyToEffect;
    }

    public void apply(Context context, int color) {
        switch(viewPropertyToEffect) {
            case BACKGROUND:
                targetView.setBackgroundColor(color);
                break;
            case TEXT_COLOR:
                // A non-TextView is skipped silently here, while the two image cases log a
                // warning.
                if (targetView instanceof TextView) {
                    ((TextView)targetView).setTextColor(color);
                }
                break;
            case IMAGE_COLOR_OVERLAY:
                // View must be image view
                if (targetView instanceof ImageView) {
                    ((ImageView)targetView).setColorFilter(color);
                } else {
                    Util.warn("View marked with dynamic colorize tag but not an ImageView. Can't set color filter.");
                }
                break;
            case IMAGE_TINT:
                if (targetView instanceof ImageView) {
                    // The tint replaces the color's own alpha with the design preference. For
                    // example, color 0xFF3366CC with a preference of 128 becomes 0x803366CC.
                    int imageColorTintAlpha = new AppSettings(context).getIntegerDesignPref(context, R.integer.userdesignpref_image_color_tint_alpha_default);
                    int tintColor = Color.argb(imageColorTintAlpha, Color.red(color), Color.green(color), Color.blue(color));
                    ((ImageView)targetView).setColorFilter(tintColor);
                } else {
                    Util.warn("View marked with dynamic tint tag but not an ImageView. Can't set color filter.");
                }
                break;
        }
    }

    /**
     * Each of the three ColorsetColor constants maps to one ColorSet getter, so swatch fallbacks
     * in ColorSet decide the final value.
     */
    public int getColorToUseFromSet(ColorSet colorSet) {
        int color = 0;
        switch(colorsetColor) {
            case PRIMARY:
                color = colorSet.getPrimaryColor();
                break;
            case PRIMARY_TEXT:
                color = colorSet.getPrimaryTextColor();
                break;
            case SECONDARY_TEXT:
                color = colorSet.getSecondaryTextColor();
                break;
        }
        return color;
    }

    /**
     * Only BACKGROUND and TEXT_COLOR are read back; the image properties leave the result at 0.
     */
    public int getViewCurrentColor(View view) {
        int currentColor = 0;
        if (viewPropertyToEffect == ViewPropertyToEffect.BACKGROUND) {
            // Get background and get color (assumes it is a color drawable)
            if (view.getBackground() instanceof ColorDrawable) {
                ColorDrawable bgDrawable = (ColorDrawable) view.getBackground();
                currentColor = bgDrawable.getColor();
            } else {
                // A background that is not a plain ColorDrawable (an image, gradient or none) is
                // treated as black.
                currentColor = Color.BLACK;
            }
        } else if (viewPropertyToEffect == ViewPropertyToEffect.TEXT_COLOR) {
            if (view instanceof TextView) {
                // Takes the default-state color of the ColorStateList, ignoring pressed or
                // disabled variants.
                currentColor = ((TextView)view).getTextColors().getDefaultColor();
            } else {
                currentColor = Color.WHITE;
            }
        }
        return currentColor;
    }

    @Override
    public String toString() {
        return "DynamicColor{" +
                "tag='" + tag + '\'' +
                ", colorSource=" + colorSource +
                ", colorsetColor=" + colorsetColor +
                ", viewPropertyToEffect=" + viewPropertyToEffect +
                ", defaultColor=" + defaultColor +
                ", targetView=" + targetView +
                '}';
    }

    /**
     * Creates a DynamicColor object based on the tags in the view if they exist, otherwise returns a null.
     */
    public static DynamicColor fromView(View view) {
        DynamicColor dynamicColor = null;
        if (view.getTag() != null && view.getTag() instanceof String) {
            String tagString = (String)view.getTag();
            ImageColorSource colorSource = null;
            ColorsetColor colorsetColor = null;
            ViewPropertyToEffect viewPropertyToEffect = null;
            // Every part is tried against all three enums and the first match of each is kept. For
            // "mainImage-primaryText-textColor" the result is MAIN, PRIMARY_TEXT and TEXT_COLOR,
            // while in "primary-primaryText" PRIMARY wins. Part order is free, and non-String tags
            // give null.
            for (String tag : tagString.split(",")) {
                for (String tagPart : tag.split("-")) {
                    if (colorSource == null) {
                        colorSource = ImageColorSource.fromString(tagPart);
                    }
                    if (colorsetColor == null) {
                        colorsetColor = ColorsetColor.fromString(tagPart);
                    }
                    if (viewPropertyToEffect == null) {
                        viewPropertyToEffect = ViewPropertyToEffect.fromString(tagPart);
                    }
                }
            }
            // All three choices must be found; a partial tag is logged and yields null rather than
            // a DynamicColor.
            if (colorSource != null && colorsetColor != null && viewPropertyToEffect != null) {
                dynamicColor = new DynamicColor(colorSource, colorsetColor, viewPropertyToEffect, view);
            } else {
                Util.log("Missing something in dynamic color tag: " + tagString);
            }
        }
        return dynamicColor;
    }

    /**
     * Lets the three enums expose the tag string that fromString matches against.
     */
    interface EnumWithTag {
        String getTag();
    }
}
