/*
 * Maps each feed theme to its parsed definition and exposes that definition's layouts, sizes,
 * icons and date style through static lookups. It also colors feed and detail views from a Palette
 * built from an item's image or avatar. Theme.initThemeDefinitions must run before any lookup that
 * reads a definition or a theme name, because both fields stay null until then. The image and
 * profile callbacks first check an LRU cache keyed by theme ordinal and item id for a Palette. On
 * a miss they generate one asynchronously from the bound bitmap, apply it, and store it so later
 * binds of the same item reuse it. Feed colors reach views through DynamicColor objects collected
 * by tagDynamicColorViews and may fade in from the view's current color.
 */
package com.larvalabs.flow.theme;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.graphics.Palette;
import android.text.format.DateUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.DataService;
import com.larvalabs.flow.FeedAdapter;
import com.larvalabs.flow.FlowApplication;
import com.larvalabs.flow.ItemDetailActivity;
import com.larvalabs.flow.NotificationAdapter;
import com.larvalabs.flow.R;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.interpolators.BezierInterpolator;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.util.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class ThemeUtils {
    /**
     * Each constant carries the lowercase string used to look it up by name.
     */
    public enum PostType {
        HEADER("header"),
        PHOTO("photo"),
        TEXT("text"),
        ARTICLE("article"),
        ARTICLE_WITH_IMAGE("article_with_image"),
        NOTIFICATION_IMAGE("notification_photo"),
        NOTIFICATION_TEXT("notification_text");

        String postTypeString;

        PostType(String postTypeString) {
            this.postTypeString = postTypeString;
        }

        public String getPostTypeString() {
            return postTypeString;
        }

        /**
         * Lowercases the input and returns the first constant whose string equals it, or null when
         * none match. A null argument throws NullPointerException from toLowerCase. For example
         * "Article_With_Image" gives ARTICLE_WITH_IMAGE, while "notification_image" gives null
         * because that constant's string is "notification_photo".
         */
        public static PostType fromString(String postTypeString) {
            for (PostType postType : PostType.values()) {
                if (postType.getPostTypeString().equals(postTypeString.toLowerCase())) {
                    return postType;
                }
            }
            return null;
        }
    }

    /**
     * Each constant binds a raw resource holding its definition, the preference value stored for
     * it, a name string resource and an enabled flag.
     */
    public enum Theme {
        THEME_SINGLE_DARK(R.raw.theme_singledark, "prefval_singledark", R.string.theme_singledark, true),
        THEME_DOUBLE_DARK(R.raw.theme_doubledark, "prefval_doubledark", R.string.theme_doubledark, true),
        THEME_WIDE_DARK(R.raw.theme_widedark, "prefval_widedark", R.string.theme_widedark, true),
        THEME_MATERIAL_SINGLE(R.raw.theme_material_single, "prefval_materialsingle", R.string.theme_singlematerial, true),
        THEME_MATERIAL_DOUBLE(R.raw.theme_material, "prefval_materialdouble", R.string.theme_doublematerial, true),
        THEME_MATERIAL_WIDE(R.raw.theme_material_wide, "prefval_materialwide", R.string.theme_widematerial, true),
        THEME_VERTICA_DOUBLE(R.raw.theme_verticadouble, "prefval_twocollightslim", R.string.theme_doublevertica, true),
        THEME_VERTICA_SINGLE(R.raw.theme_verticasingle, "prefval_verticasingle", R.string.theme_singlevertica, true),
        THEME_CHRISTO_SINGLE(R.raw.theme_christo_single, "prefval_single_christo", R.string.theme_single_christo, true),
        THEME_CHRISTO_DOUBLE(R.raw.theme_christo_double, "prefval_double_christo", R.string.theme_double_christo, true),
        THEME_CHRISTO_WIDE(R.raw.theme_christo_wide, "prefval_wide_christo", R.string.theme_wide_christo, true),
        THEME_MAGAZINE_SINGLE(R.raw.theme_magazine_single, "prefval_single_magazine", R.string.theme_single_magazine, true),
        THEME_MAGAZINE_DOUBLE(R.raw.theme_magazine_double, "prefval_double_magazine", R.string.theme_double_magazine, true),
        THEME_MAGAZINE_WIDE(R.raw.theme_magazine_wide, "prefval_wide_magazine", R.string.theme_wide_magazine, true),

        THEME_BORDERLESS(R.raw.theme_borderless, "prefval_borderless", R.string.theme_borderless, true),

        THEME_DOUBLE_LIGHT(R.raw.theme_doublelight, "prefval_twocollight", R.string.theme_doublelight, true);

        private int themeRawFileId;
        /**
         * Null until initThemeDefinitions runs; every ThemeUtils accessor below dereferences it
         * without a check.
         */
        private ThemeDefinition themeDefinition;
        private int nameStringResId;
        private String name;
        private String prefKey;
        private boolean enabled;

        /**
         * Built once by getEnabledThemes and reused; enabled is fixed at construction, so the
         * cached array cannot go out of date.
         */
        private static Theme[] enabledThemes;

        Theme(int themeRawFileId, String prefKey, int nameStringResId, boolean enabled) {
            this.themeRawFileId = themeRawFileId;
            this.prefKey = prefKey;
            this.nameStringResId = nameStringResId;
            this.enabled = enabled;
        }

        public int getThemeRawFileId() {
            return themeRawFileId;
        }

        public ThemeDefinition getThemeDefinition() {
            return themeDefinition;
        }

        public String getPrefKey() {
            return prefKey;
        }

        public int getNameStringResId() {
            return nameStringResId;
        }

        public String getName() {
            return name;
        }

        /**
         * Parses every theme's raw file and resolves its display name through the given context,
         * so names follow that context's locale at the time of the call.
         */
        public static void initThemeDefinitions(Context context) {
            for (Theme theme : Theme.values()) {
                theme.themeDefinition = ThemeDefinition.fromFile(context, theme.getThemeRawFileId());
                theme.name = context.getString(theme.nameStringResId);
            }
        }

        /**
         * Calls equals on the stored key, so an unknown or null argument returns null instead of
         * throwing.
         */
        public static Theme fromPrefkey(String prefKey) {
            for (Theme theme : Theme.values()) {
                if (theme.getPrefKey().equals(prefKey)) {
                    return theme;
                }
            }
            return null;
        }

        /**
         * Only the two elapsed-time formats produce text; any other format in the definition
         * returns null, which callers must handle. The short form passes a minimum resolution of 0
         * and abbreviates all units.
         */
        public CharSequence getDateString(long timeMillis) {
            switch(themeDefinition.getDateFormat()) {
                case TIME_ELAPSED:
                    return DateUtils.getRelativeTimeSpanString(timeMillis);
                case TIME_ELAPSED_SHORT:
                    return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_ALL);
            }
            return null;
        }

        /**
         * Not synchronized; two first calls on separate threads may each build the array, but both
         * arrays hold the same themes.
         */
        public static Theme[] getEnabledThemes() {
            if (enabledThemes == null) {
                ArrayList<Theme> themes = new ArrayList<>();
                for (Theme theme : Theme.values()) {
                    if (theme.enabled) {
                        themes.add(theme);
                    }
                }
                enabledThemes = themes.toArray(new Theme[themes.size()]);
            }
            return enabledThemes;
        }

        /**
         * Lists every theme, enabled or not, in declaration order, so its indices line up with
         * getPrefKeyArray and the two arrays can serve as a list preference's entries and values.
         * Names are null until initThemeDefinitions has run.
         */
        public static CharSequence[] getTitleArray() {
            List<String> themes = new ArrayList<>();
            for (Theme theme : Theme.values()) {
                themes.add(theme.getName());
            }
            return themes.toArray(new CharSequence[themes.size()]);
        }

        public static CharSequence[] getPrefKeyArray() {
            List<String> themes = new ArrayList<>();
            for (Theme theme : Theme.values()) {
                themes.add(theme.getPrefKey());
            }
            return themes.toArray(new CharSequence[themes.size()]);
        }

        /**
         * Returns true for the borderless theme with any post type, and for material double only
         * with TEXT or ARTICLE posts. The profile-image detail callback uses this to decide
         * whether to extract colors from the avatar.
         */
        public boolean processProfileImageForDetailView(PostType postType) {
            if (this == THEME_BORDERLESS) {
                return true;
            } else if (this == THEME_MATERIAL_DOUBLE) {
                if (postType == PostType.TEXT || postType == PostType.ARTICLE) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * The ordinal prefix keeps entries of different themes apart in the shared cache; for example
     * ordinal 4 with key "imagecolors123" becomes "4-imagecolors123".
     */
    private static String getThemeCacheKey(Theme theme, String keyName) {
        return theme.ordinal() + "-" + keyName;
    }

    /**
     * One cache slot per item and theme is shared by main-image and profile palettes, so whichever
     * palette is stored first for an item is what both kinds of callback read back.
     */
    public static String getImageColorCacheKey(Item item) {
        return "imagecolors" + item.getId();
    }

    private static void putCacheValue(Theme theme, String keyname, Object value) {
        themeValueCache.put(getThemeCacheKey(theme, keyname), value);
    }

    private static Object getCacheValue(Theme theme, String keyname) {
        return themeValueCache.get(getThemeCacheKey(theme, keyname));
    }

    /**
     * Casting truncates the definition's pixel width toward zero, for example 180.9 becomes 180;
     * ctx is not read.
     */
    public static int getMinColumnWidth(Context ctx, Theme theme) {
        ThemeDefinition themeDef = theme.getThemeDefinition();
        return (int) themeDef.getColumnWidthPx();
    }

    public static float getScrollSquish(Theme theme) {
        ThemeDefinition themeDef = theme.getThemeDefinition();
        return themeDef.getScrollSquish();
    }

    /**
     * Same truncation as the column width, so a 12.7 px margin yields 12.
     */
    public static int getBorderSize(Context ctx, Theme theme) {
        return (int) theme.getThemeDefinition().getOutsideMarginPx();
    }

    public static int getGapSize(Context ctx, Theme theme) {
        return (int) theme.getThemeDefinition().getCardGapPx();
    }

    public static int getLayoutForType(Theme theme, PostType postType) {
        return theme.getThemeDefinition().getLayouts().getLayoutForType(postType);
    }

    public static int getNotificationImageBackgroundColor(Context ctx, Theme theme) {
        return theme.getThemeDefinition().getNotifications().getImageBackgroundColor();
    }

    public static int getNotificationActionColor (Context ctx, Theme theme) {
        return theme.getThemeDefinition().getNotifications().getActionIconColor();
    }

    /**
     * When the definition asks for colored action icons, each button's top drawable and text take
     * the action color. Otherwise filters are cleared and text reset to white, which undoes
     * tinting left on a recycled holder.
     */
    public static void processNotificationsActions(Context ctx, Theme theme, NotificationAdapter.ViewHolder viewHolder) {
        if (theme.getThemeDefinition().getNotifications().shouldColorizeActionIcons()) {
            int color = getNotificationActionColor(ctx, theme);
            for (Button button : viewHolder.actionButtons) {
                if (button != null) {
                    // getCompoundDrawables returns left, top, right and bottom in that order, so a
                    // length above 1 makes index 1 the top drawable.
                    if (button.getCompoundDrawables() != null && button.getCompoundDrawables().length > 1) {
                        Drawable drawable = button.getCompoundDrawables()[1];
                        if (drawable != null) {
                            // SRC_ATOP keeps the icon's alpha shape while replacing its color.
                            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        }
                        button.setTextColor(color);
                    }
                }
            }
        } else {
            for (Button button : viewHolder.actionButtons) {
                if (button.getCompoundDrawables() != null) {
                    Drawable drawable = button.getCompoundDrawables()[1];
                    if (drawable != null) {
                        drawable.setColorFilter(null);
                    }
                    button.setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Performs no work for any theme.
     */
    public static void fillFeedItemExtras(Theme theme, ThemeUtils.PostType postType, FeedAdapter.FeedViewHolder holder) {
    }


    /**
     * Only the two material themes act here. With a cached palette the detail views are colored at
     * once and a matching ColorSet is returned. Every other theme, and a cache miss, returns null,
     * leaving coloring to the post-load callbacks.
     */
    public static ColorSet fillItemDetailExtras(Context ctx, Theme theme, PostType postType, Item item, ItemDetailActivity.ViewHolder viewHolder) {
        if (theme == Theme.THEME_DOUBLE_LIGHT) {

        } else if (theme == Theme.THEME_SINGLE_DARK) {

        } else if (theme == Theme.THEME_VERTICA_DOUBLE) {

        } else if (theme == Theme.THEME_VERTICA_SINGLE) {

        } else if (theme == Theme.THEME_MATERIAL_DOUBLE || theme == Theme.THEME_MATERIAL_SINGLE) {
            Object cached = getCacheValue(theme, getImageColorCacheKey(item));
            if (cached != null && cached instanceof Palette) {
                Palette palette = (Palette) cached;
                processItemDetailPalette(ctx, palette, viewHolder);
                return new ColorSet(palette, ctx);
            }
        } else if (theme == Theme.THEME_BORDERLESS) {

        }
        return null;
    }

    /**
     * Runs after the detail image loads, and only for material themes showing PHOTO posts. A
     * cached palette is applied directly; otherwise one is generated from the displayed bitmap,
     * then applied and cached in the listener.
     */
    public static void postImageLoadItemDetailCallback(final Context ctx, final Theme theme, PostType postType, final Item item, final ItemDetailActivity.ViewHolder viewHolder) {
        if (theme == Theme.THEME_MATERIAL_DOUBLE || theme == Theme.THEME_MATERIAL_SINGLE) {
            if (postType == PostType.PHOTO) {
                Object cached = getCacheValue(theme, getImageColorCacheKey(item));
                if (cached != null && cached instanceof Palette) {
                    Palette palette = (Palette) cached;
                    processItemDetailPalette(ctx, palette, viewHolder);
                } else {

                    // The cast requires the image view to hold a BitmapDrawable; any other
                    // drawable type throws ClassCastException.
                    BitmapDrawable drawable = (BitmapDrawable) viewHolder.imageIv.getDrawable();
                    Bitmap bmp = drawable.getBitmap();
                    try {
                        Palette.generateAsync(bmp, new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette p) {
                                // Only a non-null palette is applied and stored, so a failed
                                // generation leaves the views unchanged and the next bind tries
                                // again.
                                if (p != null) {
                                    processItemDetailPalette(ctx, p, viewHolder);
                                    putCacheValue(theme, getImageColorCacheKey(item), p);
                                }
                            }
                        });
                    } catch (IllegalArgumentException e) {
                        // The exception is logged and the views keep whatever colors they had.
                        Util.error("Unable to process bitmap post load.", e);
                    }
                }
            }
        }
    }

    /**
     * Follows the same cache-then-generate flow as the image callback but samples the avatar, and
     * only for themes whose processProfileImageForDetailView accepts the post type.
     */
    public static void postProfileImageLoadItemDetailCallback(final Context ctx, final Theme theme, PostType postType, final Item item, final ItemDetailActivity.ViewHolder viewHolder) {
        if (theme.processProfileImageForDetailView(postType)) {
            Object cached = getCacheValue(theme, getImageColorCacheKey(item));
            if (cached != null && cached instanceof Palette) {
                Palette palette = (Palette) cached;
                processItemDetailPalette(ctx, palette, viewHolder);
            } else {

                BitmapDrawable drawable = (BitmapDrawable) viewHolder.userIv.getDrawable();
                // An avatar that has not been set yet skips generation; nothing is cached, so a
                // later call can try again.
                if (drawable != null) {
                    Bitmap bmp = drawable.getBitmap();
                    Palette.generateAsync(bmp, new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette p) {
                            if (p != null) {
                                processItemDetailPalette(ctx, p, viewHolder);
                                putCacheValue(theme, getImageColorCacheKey(item), p);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds a ColorSet from the palette and paints the detail screen. The primary color goes on
     * the top background and image progress, the primary text color on text and action icons, and
     * the secondary text color on the open-in label and its border. Each optional view is
     * null-checked because not every layout includes it.
     */
    private static void processItemDetailPalette(Context ctx, Palette p, ItemDetailActivity.ViewHolder viewHolder) {
        ColorSet colors = new ColorSet(p, ctx);
        viewHolder.topLayout.setBackgroundColor(colors.getPrimaryColor());

        if (viewHolder.imageIv != null) {
            viewHolder.imageIv.setProgressColor(colors.getPrimaryColor());
        }

        if (viewHolder.titleTv != null) {
            viewHolder.titleTv.setTextColor(colors.getPrimaryTextColor());
        }

        if (viewHolder.bodyTv != null) {
            viewHolder.bodyTv.setTextColor(colors.getPrimaryTextColor());
            viewHolder.bodyTv.setLinkTextColor(colors.getPrimaryTextColor());
        }
        if (viewHolder.bodyLargeTv != null) {
            viewHolder.bodyLargeTv.setTextColor(colors.getPrimaryTextColor());
            viewHolder.bodyLargeTv.setLinkTextColor(colors.getPrimaryTextColor());
        }
        if (viewHolder.profileNameTv != null) {
            viewHolder.profileNameTv.setTextColor(colors.getPrimaryTextColor());
        }
        // Only the icon is checked; its paired counter text view is expected to exist whenever the
        // icon does.
        if (viewHolder.heartCounterIv != null) {
            viewHolder.heartCounterIv.setIconColor(colors.getPrimaryTextColor());
            viewHolder.heartCounterTv.setTextColor(colors.getPrimaryTextColor());
        }
        if (viewHolder.reshareCounterIv != null) {
            viewHolder.reshareCounterIv.setIconColor(colors.getPrimaryTextColor());
            viewHolder.reshareCounterTv.setTextColor(colors.getPrimaryTextColor());
        }
        if (viewHolder.openInBtn != null) {
            viewHolder.openInBtn.setIconColor(colors.getPrimaryTextColor());
        }
        if (viewHolder.likeBtn != null) {
            viewHolder.likeBtn.setIconColor(colors.getPrimaryTextColor());
        }
        if (viewHolder.reshareBtn != null) {
            viewHolder.reshareBtn.setIconColor(colors.getPrimaryTextColor());
        }
        if (viewHolder.shareBtn != null) {
            viewHolder.shareBtn.setIconColor(colors.getPrimaryTextColor());
        }
        if (viewHolder.openInTv != null && viewHolder.openInContainer != null) {
            viewHolder.openInTv.setTextColor(colors.getSecondaryTextColor());
            Drawable openInBtnDrawable = viewHolder.openInContainer.getBackground();
            if (openInBtnDrawable != null && openInBtnDrawable instanceof StateListDrawable) {
                StateListDrawable stateListDrawable = (StateListDrawable) openInBtnDrawable;
                // getCurrent returns the drawable for the container's current state, which the
                // cast requires to be a GradientDrawable. The 1.5 dp stroke becomes 3 px on a
                // density-2.0 screen.
                GradientDrawable gradientDrawable = (GradientDrawable) stateListDrawable.getCurrent();
                gradientDrawable.setStroke((int) AndroidUtils.dipToPixels(ctx, 1.5f), colors.getSecondaryTextColor());
            }

        }

    }

    /**
     * Read directly from the theme definition; it must be loaded first.
     */
    public static boolean useTextInImagesFeed(ThemeUtils.Theme theme) {
        ThemeDefinition themeDef = theme.getThemeDefinition();
        return themeDef.isTextInImageLayout();
    }

    public static boolean useFullSizeImagesInFeed(ThemeUtils.Theme theme) {
        ThemeDefinition themeDef = theme.getThemeDefinition();
        return themeDef.isFullSizeImagesInFeed();
    }

    /**
     * usingInFeed is not read, so feed and detail views get the same processor.
     */
    public static StringUtils.TextProcessor getTitleProcessorForTheme(ThemeUtils.Theme theme, boolean usingInFeed) {
        ThemeDefinition themeDef = theme.getThemeDefinition();
        return themeDef.getTitleProcessor();
    }


    /**
     * Every theme shares the application's default image options.
     */
    public static DisplayImageOptions getImageOptions(Theme theme) {
        return FlowApplication.getDefaultDisplayImageOptions();
    }

    /**
     * Every theme uses the generic detail layout.
     */
    public static int getDetailLayoutForTheme(Theme theme) {
        return R.layout.fragment_item_detail_generic;
    }

    /**
     * Every theme uses the generic header layout.
     */
    public static int getHeaderLayoutId(Theme theme) {
        return R.layout.feed_header_generic;
    }

    /**
     * Returns null for every theme.
     */
    public static Drawable getBackgroundForTheme(Context ctx, Theme theme) {
        return null;
    }


    /**
     * Decodes the resource on the calling thread on every call; the bitmap is not cached.
     */
    public static Bitmap defaultWallpaperBackgroundForTheme(Context ctx, Theme theme) {
        return BitmapFactory.decodeResource(ctx.getResources(), theme.getThemeDefinition().getDefaultWallpaperBackgroundDrawableId());
    }

    public static Bitmap defaultBannerBackgroundForTheme(Context ctx, Theme theme) {
        return BitmapFactory.decodeResource(ctx.getResources(), theme.getThemeDefinition().getDefaultBannerBackgroundDrawableId());
    }

    /**
     * Delegates to the theme's icon set, which maps each data type to a drawable id.
     */
    public static int getSocialIconId(Theme theme, DataService.DataType dataType) {
        return theme.getThemeDefinition().getSocialIconSet().getIcon(dataType);
    }

    /**
     * Runs before the feed image loads. A cached palette is reapplied without animation; otherwise
     * the dynamic views are reset to defaults so a recycled holder does not show the previous
     * item's colors.
     */
    public static void preImageLoadThemeCallback(final Theme theme, final Context ctx, final Item item, final FeedAdapter.ImageViewHolder holder) {
        if (holder.hasDynamicColors(DynamicColor.ImageColorSource.MAIN)) {
            final Object cachedColors = getCacheValue(theme, getImageColorCacheKey(item));
            if (cachedColors != null && cachedColors instanceof Palette) {
                Palette palette = (Palette) cachedColors;
                processPalette(ctx, palette, holder, false, DynamicColor.ImageColorSource.MAIN);
            } else {
                holder.resetDynamicColorViewsToDefault(ctx);
            }


        }
    }

    /**
     * Runs after the feed image loads and needs a drawable to sample. A cached palette is applied
     * without animation. A freshly generated palette is applied with animation so its colors fade
     * in, then it is cached for later binds.
     */
    public static void postImageLoadThemeCallback(final Theme theme, final Context ctx, final Item item, final FeedAdapter.ImageViewHolder holder) {
        if (holder.hasDynamicColors(DynamicColor.ImageColorSource.MAIN)) {
            if (holder.imageView != null && holder.imageView.getDrawable() != null) {
                Object cachedColors = getCacheValue(theme, getImageColorCacheKey(item));
                if (cachedColors != null && cachedColors instanceof Palette) {
                    Palette palette = (Palette) cachedColors;
                    processPalette(ctx, palette, holder, false, DynamicColor.ImageColorSource.MAIN);
                } else {
                    // The cast requires a BitmapDrawable; any other drawable type throws
                    // ClassCastException.
                    BitmapDrawable drawable = (BitmapDrawable) holder.imageView.getDrawable();
                    Bitmap bmp = drawable.getBitmap();
                    Palette.generateAsync(bmp, new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette p) {
                            if (p != null) {
                                processPalette(ctx, p, holder, true, DynamicColor.ImageColorSource.MAIN);
                                putCacheValue(theme, getImageColorCacheKey(item), p);
                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * Returns the ColorSet on a cache hit so the caller can use it right away. It returns null on
     * a miss, after resetting the views, and when the holder has no profile-sourced colors.
     */
    public static ColorSet preProfileLoadThemeCallback(final Theme theme, final Context ctx, final Item item, final FeedAdapter.TextViewHolder holder) {
        if (holder.hasDynamicColors(DynamicColor.ImageColorSource.PROFILE)) {
            Object cachedColors = getCacheValue(theme, getImageColorCacheKey(item));
            if (cachedColors != null && cachedColors instanceof Palette) {
                Palette palette = (Palette) cachedColors;
                return processPalette(ctx, palette, holder, false, DynamicColor.ImageColorSource.PROFILE);
            } else {
                holder.resetDynamicColorViewsToDefault(ctx);
            }
        }
        return null;
    }

    /**
     * Mirrors the image post-load flow but samples the profile image; a null drawable skips
     * generation and caches nothing.
     */
    public static void postProileLoadThemeCallback(final Theme theme, final Context ctx, final Item item, final FeedAdapter.TextViewHolder holder) {
        if (holder.hasDynamicColors(DynamicColor.ImageColorSource.PROFILE)) {
            Object cachedColors = getCacheValue(theme, getImageColorCacheKey(item));
            if (cachedColors != null && cachedColors instanceof Palette) {
                Palette palette = (Palette) cachedColors;
                processPalette(ctx, palette, holder, false, DynamicColor.ImageColorSource.PROFILE);
            } else {
                BitmapDrawable drawable = (BitmapDrawable) holder.profileImage.getDrawable();
                if (drawable != null) {
                    Bitmap bmp = drawable.getBitmap();
                    Palette.generateAsync(bmp, new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette p) {
                            if (p != null) {
                                processPalette(ctx, p, holder, true, DynamicColor.ImageColorSource.PROFILE);
                                putCacheValue(theme, getImageColorCacheKey(item), p);
                            }
                        }
                    });
                }
            }
        }
    }


    /**
     * Shared by all themes and items. LruCache's default entry size is 1, so it holds up to 1000
     * entries and evicts the least recently used beyond that.
     */
    private static LruCache<String, Object> themeValueCache = new LruCache<>(1000);
    /**
     * -1 means not yet read. The first animated color loads the fade duration from settings and
     * keeps it for the life of the process.
     */
    private static int animatorDuration = -1;

    /**
     * A single evaluator serves every fade; ArgbEvaluator keeps no per-call state.
     */
    private static ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    /**
     * A single interpolator instance is reused by every color fade.
     */
    private static final Interpolator FADE_IN_INTERPOLATOR = new BezierInterpolator(0.4f, 0f, 1f, 1f);

    /**
     * Always builds and returns a ColorSet from the palette. If the holder has tagged dynamic
     * colors, each one whose source matches colorSource is applied. Animated colors fade from the
     * view's current color when doAnimation is true; all others are set immediately.
     */
    private static ColorSet processPalette(final Context ctx, Palette p, FeedAdapter.FeedViewHolder holder, boolean doAnimation, DynamicColor.ImageColorSource colorSource) {
        ColorSet colorSet;
        List<DynamicColor> dynamicColors = holder.getDynamicColors();
        if (dynamicColors == null) {
            colorSet = new ColorSet(p, ctx);
        } else {
            colorSet = new ColorSet(p, ctx);

            AppSettings settings = new AppSettings(ctx);

            for (final DynamicColor dynamicColor : dynamicColors) {
                if (dynamicColor.getColorSource() == colorSource) {
                    if (dynamicColor.isAnimated() && doAnimation) {
                        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);

                        if (animatorDuration == -1) {
                            animatorDuration = settings.getIntegerDesignPref(ctx, R.integer.userdesignpref_feed_fade_in_millis_default);

                        }
                        valueAnimator.setDuration(animatorDuration);

                        // Captured before the animation starts, so every frame blends from the
                        // color shown when the fade began. At fraction 0.5 each channel lies about
                        // halfway between that color and the target.
                        final int startColor = dynamicColor.getTargetViewCurrentColor();

                        valueAnimator.setInterpolator(FADE_IN_INTERPOLATOR);
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // The raw value runs from 0 to 1 and is shaped by
                                // FADE_IN_INTERPOLATOR before it arrives here.
                                float fraction = (Float) animation.getAnimatedValue();

                                int c = (Integer) argbEvaluator.evaluate(
                                        fraction,
                                        startColor,
                                        dynamicColor.getColorToUseFromSet(colorSet)
                                );
                                // Applies each interpolated frame; at fraction 1 the view holds
                                // exactly the target color from the set.
                                dynamicColor.apply(ctx, c);
                            }
                        });
                        valueAnimator.start();
                    } else {
                        // Without animation the target color from the set is applied in a single
                        // step.
                        dynamicColor.apply(ctx, dynamicColor.getColorToUseFromSet(colorSet));
                    }
                }
            }
        }
        return colorSet;
    }

    /**
     * Only the borderless theme tints the icon black; for other themes the icon's color filter is
     * not touched.
     */
    public static void socialIconThemeCallback(Theme theme, Context ctx, ImageView socialIcon) {
        if (theme == Theme.THEME_BORDERLESS) {
            socialIcon.setColorFilter(Color.BLACK);
        }
    }

    /**
     * Walks the view tree and returns a DynamicColor for every tagged view it recognizes,
     * bracketing the walk with Util.beginSection and endSection under this label.
     */
    public static List<DynamicColor> tagDynamicColorViews(View v) {
        Util.beginSection("tagDynamicColorViews");
        List<DynamicColor> dynamicColors = new ArrayList<>();
        tagDynamicColorViews(v, dynamicColors);
        Util.endSection();
        return dynamicColors;
    }

    private static List<DynamicColor> tagDynamicColorViews(View v, List<DynamicColor> dynamicColors) {
        // Only views whose plain tag is a String are parsed; fromView may return null, and such
        // views are skipped.
        if (v.getTag() != null && (v.getTag() instanceof String)) {
            DynamicColor dynamicColor = DynamicColor.fromView(v);
            if (dynamicColor != null) {
                // Stores the parsed object under a keyed tag so the plain String tag stays in
                // place for later parsing.
                v.setTag(R.id.tag_dynamic_color, dynamicColor);
                dynamicColors.add(dynamicColor);
            }
        }

        // A parent is added before its children, so the list comes out in depth-first pre-order.
        if (v instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) v;
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                tagDynamicColorViews(container.getChildAt(i), dynamicColors);
            }
        }

        return dynamicColors;
    }

}
