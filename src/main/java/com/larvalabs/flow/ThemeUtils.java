/*
 * Maps each display theme to its layouts, sizes, colors, text styles, dialog styles and icons, and
 * derives per-item colors from loaded images with the support Palette library. Pre-load callbacks
 * either apply a palette already cached for the item or reset a reused view to the theme's default
 * colors. Post-load callbacks check the same cache and, on a miss, generate a palette
 * asynchronously from the ImageView's bitmap, then apply it, usually with a color fade, and store
 * it. ColorSet turns a palette into primary, accent and text colors, falling back to resource or
 * supplied defaults. A static LruCache keyed by theme number and item id is the shared state, and
 * post-load callbacks must run after the drawable is set because they read it back from the view.
 */
package com.larvalabs.flow;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.graphics.Palette;
import android.util.LruCache;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.interpolators.BezierInterpolator;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.util.ColorUtils;
import com.larvalabs.flow.util.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ThemeUtils {

    /**
     * Shared instance used by every fade in processFeedItemPalette; processProfilePalette builds
     * its own AccelerateDecelerateInterpolator on each call instead.
     */
    private static final Interpolator FADE_IN_INTERPOLATOR = new BezierInterpolator(0.4f, 0.0f, 1.0f, 1.0f);

    /**
     * Resolves display colors from at most two swatches, a primary and an accent, and returns the
     * stored default color whenever the matching swatch is null. Blended text colors are computed
     * on first request and then kept in the instance.
     */
    public static class ColorSet {
        /**
         * Lazily filled by getPrimaryTextColor, with 0 meaning not computed yet, so a blend that
         * yields exactly 0 is recomputed on every call.
         */
        private int titleTextColor = 0;
        /**
         * Lazily filled by getSecondaryTextColor under the same 0-means-unset rule as
         * titleTextColor.
         */
        private int bodyTextColor = 0;
        private int defaultPrimaryColor;
        private int defaultAccentColor;
        private int defaultTextColor;
        private int defaultSecondaryTextColor;
        private Palette.Swatch primarySwatch;
        private Palette.Swatch accentSwatch;

        /**
         * Both swatches stay null, so each getter returns the color passed here, and getLinkColor
         * returns secondaryText through getSecondaryTextColor.
         */
        public ColorSet(int primaryColor, int accentColor, int primaryText, int secondaryText) {
            this.defaultPrimaryColor = primaryColor;
            this.defaultAccentColor = accentColor;
            this.defaultTextColor = primaryText;
            this.defaultSecondaryTextColor = secondaryText;
        }

        /**
         * Both swatches stay null, so every getter returns the theme_material_default_item
         * resource colors.
         */
        public ColorSet(Context context) {
            initDefaults(context);
        }

        /**
         * Defaults load first so getters still work when the palette has no usable swatch. Primary
         * tries vibrant, then dark vibrant, muted and dark muted, and finally the first swatch of
         * any kind; the log calls only record which fallback was taken.
         */
        public ColorSet(Palette palette, Context context) {
            initDefaults(context);

            // Pick a swatch to use for primary color
            if (palette.getVibrantSwatch() != null) {
                this.primarySwatch = palette.getVibrantSwatch();
            } else if (palette.getDarkVibrantSwatch() != null) {
                Util.log("Falling back to dark vibrant swatch.");
                this.primarySwatch = palette.getDarkVibrantSwatch();
            } else if (palette.getMutedSwatch() != null) {
                Util.log("Falling back to muted swatch.");
                this.primarySwatch = palette.getMutedSwatch();
            } else if (palette.getDarkMutedSwatch() != null) {
                Util.log("Falling back to dark muted swatch.");
                this.primarySwatch = palette.getDarkMutedSwatch();
            } else {
                Util.log("No color preferred swatches, trying to find any.");
                // An empty swatch list leaves primarySwatch null, so the primary color and both
                // text colors come from the defaults.
                if (palette.getSwatches().size() > 0) {
                    this.primarySwatch = palette.getSwatches().get(0);
                }
            }

            // Pick a swatch to use for accent color
            if (palette.getLightVibrantSwatch() != null) {
                // Accent only considers the two light swatches; with neither present accentSwatch
                // stays null, getAccentColor returns the default accent and getLinkColor uses the
                // secondary text color.
                this.accentSwatch = palette.getLightVibrantSwatch();
            } else if (palette.getLightMutedSwatch() != null) {
                this.accentSwatch = palette.getLightMutedSwatch();
            }
        }

        /**
         * Reads the four default colors from resources; the getters return these whenever a swatch
         * is missing or blending fails.
         */
        private void initDefaults(Context context) {
            this.defaultPrimaryColor = context.getResources().getColor(R.color.theme_material_default_item_background);
            this.defaultAccentColor = context.getResources().getColor(R.color.theme_material_default_item_accent);
            this.defaultTextColor = context.getResources().getColor(R.color.theme_material_default_item_text);
            this.defaultSecondaryTextColor = context.getResources().getColor(R.color.theme_material_default_item_text_secondary);
        }

        public int getPrimaryColor() {
            return primarySwatch != null ? primarySwatch.getRgb() : this.defaultPrimaryColor;
        }

        public int getAccentColor() {
            return accentSwatch != null ? accentSwatch.getRgb() : this.defaultAccentColor;
        }

        public int getPrimaryTextColor() {
            // Blends the swatch's title text color with the swatch RGB, weighting by the title
            // color's own alpha, and caches the result. Any exception from the palette or the
            // blend is logged and answered with the default text color, leaving the cache at 0 so
            // the next call tries again.
            try {
                if (primarySwatch != null) {
                    if (titleTextColor == 0) {
                        // Extracts the alpha byte as 0 to 255. For 0xB3FFFFFF the mask keeps
                        // 0xB3000000 and the unsigned shift gives 179, so blendColors receives 179
                        // / 255, about 0.70; a signed shift would turn any alpha of 0x80 or more
                        // negative.
                        int alpha = (primarySwatch.getTitleTextColor() & 0xff000000) >>> 24;
                        this.titleTextColor = ColorUtils.blendColors(primarySwatch.getTitleTextColor(), primarySwatch.getRgb(), alpha / 255.0f);
                    }
                    return titleTextColor;
                } else {
                    return defaultTextColor;
                }
            } catch (Exception e) {
                Util.warn("Error in palette when getting primary text color:  " + e);
                return defaultTextColor;
            }
        }

        /**
         * Same lazy blend as getPrimaryTextColor, but using the swatch's body text color and
         * caching into bodyTextColor.
         */
        public int getSecondaryTextColor() {
            try {
                if (primarySwatch != null) {
                    if (bodyTextColor == 0) {
                        int alpha = (primarySwatch.getBodyTextColor() & 0xff000000) >>> 24;
                        this.bodyTextColor = ColorUtils.blendColors(primarySwatch.getBodyTextColor(), primarySwatch.getRgb(), alpha / 255.0f);
                    }
                    return bodyTextColor;
                } else {
                    return this.defaultSecondaryTextColor;
                }
            } catch (Exception e) {
                Util.warn("Error in palette when getting secondary text color:  " + e);
                return this.defaultSecondaryTextColor;
            }
        }

        public int getLinkColor() {
            // Prefers the accent swatch; otherwise falls back to the secondary text color, which
            // itself may be blended from the primary swatch.
            return accentSwatch != null ? accentSwatch.getRgb() : getSecondaryTextColor();
        }
    }

    /**
     * Each theme carries an explicit number, separate from Enum.ordinal(). The two match
     * declaration order today, but fromOrdinal and the cache keys rely only on getOrdinal, so
     * reordering constants is harmless while these numbers stay the same.
     */
    public enum Theme {
        THEME_DOUBLE_LIGHT(0),
        THEME_SINGLE_DARK(1),
        THEME_VERTICA_DOUBLE(2),
        THEME_VERTICA_SINGLE(3),
        THEME_MATERIAL_DOUBLE(4),
        THEME_BORDERLESS(5);

        private int ordinal;

        Theme(int ordinal) {
            this.ordinal = ordinal;
        }

        public int getOrdinal() {
            return ordinal;
        }

        /**
         * Linear scan over values(). A number with no theme, such as 6, returns null, and passing
         * that null to the switch-based methods below throws NullPointerException.
         */
        public static Theme fromOrdinal(int ordinal) {
            for (Theme possibleTheme : Theme.values()) {
                if (ordinal == possibleTheme.getOrdinal()) {
                    return possibleTheme;
                }
            }
            return null;
        }

        /**
         * Returns whether this theme requires the profile image to be processed for the given post type.
         */
        public boolean processProfileImage(PostType postType) {
            // Borderless processes every post type, material processes only TEXT and ARTICLE, and
            // the other four themes never do. A null postType gives true for borderless and false
            // for all others.
            boolean process = false;
            if (this == THEME_BORDERLESS) {
                process = true;
            } else if (this == THEME_MATERIAL_DOUBLE) {
                if (postType == PostType.TEXT || postType == PostType.ARTICLE) {
                    process = true;
                }
            }
            return process;
        }
    }

    /**
     * Shared processor instances handed out by getTitleProcessorForTheme, so every caller gets the
     * same object.
     */
    public static StringUtils.TextProcessor spacerTextProcessor = new StringUtils.TextSpacer(1);
    public static StringUtils.TextProcessor spacerTextShortLastNameProcessor = new StringUtils.TextSpacerAndLastNameShorter(1);

    // This cache stores data calculated from images, such as palettes, keyed by theme and item id.
    private static LruCache<String,Object> themeValueCache = new LruCache<String,Object>(1000);

    /**
     * Prefixes the theme number so one item keeps separate entries per theme. For example,
     * THEME_MATERIAL_DOUBLE (4) with key imagecolors17 becomes 4-imagecolors17.
     */
    private static String getThemeCacheKey(Theme theme, String key) {
        return theme.getOrdinal() + "-" + key;
    }

    /**
     * The feed photo, feed profile and detail paths all use this key, so within one theme a
     * palette stored by any of them is reused by the others.
     */
    public static String getImageColorCacheKey(Item item) {
        return "imagecolors" + item.getId();
    }

    private static void putCacheValue(Theme theme, String key, Object value) {
        String cacheKey = getThemeCacheKey(theme, key);
        // With no sizeOf override, LruCache counts entries, so storing a 1001st key evicts the
        // least recently used one. LruCache synchronizes internally and rejects null keys and
        // values; callers only store non-null palettes.
        themeValueCache.put(cacheKey, value);
    }

    private static Object getCacheValue(Theme theme, String key) {
        String cacheKey = getThemeCacheKey(theme, key);
        // Returns null on a miss or after eviction. Values are typed Object, so callers
        // instanceof-check for Palette before casting.
        return themeValueCache.get(cacheKey);
    }

    /**
     * Passes 150 to dipToPixels for double light, vertica double and material, and 300 for vertica
     * single, single dark and borderless. The int cast drops any fraction of the result. The
     * default branch, also 150, is not reached by the six current constants.
     */
    public static int getMinColumnWidth(Context ctx, Theme forTheme) {
        switch(forTheme) {
            case THEME_DOUBLE_LIGHT:
                return (int)AndroidUtils.dipToPixels(ctx, 150);
            case THEME_VERTICA_DOUBLE:
                return (int)AndroidUtils.dipToPixels(ctx, 150);
            case THEME_VERTICA_SINGLE:
                return (int)AndroidUtils.dipToPixels(ctx, 300);
            case THEME_SINGLE_DARK:
                return (int)AndroidUtils.dipToPixels(ctx, 300);
            case THEME_MATERIAL_DOUBLE:
                return (int)AndroidUtils.dipToPixels(ctx, 150);
            case THEME_BORDERLESS:
                return (int)AndroidUtils.dipToPixels(ctx, 300);
            default: return (int)AndroidUtils.dipToPixels(ctx, 150);
        }
    }

    /**
     * Plain factors with no unit conversion: 1.25 for material, 3.75 for borderless and 2.5 for
     * every other theme.
     */
    public static float getScrollSquish(Theme forTheme) {
        switch(forTheme) {
            case THEME_MATERIAL_DOUBLE:
                return 1.25f;
            case THEME_BORDERLESS:
                return 3.75f;
            default: return 2.5f;
        }
    }

    /**
     * Values before conversion are 8 for double light and single dark, 1 for vertica double, 4 for
     * vertica single, 0 for material and 24 for borderless. Material is the only theme whose
     * border (0) differs from its gap (4 in getGapSize).
     */
    public static int getBorderSize(Context ctx, Theme forTheme) {
        switch(forTheme) {
            case THEME_DOUBLE_LIGHT:
                return (int)AndroidUtils.dipToPixels(ctx, 8);
            case THEME_VERTICA_DOUBLE:
                return (int)AndroidUtils.dipToPixels(ctx, 1);
            case THEME_VERTICA_SINGLE:
                return (int)AndroidUtils.dipToPixels(ctx, 4);
            case THEME_SINGLE_DARK:
                return (int)AndroidUtils.dipToPixels(ctx, 8);
            case THEME_MATERIAL_DOUBLE:
                return (int)AndroidUtils.dipToPixels(ctx, 0);
            case THEME_BORDERLESS:
                return (int)AndroidUtils.dipToPixels(ctx, 24);
            default: return (int)AndroidUtils.dipToPixels(ctx, 0);
        }
    }

    /**
     * Same per-theme values as getBorderSize, except material returns 4 here instead of 0.
     */
    public static int getGapSize(Context ctx, Theme forTheme) {
        switch(forTheme) {
            case THEME_DOUBLE_LIGHT:
                return (int)AndroidUtils.dipToPixels(ctx, 8);
            case THEME_VERTICA_DOUBLE:
                return (int)AndroidUtils.dipToPixels(ctx, 1);
            case THEME_VERTICA_SINGLE:
                return (int)AndroidUtils.dipToPixels(ctx, 4);
            case THEME_SINGLE_DARK:
                return (int)AndroidUtils.dipToPixels(ctx, 8);
            case THEME_MATERIAL_DOUBLE:
                return (int)AndroidUtils.dipToPixels(ctx, 4);
            case THEME_BORDERLESS:
                return (int)AndroidUtils.dipToPixels(ctx, 24);
            default: return (int)AndroidUtils.dipToPixels(ctx, 0);
        }
    }

    public static int getLayoutForType(Theme forTheme, PostType postType) {
        // Default layout, returned when no theme-specific layout matches.
        int layout = R.layout.item_text;
        // In every theme TEXT and ARTICLE share a layout, as do PHOTO and ARTICLE_WITH_IMAGE, and
        // both vertica themes use one set. HEADER has no inner case, so it breaks out of the outer
        // switch, logs a warning and gets item_text.
        switch(forTheme) {
            case THEME_DOUBLE_LIGHT:
                switch(postType) {
                    case TEXT: return layout;
                    case PHOTO: return R.layout.item_image;
                    case ARTICLE: return layout;
                    case ARTICLE_WITH_IMAGE: return R.layout.item_image;
                    case NOTIFICATION_IMAGE: return R.layout.item_doublelight_notification_image;
                    case NOTIFICATION_TEXT: return R.layout.item_notification;
                }
                break;
            case THEME_VERTICA_SINGLE:
            case THEME_VERTICA_DOUBLE:
                switch(postType) {
                    case TEXT: return R.layout.item_text_slim;
                    case PHOTO: return R.layout.item_image_slim;
                    case ARTICLE: return R.layout.item_text_slim;
                    case ARTICLE_WITH_IMAGE: return R.layout.item_image_slim;
                    case NOTIFICATION_IMAGE: return R.layout.item_notification_slim_image;
                    case NOTIFICATION_TEXT: return R.layout.item_notification_slim;
                }
                break;
            case THEME_SINGLE_DARK:
                switch(postType) {
                    case TEXT: return R.layout.item_text_single_dark;
                    case PHOTO: return R.layout.item_image_single_dark;
                    case ARTICLE: return R.layout.item_text_single_dark;
                    case ARTICLE_WITH_IMAGE: return R.layout.item_image_single_dark;
                    case NOTIFICATION_IMAGE: return R.layout.item_notification_single_dark_image;
                    case NOTIFICATION_TEXT: return R.layout.item_notification_single_dark;
                }
                break;
            case THEME_MATERIAL_DOUBLE:
                switch(postType) {
                    case TEXT: return R.layout.item_text_material;
                    case PHOTO: return R.layout.item_image_material;
                    case ARTICLE: return R.layout.item_text_material;
                    case ARTICLE_WITH_IMAGE: return R.layout.item_image_material;
                    case NOTIFICATION_IMAGE: return R.layout.item_notification_material_image;
                    case NOTIFICATION_TEXT: return R.layout.item_notification_material;
                }
                break;
            case THEME_BORDERLESS:
                switch(postType) {
                    case TEXT: return R.layout.item_text_single_borderless;
                    case PHOTO: return R.layout.item_image_borderless;
                    case ARTICLE: return R.layout.item_text_single_borderless;
                    case ARTICLE_WITH_IMAGE: return R.layout.item_image_borderless;
                    case NOTIFICATION_IMAGE: return R.layout.item_notification_borderless_image;
                    case NOTIFICATION_TEXT: return R.layout.item_notification_single_borderless;
                }
                break;
            default: {
                Util.warn("Couldn't find layout for theme, returning default layout.");
                return layout;
            }

        }
        // Reached when the theme matched but its inner switch had no case for postType, for
        // example HEADER, or when postType is an unlisted value.
        Util.warn("Couldn't find layout for theme, returning default layout.");
        return layout;
    }

    /**
     * Borderless returns Color.TRANSPARENT (0). The yellow default is not reached by the current
     * constants.
     */
    public static int getBackgroundColor(Context ctx, Theme forTheme) {
        switch(forTheme) {
            case THEME_DOUBLE_LIGHT: return ctx.getResources().getColor(R.color.launcher_background);
            case THEME_VERTICA_SINGLE: return ctx.getResources().getColor(R.color.launcher_background);
            case THEME_VERTICA_DOUBLE: return ctx.getResources().getColor(R.color.launcher_background);
            case THEME_SINGLE_DARK: return ctx.getResources().getColor(R.color.launcher_background_dark);
            case THEME_MATERIAL_DOUBLE: return ctx.getResources().getColor(R.color.launcher_background_material);
            case THEME_BORDERLESS: return Color.TRANSPARENT;
            default: return Color.YELLOW;
        }
    }

    /**
     * Single dark and borderless fall to the default 0, which as a color int is fully transparent
     * black.
     */
    public static int getNotificationImageBackgroundColor(Context ctx, Theme forTheme) {
        switch(forTheme) {
            case THEME_DOUBLE_LIGHT: case THEME_VERTICA_SINGLE: case THEME_VERTICA_DOUBLE:
                return ctx.getResources().getColor(R.color.empty_image_vertica);
            case THEME_MATERIAL_DOUBLE: return ctx.getResources().getColor(R.color.empty_image_material);
            default: return 0;
        }
    }

    /**
     * Single dark and material fall to the default 0.
     */
    public static int getNotificationActionColor(Context ctx, Theme forTheme) {
        switch(forTheme) {
            case THEME_DOUBLE_LIGHT: case THEME_VERTICA_SINGLE: case THEME_VERTICA_DOUBLE:
                return ctx.getResources().getColor(R.color.theme_vertica_notification_action_color);
            case THEME_BORDERLESS: return ctx.getResources().getColor(R.color.theme_borderless_notification_action_color);
            default: return 0;
        }
    }

    /**
     * For double light, both vertica themes and borderless, tints each button's top compound
     * drawable (index 1 of left, top, right, bottom) with the action color using SRC_ATOP, and
     * sets the text to the same color. Any other theme clears the tint and uses white text.
     */
    public static void processNotificationsActions(Context ctx, Theme theme, NotificationAdapter.ViewHolder vh) {
        switch (theme) {
            case THEME_DOUBLE_LIGHT: case THEME_VERTICA_SINGLE: case THEME_VERTICA_DOUBLE: case THEME_BORDERLESS:
                int actionColor = getNotificationActionColor(ctx, theme);
                for (Button button : vh.actionButtons) {
                    // Skips null buttons and arrays too short to hold a top drawable; a button
                    // without a top drawable still gets its text color.
                    if (button != null && button.getCompoundDrawables() != null && button.getCompoundDrawables().length > 1) {
                        Drawable buttonImage = button.getCompoundDrawables()[1];
                        if (buttonImage != null) {
                            buttonImage.setColorFilter(actionColor, PorterDuff.Mode.SRC_ATOP);
                        }
                        button.setTextColor(actionColor);
                    }
                }
                break;
            default:
                for (Button button : vh.actionButtons) {
                    if (button.getCompoundDrawables() != null) {
                        Drawable buttonImage = button.getCompoundDrawables()[1];
                        if (buttonImage != null) {
                            buttonImage.setColorFilter(null);
                        }
                        button.setTextColor(Color.WHITE);
                    }
                }
                break;
        }
    }

    public static void fillFeedItemExtras(Theme forTheme, PostType postType, FeedAdapter.FeedViewHolder vh) {
        // Currently do nothing
    }

    /**
     * Only material with a cached palette recolors the detail views and returns a ColorSet built
     * from that palette. Every other case, including a material cache miss, leaves the views
     * untouched and returns null.
     */
    public static ColorSet fillItemDetailExtras(Context ctx, Theme forTheme, PostType postType, Item item, ItemDetailActivity.ViewHolder vh) {
        if (forTheme == Theme.THEME_DOUBLE_LIGHT || forTheme == Theme.THEME_SINGLE_DARK || forTheme == Theme.THEME_VERTICA_DOUBLE || forTheme == Theme.THEME_VERTICA_SINGLE) {
            // Currently do nothing
        } else if (forTheme == Theme.THEME_MATERIAL_DOUBLE) {
            Object maybeColor = getCacheValue(forTheme, getImageColorCacheKey(item));
            if (maybeColor != null && maybeColor instanceof Palette) {
                Palette palette = (Palette)maybeColor;
                processItemDetailPalette(ctx, palette, vh);
                return new ColorSet(palette, ctx);
            }
        } else if (forTheme == Theme.THEME_BORDERLESS) {
            // Currently do nothing
        }
        return null;
    }

    /**
     * Runs after the detail image loads and handles only material photos. On a cache miss it
     * generates a palette from the ImageView's bitmap in the background; the listener applies and
     * caches it.
     */
    public static void postImageLoadItemDetailCallback(Context ctx, Theme forTheme, PostType postType, Item item, ItemDetailActivity.ViewHolder vh) {
        if (forTheme == Theme.THEME_MATERIAL_DOUBLE && postType == PostType.PHOTO) {
            Object maybeColor = getCacheValue(forTheme, getImageColorCacheKey(item));
            if (maybeColor != null && maybeColor instanceof Palette) {
                processItemDetailPalette(ctx, (Palette)maybeColor, vh);
            } else {
                // Requires imageIv to hold a BitmapDrawable at this point; another drawable type
                // fails the cast, and a null drawable fails at getBitmap.
                BitmapDrawable drawable = (BitmapDrawable)vh.imageIv.getDrawable();
                Bitmap bitmap = drawable.getBitmap();
                // generateAsync delivers onGenerated on the main thread, so the listener may
                // change views. The captured ctx, item and vh are effectively final parameters.
                Palette.generateAsync(
                        bitmap,
                        new Palette.PaletteAsyncListener() {
                            public void onGenerated(Palette palette) {
                                // A null palette is neither applied nor cached, so a later call
                                // will try generating again.
                                if (palette != null) {
                                    processItemDetailPalette(ctx, palette, vh);
                                    putCacheValue(forTheme, getImageColorCacheKey(item), palette);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Same cache-then-generate flow as postImageLoadItemDetailCallback, but gated by
     * processProfileImage and using the profile image. A missing drawable leaves the views
     * unchanged and caches nothing.
     */
    public static void postProfileImageLoadItemDetailCallback(Context ctx, Theme theme, PostType postType, Item item, ItemDetailActivity.ViewHolder vh) {
        if (theme.processProfileImage(postType)) {
            Object maybeColor = getCacheValue(theme, getImageColorCacheKey(item));
            if (maybeColor != null && maybeColor instanceof Palette) {
                processItemDetailPalette(ctx, (Palette)maybeColor, vh);
            } else {
                BitmapDrawable drawable = (BitmapDrawable)vh.userIv.getDrawable();
                if (drawable != null) {
                    Bitmap bitmap = drawable.getBitmap();
                    Palette.generateAsync(
                            bitmap,
                            new Palette.PaletteAsyncListener() {
                                public void onGenerated(Palette palette) {
                                    if (palette != null) {
                                        processItemDetailPalette(ctx, palette, vh);
                                        putCacheValue(theme, getImageColorCacheKey(item), palette);
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Builds a fresh ColorSet and paints the detail views: the primary color on the top layout and
     * image progress, the primary text color on texts, links and icons, and the secondary text
     * color on the open-in label and its border. topLayout is used unchecked, and each counter
     * text view is expected whenever its icon view is present.
     */
    private static void processItemDetailPalette(Context ctx, Palette palette, ItemDetailActivity.ViewHolder vh) {
        ColorSet colorSet = new ColorSet(palette, ctx);
        vh.topLayout.setBackgroundColor(colorSet.getPrimaryColor());
        if (vh.imageIv != null)
            vh.imageIv.setProgressColor(colorSet.getPrimaryColor());
        if (vh.titleTv != null)
            vh.titleTv.setTextColor(colorSet.getPrimaryTextColor());
        if (vh.bodyTv != null) {
            vh.bodyTv.setTextColor(colorSet.getPrimaryTextColor());
            vh.bodyTv.setLinkTextColor(colorSet.getPrimaryTextColor());
        }
        if (vh.bodyLargeTv != null) {
            vh.bodyLargeTv.setTextColor(colorSet.getPrimaryTextColor());
            vh.bodyLargeTv.setLinkTextColor(colorSet.getPrimaryTextColor());
        }
        if (vh.profileNameTv != null)
            vh.profileNameTv.setTextColor(colorSet.getPrimaryTextColor());
        if (vh.heartCounterIv != null) {
            vh.heartCounterIv.setIconColor(colorSet.getPrimaryTextColor());
            vh.heartCounterTv.setTextColor(colorSet.getPrimaryTextColor());
        }
        if (vh.reshareCounterIv != null) {
            vh.reshareCounterIv.setIconColor(colorSet.getPrimaryTextColor());
            vh.reshareCounterTv.setTextColor(colorSet.getPrimaryTextColor());
        }
        if (vh.openInBtn != null)
            vh.openInBtn.setIconColor(colorSet.getPrimaryTextColor());
        if (vh.likeBtn != null)
            vh.likeBtn.setIconColor(colorSet.getPrimaryTextColor());
        if (vh.reshareBtn != null)
            vh.reshareBtn.setIconColor(colorSet.getPrimaryTextColor());
        if (vh.shareBtn != null)
            vh.shareBtn.setIconColor(colorSet.getPrimaryTextColor());
        if (vh.openInTv != null && vh.openInContainer != null) {
            vh.openInTv.setTextColor(colorSet.getSecondaryTextColor());
            Drawable background = vh.openInContainer.getBackground();
            // Only a StateListDrawable background is restyled. Its current state drawable is cast
            // to GradientDrawable and gets a stroke of 1.5 dp after conversion, with the int cast
            // truncating the result.
            if (background != null && background instanceof StateListDrawable) {
                StateListDrawable stateListDrawable = (StateListDrawable) background;
                GradientDrawable gradientDrawable = (GradientDrawable) stateListDrawable.getCurrent();
                int stroke = (int)AndroidUtils.dipToPixels(ctx, 1.5f);
                gradientDrawable.setStroke(stroke, colorSet.getSecondaryTextColor());
            }
        }
    }

    /**
     * The initial value is overwritten by every branch. TEXT posts get the Large variant and all
     * other types the regular one, and material, vertica and borderless share the LightSlim pair.
     * A null theme reaches the else branch and returns 0, unlike the switch-based methods, which
     * throw on null.
     */
    public static int getBodyTextStyle(Theme theme, PostType postType) {
        int bodyTextStyle = R.style.Text_PostDetailLightSlim_Body_Large;
        if (theme == Theme.THEME_DOUBLE_LIGHT) {
            bodyTextStyle = (postType == PostType.TEXT) ? R.style.Text_PostDetail_Body_Large : R.style.Text_PostDetail_Body;
        } else if (theme == Theme.THEME_SINGLE_DARK) {
            bodyTextStyle = (postType == PostType.TEXT) ? R.style.Text_PostDetailDark_Body_Large : R.style.Text_PostDetailDark_Body;
        } else if (theme == Theme.THEME_VERTICA_DOUBLE || theme == Theme.THEME_VERTICA_SINGLE) {
            bodyTextStyle = (postType == PostType.TEXT) ? R.style.Text_PostDetailLightSlim_Body_Large : R.style.Text_PostDetailLightSlim_Body;
        } else if (theme == Theme.THEME_MATERIAL_DOUBLE) {
            bodyTextStyle = (postType == PostType.TEXT) ? R.style.Text_PostDetailLightSlim_Body_Large : R.style.Text_PostDetailLightSlim_Body;
        } else if (theme == Theme.THEME_BORDERLESS) {
            bodyTextStyle = (postType == PostType.TEXT) ? R.style.Text_PostDetailLightSlim_Body_Large : R.style.Text_PostDetailLightSlim_Body;
        } else {
            Util.warn("No body text style for theme.");
            bodyTextStyle = 0;
        }
        return bodyTextStyle;
    }

    /**
     * Vertica and material share the LightSlim dialog, and single dark and borderless share
     * DarkNoFrame; 0 is not reached by the current constants.
     */
    public static int getDetailDialogStyle(Theme theme) {
        switch (theme) {
            case THEME_DOUBLE_LIGHT: return R.style.PostDialog_Light;
            case THEME_VERTICA_DOUBLE: return R.style.PostDialog_LightSlim;
            case THEME_VERTICA_SINGLE: return R.style.PostDialog_LightSlim;
            case THEME_SINGLE_DARK: return R.style.PostDialog_DarkNoFrame;
            case THEME_MATERIAL_DOUBLE: return R.style.PostDialog_LightSlim;
            case THEME_BORDERLESS: return R.style.PostDialog_DarkNoFrame;
            default: return 0;
        }
    }

    /**
     * True only for single dark, vertica single and borderless.
     */
    public static boolean useFullSizeImagesInFeed(Theme theme) {
        return theme == Theme.THEME_SINGLE_DARK || theme == Theme.THEME_VERTICA_SINGLE || theme == Theme.THEME_BORDERLESS;
    }

    /**
     * Double light, and any theme not named here, gets null. Material uses the
     * last-name-shortening processor only when usingInFeed is true, and the plain spacer
     * otherwise.
     */
    public static StringUtils.TextProcessor getTitleProcessorForTheme(Theme forTheme, boolean usingInFeed) {
        if (forTheme == Theme.THEME_SINGLE_DARK || forTheme == Theme.THEME_VERTICA_DOUBLE || forTheme == Theme.THEME_VERTICA_SINGLE || forTheme == Theme.THEME_BORDERLESS)
            return spacerTextProcessor;
        else if (forTheme == Theme.THEME_MATERIAL_DOUBLE)
            return usingInFeed ? spacerTextShortLastNameProcessor : spacerTextProcessor;
        return null;
    }

    /**
     * Ignores the theme and returns the application-wide default options.
     */
    public static DisplayImageOptions getImageOptions(Theme forTheme) {
        return FlowApplication.getDefaultDisplayImageOptions();
    }

    /**
     * Every current theme maps to the same generic layout; 0 is returned only for a constant that
     * no case lists.
     */
    public static int getDetailLayoutForTheme(Theme theme) {
        switch (theme) {
            case THEME_DOUBLE_LIGHT: return R.layout.fragment_item_detail_generic;
            case THEME_SINGLE_DARK: return R.layout.fragment_item_detail_generic;
            case THEME_VERTICA_DOUBLE: return R.layout.fragment_item_detail_generic;
            case THEME_VERTICA_SINGLE: return R.layout.fragment_item_detail_generic;
            case THEME_MATERIAL_DOUBLE: return R.layout.fragment_item_detail_generic;
            case THEME_BORDERLESS: return R.layout.fragment_item_detail_generic;
        }
        return 0;
    }

    /**
     * Every current theme maps to the same generic header; 0 is returned only for a constant that
     * no case lists.
     */
    public static int getHeaderLayoutId(Theme theme) {
        switch (theme) {
            case THEME_DOUBLE_LIGHT: return R.layout.feed_header_generic;
            case THEME_SINGLE_DARK: return R.layout.feed_header_generic;
            case THEME_VERTICA_DOUBLE: return R.layout.feed_header_generic;
            case THEME_VERTICA_SINGLE: return R.layout.feed_header_generic;
            case THEME_MATERIAL_DOUBLE: return R.layout.feed_header_generic;
            case THEME_BORDERLESS: return R.layout.feed_header_generic;
        }
        return 0;
    }

    /**
     * Only borderless has a background drawable; every other theme returns null.
     */
    public static Drawable getBackgroundForTheme(Context context, Theme theme) {
        if (theme == Theme.THEME_BORDERLESS) {
            return context.getResources().getDrawable(R.drawable.repeat_background);
        }
        return null;
    }

    /**
     * Decodes a new Bitmap from resources on each call rather than reusing one. Returns null for a
     * theme with no case, or when BitmapFactory cannot decode the resource.
     */
    public static Bitmap defaultHeaderBackgroundForTheme(Context context, Theme theme) {
        Bitmap headerBackground = null;
        switch(theme) {
            case THEME_DOUBLE_LIGHT:
                headerBackground = BitmapFactory.decodeResource(context.getResources(), R.drawable.header_background);
                break;
            case THEME_SINGLE_DARK:
                headerBackground = BitmapFactory.decodeResource(context.getResources(), R.drawable.header_background_darksingle);
                break;
            case THEME_VERTICA_SINGLE: case THEME_VERTICA_DOUBLE:
                headerBackground = BitmapFactory.decodeResource(context.getResources(), R.drawable.header_background_vertica);
                break;
            case THEME_MATERIAL_DOUBLE:
                headerBackground = BitmapFactory.decodeResource(context.getResources(), R.drawable.header_background_material);
                break;
            case THEME_BORDERLESS:
                headerBackground = BitmapFactory.decodeResource(context.getResources(), R.drawable.chalkboard);
                break;
        }
        return headerBackground;
    }

    /**
     * Switches on the data type first and then the theme. Within each type, the four light and
     * material themes share one icon, while single dark and borderless get their own. Types other
     * than the five listed break out and return 0.
     */
    public static int getSocialIconId(ThemeUtils.Theme theme, DataService.DataType dataType) {
        switch(dataType) {
            case FACEBOOK:
                switch(theme) {
                    case THEME_DOUBLE_LIGHT: case THEME_VERTICA_SINGLE: case THEME_VERTICA_DOUBLE: case THEME_MATERIAL_DOUBLE:
                        return R.drawable.social_facebook;
                    case THEME_SINGLE_DARK:
                        return R.drawable.social_facebook_color;
                    case THEME_BORDERLESS:
                        return R.drawable.facebook_32;
                }
                break;
            case TWITTER:
                switch(theme) {
                    case THEME_DOUBLE_LIGHT: case THEME_VERTICA_SINGLE: case THEME_VERTICA_DOUBLE: case THEME_MATERIAL_DOUBLE:
                        return R.drawable.social_twitter_grey;
                    case THEME_SINGLE_DARK:
                        return R.drawable.social_twitter_color;
                    case THEME_BORDERLESS:
                        return R.drawable.social_twitter_32;
                }
                break;
            case TUMBLR:
                switch(theme) {
                    case THEME_DOUBLE_LIGHT: case THEME_VERTICA_SINGLE: case THEME_VERTICA_DOUBLE: case THEME_MATERIAL_DOUBLE:
                        return R.drawable.social_tumblr_grey;
                    case THEME_SINGLE_DARK:
                        return R.drawable.social_tumblr_color;
                    case THEME_BORDERLESS:
                        return R.drawable.social_tumblr_32;
                }
                break;
            case FEEDLY:
                switch(theme) {
                    case THEME_DOUBLE_LIGHT: case THEME_VERTICA_SINGLE: case THEME_VERTICA_DOUBLE: case THEME_MATERIAL_DOUBLE:
                    return R.drawable.social_feedly_grey;
                    case THEME_SINGLE_DARK:
                        return R.drawable.social_feedly_color;
                    case THEME_BORDERLESS:
                        return R.drawable.social_feedly_32;
                }
                break;
            case INSTAGRAM:
                switch(theme) {
                    case THEME_DOUBLE_LIGHT: case THEME_VERTICA_SINGLE: case THEME_VERTICA_DOUBLE: case THEME_MATERIAL_DOUBLE:
                        return R.drawable.social_instagram;
                    case THEME_SINGLE_DARK:
                        return R.drawable.social_instagram_color;
                    case THEME_BORDERLESS:
                        return R.drawable.instagram_32;
                }
                break;
        }
        return 0;
    }

    /**
     * Runs before a feed image loads, and only for material. A cached palette is applied at once
     * without a fade. Otherwise, if the holder has a footer, the reused row is reset to default
     * background, footer colors and no image or icon filter, so the previous item's colors do not
     * remain.
     */
    public static void preImageLoadThemeCallback(final Theme forTheme, final Context ctx, final Item item, final FeedAdapter.ImageViewHolder viewHolder) {
        if (forTheme == Theme.THEME_MATERIAL_DOUBLE) {
            Object maybeColor = getCacheValue(forTheme, getImageColorCacheKey(item));
            if (maybeColor != null && maybeColor instanceof Palette) {
                processFeedItemPalette(ctx, (Palette)maybeColor, viewHolder, false);
            } else if (viewHolder.footer != null) {
                viewHolder.parent.setBackgroundColor(ctx.getResources().getColor(R.color.theme_material_default_item_background));
                viewHolder.imageView.setColorFilter(null);
                viewHolder.profileName.setTextColor(ctx.getResources().getColor(R.color.theme_material_footer_name));
                viewHolder.readableDate.setTextColor(ctx.getResources().getColor(R.color.theme_material_footer_item));
                if (viewHolder.socialIcon != null) {
                    viewHolder.socialIcon.setColorFilter(null);
                }
            }
        }
    }

    /**
     * Needs a footer and a loaded drawable. A cached palette is applied instantly, while a newly
     * generated one fades in (fadeIn true) and is then cached.
     */
    public static void postImageLoadThemeCallback(final Theme forTheme, final Context ctx, final Item item, final FeedAdapter.ImageViewHolder viewHolder) {
        if (forTheme == Theme.THEME_MATERIAL_DOUBLE) {
            if (viewHolder.footer != null && viewHolder.imageView != null && viewHolder.imageView.getDrawable() != null) {
                Object maybeColor = getCacheValue(forTheme, getImageColorCacheKey(item));
                if (maybeColor != null && maybeColor instanceof Palette) {
                    processFeedItemPalette(ctx, (Palette) maybeColor, viewHolder, false);
                } else {
                    // Requires the loaded drawable to be a BitmapDrawable; another drawable type
                    // fails this cast.
                    BitmapDrawable drawable = (BitmapDrawable) viewHolder.imageView.getDrawable();
                    Bitmap bitmap = drawable.getBitmap();
                    Palette.generateAsync(
                            bitmap,
                            new Palette.PaletteAsyncListener() {
                                public void onGenerated(Palette palette) {
                                    if (palette != null) {
                                        processFeedItemPalette(ctx, palette, viewHolder, true);
                                        putCacheValue(forTheme, getImageColorCacheKey(item), palette);
                                    }
                                }
                            });
                }
            }
        }
    }
    /**
     * Tints the image with the primary color right away, then animates the parent background and
     * footer texts from their current colors to the palette colors. With fadeIn false the duration
     * is 0, so the animation jumps straight to the final colors.
     */
    private static void processFeedItemPalette(final Context ctx, final Palette palette, final FeedAdapter.ImageViewHolder vh, boolean fadeIn) {
        final ColorSet colorSet = new ColorSet(palette, ctx);
        final AppSettings settings = new AppSettings(ctx);
        ValueAnimator slideAnimator = ValueAnimator.ofFloat(0, 1).setDuration(
                fadeIn ? settings.getIntegerDesignPref(ctx, R.integer.userdesignpref_feed_fade_in_millis_default) : 0);
        final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        final int themeDefaultItemBackgroundColor = ctx.getResources().getColor(R.color.theme_material_default_item_background);
        final int themeDefaultItemTextColor = ctx.getResources().getColor(R.color.theme_material_default_item_text);
        // Palette-derived colors are resolved once, before the animation, so each frame only
        // interpolates.
        final int themePrimaryColor = colorSet.getPrimaryColor();
        int alpha = settings.getIntegerDesignPref(ctx, R.integer.userdesignpref_image_color_tint_alpha_default);
        final int themePrimaryTextColor = colorSet.getPrimaryTextColor();
        final int themeSecondaryTextColor = colorSet.getSecondaryTextColor();
        // Keeps the primary RGB but replaces its alpha with the preference value. For example,
        // primary 0xFF3366CC with alpha 80 gives 0x503366CC, which setColorFilter(int) applies
        // with SRC_ATOP.
        final int imageColorFilter = Color.argb(alpha, Color.red(themePrimaryColor), Color.green(themePrimaryColor), Color.blue(themePrimaryColor));
        vh.imageView.setColorFilter(imageColorFilter);
        slideAnimator.setInterpolator(FADE_IN_INTERPOLATOR);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float ratio = (float) valueAnimator.getAnimatedValue();
                // Each frame re-reads the view's current background as the start, so the blend
                // moves on from the previous frame's result rather than a fixed start color; at
                // ratio 1 the evaluator still returns exactly themePrimaryColor.
                int fromColor = AndroidUtils.getBackgroundColor(vh.parent, themeDefaultItemBackgroundColor);
                int evaluatedColor = (Integer) argbEvaluator.evaluate(ratio, fromColor, themePrimaryColor);
                vh.parent.setBackgroundColor(evaluatedColor);
                // Text colors follow the same pattern, starting each frame from the TextView's
                // current default color.
                int computedDefaultTextColor = vh.profileName.getTextColors().getDefaultColor();
                vh.profileName.setTextColor((Integer) argbEvaluator.evaluate(ratio, computedDefaultTextColor, themePrimaryTextColor));
                computedDefaultTextColor = vh.readableDate.getTextColors().getDefaultColor();
                vh.readableDate.setTextColor((Integer) argbEvaluator.evaluate(ratio, computedDefaultTextColor, themePrimaryTextColor));
                if (vh.socialIcon != null) {
                    // The icon tint starts from Color.GRAY on every frame and ends at the primary
                    // text color.
                    computedDefaultTextColor = Color.GRAY;
                    vh.socialIcon.setColorFilter((Integer) argbEvaluator.evaluate(ratio,
                            computedDefaultTextColor, themePrimaryTextColor));
                }
            }
        });
        slideAnimator.start();

    }

    /**
     * Material and borderless apply a cached palette and return its ColorSet. On a miss they reset
     * the reused row to their own default colors and return null. Vertica, double light and single
     * dark return fixed ColorSets and never touch the views.
     */
    public static ColorSet preProfileLoadThemeCallback(final Theme forTheme, final Context ctx, final Item item, final FeedAdapter.TextViewHolder viewHolder) {
        if (forTheme == Theme.THEME_MATERIAL_DOUBLE) {
            Object maybeColor = getCacheValue(forTheme, getImageColorCacheKey(item));
            if (maybeColor != null && maybeColor instanceof Palette) {
                return processProfilePalette(ctx, (Palette)maybeColor, viewHolder, false);
            } else {
                // Cache miss: socialIcon is used without a null check here, unlike the feed image
                // path.
                viewHolder.socialIcon.clearColorFilter();
                viewHolder.parent.setBackgroundColor(ctx.getResources().getColor(R.color.theme_material_default_item_background));
                viewHolder.textView.setTextColor(ctx.getResources().getColor(R.color.theme_material_default_item_text));
                viewHolder.profileName.setTextColor(ctx.getResources().getColor(R.color.theme_material_footer_name));
                viewHolder.readableDate.setTextColor(ctx.getResources().getColor(R.color.theme_material_footer_item));
            }
        } else if (forTheme == Theme.THEME_BORDERLESS) {
            Object maybeColor = getCacheValue(forTheme, getImageColorCacheKey(item));
            if (maybeColor != null && maybeColor instanceof Palette) {
                return processProfilePalette(ctx, (Palette) maybeColor, viewHolder, false);
            } else {
                viewHolder.socialIcon.clearColorFilter();
                viewHolder.parent.setBackgroundColor(ctx.getResources().getColor(R.color.theme_borderless_background));
                viewHolder.textView.setTextColor(ctx.getResources().getColor(R.color.theme_borderless_name));
                viewHolder.profileName.setTextColor(ctx.getResources().getColor(R.color.theme_borderless_name));
                viewHolder.readableDate.setTextColor(ctx.getResources().getColor(R.color.theme_borderless_name));
            }
        } else if (forTheme == Theme.THEME_VERTICA_SINGLE || forTheme == Theme.THEME_VERTICA_DOUBLE || forTheme == Theme.THEME_DOUBLE_LIGHT) {
            // Fixed colors with no palette: white primary, black accent and the vertica text
            // colors. Both swatches are null, so the getters return exactly these values.
            Resources r = ctx.getResources();
            return new ColorSet(Color.WHITE, Color.BLACK, r.getColor(R.color.theme_vertica_default_text_color), r.getColor(R.color.theme_vertica_default_text_color_secondary));
        } else if (forTheme == Theme.THEME_SINGLE_DARK) {
            Resources r = ctx.getResources();
            // Mirror of the light case: black primary, white accent and the dark text colors.
            return new ColorSet(Color.BLACK, Color.WHITE, r.getColor(R.color.theme_dark_default_text_color), r.getColor(R.color.theme_dark_default_text_color_secondary));
        }
        return null;
    }

    public static void postProileLoadThemeCallback(final Theme forTheme, final Context ctx, final Item item, final FeedAdapter.TextViewHolder viewHolder) {
        // Converts the item's post type to this enum through its string. An unrecognized string
        // yields null, which processProfileImage treats as true for borderless and false for every
        // other theme.
        if (forTheme.processProfileImage(PostType.fromString(item.getPostType().getPostTypeString()))) {
            Object maybeColor = getCacheValue(forTheme, getImageColorCacheKey(item));
            if (maybeColor != null && maybeColor instanceof Palette) {
                processProfilePalette(ctx, (Palette)maybeColor, viewHolder, false);
            } else {
                // Requires the profile drawable, when present, to be a BitmapDrawable; a null
                // drawable skips generation and caches nothing.
                final BitmapDrawable drawable = (BitmapDrawable) viewHolder.profileImage.getDrawable();
                if (drawable != null) {
                    Bitmap bitmap = drawable.getBitmap();
                    Palette.generateAsync(
                            bitmap,
                            new Palette.PaletteAsyncListener() {
                                public void onGenerated(Palette palette) {
                                    if (palette != null) {
                                        processProfilePalette(ctx, palette, viewHolder, true);
                                        putCacheValue(forTheme, getImageColorCacheKey(item), palette);
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Unlike processFeedItemPalette, colors are read from the ColorSet inside each frame. Because
     * ColorSet caches the blended text color, only the first read does the blend. The ColorSet is
     * returned right after start(), without waiting for the animation to end.
     */
    private static ColorSet processProfilePalette(final Context ctx, final Palette palette, final FeedAdapter.TextViewHolder vh, boolean fadeIn) {
        final ColorSet colorSet = new ColorSet(palette, ctx);
        final AppSettings settings = new AppSettings(ctx);
        ValueAnimator slideAnimator = ValueAnimator.ofFloat(0, 1).setDuration(
                fadeIn ? settings.getIntegerDesignPref(ctx, R.integer.userdesignpref_feed_fade_in_millis_default) : 0);
        slideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        final int themeDefaultItemBackgroundColor = ctx.getResources().getColor(R.color.theme_material_default_item_background);
        final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float ratio = (float) valueAnimator.getAnimatedValue();
                final int themePrimaryColor = colorSet.getPrimaryColor();
                final int themePrimaryTextColor = colorSet.getPrimaryTextColor();
                int fromColor = AndroidUtils.getBackgroundColor(vh.parent, themeDefaultItemBackgroundColor);
                int evaluatedColor = (Integer) argbEvaluator.evaluate(ratio, fromColor, themePrimaryColor);
                vh.parent.setBackgroundColor(evaluatedColor);
                int fromTextColor;
                int evaluatedTextColor;
                // The body text, name and date each start from their TextView's current default
                // color on every frame, so the fade continues from the previous frame's result.
                fromTextColor = vh.textView.getTextColors().getDefaultColor();
                evaluatedTextColor = (Integer)argbEvaluator.evaluate(ratio, fromTextColor, themePrimaryTextColor);
                vh.textView.setTextColor(evaluatedTextColor);
                fromTextColor = vh.profileName.getTextColors().getDefaultColor();
                evaluatedTextColor = (Integer)argbEvaluator.evaluate(ratio, fromTextColor, themePrimaryTextColor);
                vh.profileName.setTextColor(evaluatedTextColor);
                fromTextColor = vh.readableDate.getTextColors().getDefaultColor();
                evaluatedTextColor = (Integer)argbEvaluator.evaluate(ratio, fromTextColor, themePrimaryTextColor);
                vh.readableDate.setTextColor(evaluatedTextColor);
                if (vh.socialIcon != null) {
                    // Here the icon tint starts from white on every frame, not from gray as in the
                    // feed image path.
                    fromTextColor = Color.WHITE;
                    int evaluatedIconColor = (Integer)argbEvaluator.evaluate(ratio,
                            fromTextColor, themePrimaryTextColor);
                    vh.socialIcon.setColorFilter(evaluatedIconColor);
                }
            }
        });
        slideAnimator.start();
        return colorSet;
    }


    /**
     * Only borderless tints the icon black; other themes leave any existing filter as it is.
     */
    public static void socialIconThemeCallback(final Theme forTheme, final Context ctx, ImageView socialIcon) {
        if (forTheme == Theme.THEME_BORDERLESS) {
            socialIcon.setColorFilter(Color.BLACK);
        }
    }

    /**
     * Each constant carries the string that fromString matches. The two notification strings
     * differ from their constant names; for example, NOTIFICATION_IMAGE uses notification_photo.
     */
    public enum PostType {
        HEADER("header"), PHOTO("photo"), TEXT("text"), ARTICLE("article"), ARTICLE_WITH_IMAGE("article_with_image"), NOTIFICATION_IMAGE("notification_photo"), NOTIFICATION_TEXT("notification_text");

        String postTypeString;

        PostType(String postTypeString) {
            this.postTypeString = postTypeString;
        }

        public String getPostTypeString() {
            return postTypeString;
        }

        /**
         * Exact, case-sensitive match. Calling equals on the literal makes a null input return
         * null instead of throwing, and "Photo" also returns null.
         */
        public static PostType fromString(String postTypeString) {
            if ("photo".equals(postTypeString))
                return PHOTO;
            else if ("text".equals(postTypeString))
                return TEXT;
            else if ("article".equals(postTypeString))
                return ARTICLE;
            else if ("article_with_image".equals(postTypeString))
                return ARTICLE_WITH_IMAGE;
            else if ("notification_photo".equals(postTypeString))
                return NOTIFICATION_IMAGE;
            else if ("notification_text".equals(postTypeString))
                return NOTIFICATION_TEXT;
            else if ("header".equals(postTypeString))
                return HEADER;
            else
                return null;
        }
    }

}
