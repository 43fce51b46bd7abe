/*
 * Builds a feed theme from a JSON description, either from a raw resource through org.json
 * (fromFile and fromJson) or from a string through Gson (fromString and getTheme). Both paths then
 * run initWithContext, which turns drawable and layout names into resource ids and converts the dp
 * sizes to pixels, so the id and px getters are only meaningful after that step. The nested enums
 * map config strings to icon sets and date formats, and ItemLayouts maps each post type to its
 * resolved layout id. isValid checks a loaded theme by resolving its drawables, checking its
 * string settings and inflating every non-header layout.
 */
package com.larvalabs.flow.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.larvalabs.AndroidUtils;
import com.larvalabs.JSONUtil;
import com.larvalabs.flow.DataService;
import com.larvalabs.flow.R;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.util.StringUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines attributes of a theme. Most should be self explanatory.
 */
public class ThemeDefinition {

    /**
     * Fields are filled either by fromJson or directly by Gson, whose underscore naming policy
     * maps a field such as columnWidth to the key column_width.
     */
    String name;
    /**
     * Column width in dp; columnWidthPx is recomputed from it by initWithContext, which replaces
     * any px value read from JSON.
     */
    float columnWidth;
    float columnWidthPx;
    float scrollSquish;
    float outsideMargin;
    float outsideMarginPx;
    float cardGap;
    float cardGapPx;

    String defaultWallpaperBackground;
    String feedBackgroundColor;
    String defaultBannerBackground;
    /**
     * Resource ids stay 0 until initWithContext resolves the matching name fields.
     */
    int defaultWallpaperBackgroundId;
    int defaultBannerBackgroundId;
    boolean fullSizeImagesInFeed;
    boolean textInImageLayout;
    String socialIconSet;
    /**
     * Default used when nothing sets a date format; fromJson never reads one, so themes built
     * through it always keep TIME_ELAPSED.
     */
    String dateFormat = DateFormat.TIME_ELAPSED.configStr;
    String titleProcessor;
    /**
     * Static processors, so every theme that picks the same title processor shares one instance.
     */
    public static StringUtils.TextProcessor spacerTextProcessor = new StringUtils.TextSpacer(1);
    public static StringUtils.TextProcessor spacerTextShortLastNameProcessor = new StringUtils.TextSpacerAndLastNameShorter(1);
    public static StringUtils.TextProcessor textShortLastNameProcessor = new StringUtils.LastNameShorter();
    NotificationDetails notifications;
    ItemLayouts layouts;

    /**
     * Icon style named by the theme's social_icon_set value; getIcon picks the drawable for a data
     * source in that style.
     */
    public enum SocialIconSet {
        DEFAULT("default"),
        COLOR("color"),
        LARGE("large");

        String paramValue;

        SocialIconSet(String paramValue) {
            this.paramValue = paramValue;
        }

        /**
         * Lower-cases the argument before comparing, so "Color" and "COLOR" both give COLOR; a
         * string matching none of the stored values gives null.
         */
        public static SocialIconSet fromParam(String param) {
            for (SocialIconSet socialIconSet : SocialIconSet.values()) {
                if (socialIconSet.paramValue.equals(param.toLowerCase())) {
                    return socialIconSet;
                }
            }
            return null;
        }

        /**
         * Looks up the data source first and then the style, e.g. TWITTER with LARGE gives
         * social_twitter_32. A null type, or a type outside the five handled sources, returns 0.
         */
        public int getIcon(DataService.DataType dataType) {
            int resId = 0;
            if (dataType != null) {
                switch (dataType) {
                    case REDDIT:
                        switch (this) {
                            case DEFAULT:
                                resId = R.drawable.social_reddit_grey;
                                break;
                            case COLOR:
                                resId = R.drawable.social_reddit_color;
                                break;
                            case LARGE:
                                resId = R.drawable.social_reddit_32;
                                break;
                        }
                        break;
                    case TWITTER:
                        switch (this) {
                            case DEFAULT:
                                resId = R.drawable.social_twitter_grey;
                                break;
                            case COLOR:
                                resId = R.drawable.social_twitter_color;
                                break;
                            case LARGE:
                                resId = R.drawable.social_twitter_32;
                                break;
                        }
                        break;
                    case INSTAGRAM:
                        switch (this) {
                            case DEFAULT:
                                resId = R.drawable.social_instagram_grey;
                                break;
                            case COLOR:
                                resId = R.drawable.social_instagram_color;
                                break;
                            case LARGE:
                                resId = R.drawable.social_instagram_32;
                                break;
                        }
                        break;
                    case TUMBLR:
                        switch (this) {
                            case DEFAULT:
                                resId = R.drawable.social_tumblr_grey;
                                break;
                            case COLOR:
                                resId = R.drawable.social_tumblr_color;
                                break;
                            case LARGE:
                                resId = R.drawable.social_tumblr_32;
                                break;
                        }
                        break;
                    case FEEDLY:
                        switch (this) {
                            case DEFAULT:
                                resId = R.drawable.social_feedly_grey;
                                break;
                            case COLOR:
                                resId = R.drawable.social_feedly_color;
                                break;
                            case LARGE:
                                resId = R.drawable.social_feedly_32;
                                break;
                        }
                        break;
                }
            }
            return resId;
        }
    }

    /**
     * Format for post timestamps, chosen by the theme's configStr.
     */
    public enum DateFormat {
        TIME_ELAPSED("elapsed"),
        TIME_ELAPSED_SHORT("elapsedShort");

        String configStr;

        DateFormat(String configStr) {
            this.configStr = configStr;
        }

        /**
         * Lower-cases both sides, so "ELAPSEDSHORT" matches TIME_ELAPSED_SHORT even though the
         * stored string is "elapsedShort"; null or unknown input returns null.
         */
        public static DateFormat fromConfigString(String configStr) {
            if (configStr != null) {
                for (DateFormat dateFormat : DateFormat.values()) {
                    if (dateFormat.configStr.toLowerCase().equals(configStr.toLowerCase())) {
                        return dateFormat;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Reads every setting through JSONUtil's safe getters and builds the nested notifications and
     * layouts objects, so the result always has non-null nested objects. Ids and px sizes are not
     * final until initWithContext runs.
     */
    public static ThemeDefinition fromJson(JSONObject obj) {
        ThemeDefinition theme = new ThemeDefinition();
        theme.name = JSONUtil.safeGetString(obj, "name");
        theme.columnWidth = (float) JSONUtil.safeGetDouble(obj, "column_width");
        theme.columnWidthPx = (float) JSONUtil.safeGetDouble(obj, "column_width_px");
        theme.scrollSquish = (float) JSONUtil.safeGetDouble(obj, "scroll_squish");
        theme.outsideMargin = (float) JSONUtil.safeGetDouble(obj, "outside_margin");
        theme.outsideMarginPx = (float) JSONUtil.safeGetDouble(obj, "outside_margin_px");
        theme.cardGap = (float) JSONUtil.safeGetDouble(obj, "card_gap");
        theme.cardGapPx = (float) JSONUtil.safeGetDouble(obj, "card_gap_px");
        theme.feedBackgroundColor = JSONUtil.safeGetString(obj, "feed_background_color");
        theme.defaultWallpaperBackground = JSONUtil.safeGetString(obj, "default_wallpaper");
        theme.defaultBannerBackground = JSONUtil.safeGetString(obj, "default_banner_background");
        theme.fullSizeImagesInFeed = JSONUtil.safeGetBoolean(obj, "full_size_images_in_feed");
        theme.socialIconSet = JSONUtil.safeGetString(obj, "social_icon_set");
        theme.textInImageLayout = JSONUtil.safeGetBoolean(obj, "text_in_image_layout");
        theme.titleProcessor = JSONUtil.safeGetString(obj, "title_processor");
        theme.notifications = NotificationDetails.fromJson(JSONUtil.safeGetObject(obj, "notifications"));
        theme.layouts = ItemLayouts.fromJson(JSONUtil.safeGetObject(obj, "layouts"));
        return theme;
    }

    public String getName() {
        return name;
    }

    public float getColumnWidthDps() {
        return columnWidth;
    }

    public float getColumnWidthPx() {
        return columnWidthPx;
    }

    public float getScrollSquish() {
        return scrollSquish;
    }

    public float getOutsideMarginDps() {
        return outsideMargin;
    }

    public float getOutsideMarginPx() {
        return outsideMarginPx;
    }

    public float getCardGapDps() {
        return cardGap;
    }

    public float getCardGapPx() {
        return cardGapPx;
    }

    public String getDefaultWallpaperBackground() {
        return defaultWallpaperBackground;
    }

    public boolean hasFeedBackgroundColor() {
        return feedBackgroundColor != null;
    }

    public String getFeedBackgroundColor() {
        return feedBackgroundColor;
    }

    /**
     * Gives 0 when no color is configured; otherwise Color.parseColor turns a string like
     * "#FF202020" into its ARGB int.
     */
    public int getFeedBackgroudColorInt() {
        return hasFeedBackgroundColor() ? Color.parseColor(feedBackgroundColor) : 0;
    }

    public String getDefaultBannerBackground() {
        return defaultBannerBackground;
    }

    public int getDefaultWallpaperBackgroundDrawableId() {
        return defaultWallpaperBackgroundId;
    }

    public int getDefaultBannerBackgroundDrawableId() {
        return defaultBannerBackgroundId;
    }

    public boolean isFullSizeImagesInFeed() {
        return fullSizeImagesInFeed;
    }

    public boolean isTextInImageLayout() {
        return textInImageLayout;
    }

    /**
     * Parses on every call rather than caching the enum.
     */
    public SocialIconSet getSocialIconSet() {
        return SocialIconSet.fromParam(socialIconSet);
    }

    public DateFormat getDateFormat() {
        return DateFormat.fromConfigString(dateFormat);
    }

    /**
     * Matches case-insensitively against three names; "none" or any other value returns null,
     * which callers treat as no processing.
     */
    public StringUtils.TextProcessor getTitleProcessor() {
        StringUtils.TextProcessor processor = null;
        if (titleProcessor != null) {
            if (titleProcessor.toLowerCase().equals("spacer")) {
                processor = spacerTextProcessor;
            } else if (titleProcessor.toLowerCase().equals("spacershortlastname")) {
                processor = spacerTextShortLastNameProcessor;
            } else if (titleProcessor.toLowerCase().equals("shortlastname")) {
                processor = textShortLastNameProcessor;
            }
        }
        return processor;
    }

    public NotificationDetails getNotifications() {
        return notifications;
    }

    public ItemLayouts getLayouts() {
        return layouts;
    }

    /**
     * Must run after the name and dp fields are filled: it resolves the wallpaper and banner
     * drawable names, converts the three dp sizes to pixels and loads the layout ids. The theme
     * must carry a layouts object, since loadLayoutIds is called on it.
     */
    private void initWithContext(Context context) {
        defaultWallpaperBackgroundId = AndroidUtils.getResourceIdForDrawableName(context, defaultWallpaperBackground);
        defaultBannerBackgroundId = AndroidUtils.getResourceIdForDrawableName(context, defaultBannerBackground);
        columnWidthPx = AndroidUtils.dipToPixels(context, columnWidth);
        outsideMarginPx = AndroidUtils.dipToPixels(context, outsideMargin);
        cardGapPx = AndroidUtils.dipToPixels(context, cardGap);
        layouts.loadLayoutIds(context);
    }

    /**
     * Reads the whole raw resource as text, parses it with org.json and then initializes it
     * against the context. JSON or IO errors are logged and give null, and the reader is closed in
     * every case.
     */
    public static ThemeDefinition fromFile(Context context, int resourceId) {
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(
                    context.getResources().openRawResource(resourceId));
            String contents = IOUtils.toString(reader);
            JSONObject obj = new JSONObject(contents);
            ThemeDefinition theme = fromJson(obj);
            Util.log("Theme name: " + theme.name);
            theme.initWithContext(context);
            return theme;
        } catch (JSONException e) {
            Util.error(e);
        } catch (IOException e) {
            Util.error(e);
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return null;
    }

    /**
     * Gson path: field names map to underscore keys, and nested NotificationDetails and
     * ItemLayouts are filled the same way rather than through their fromJson methods.
     */
    public static ThemeDefinition fromString(Context context, String themeJson) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        JsonReader jsonReader = new JsonReader(new StringReader(themeJson));
        return getTheme(context, gson, jsonReader);
    }

    private static ThemeDefinition getTheme(Context context, Gson gson, JsonReader reader) {
        // Lenient mode lets Gson accept loosely formed JSON, such as unquoted names, that the
        // strict reader would reject.
        reader.setLenient(true);
        // Gson builds the object with the class's no-arg constructor, so the dateFormat default
        // stays unless the JSON sets date_format.
        ThemeDefinition theme = gson.fromJson(reader, ThemeDefinition.class);
        theme.initWithContext(context);
        return theme;
    }

    /**
     * Returns false at the first failed check, in this order: wallpaper drawable, banner drawable,
     * social icon set, date format, title processor, then each layout. A drawable id of 0 counts
     * as missing without asking the resources.
     */
    public boolean isValid(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Util.log("Loading theme " + name + " background ID " + defaultWallpaperBackgroundId);
        Drawable bg = defaultWallpaperBackgroundId == 0 ? null : context.getResources().getDrawable(defaultWallpaperBackgroundId);
        if (bg == null) {
            return false;
        }
        Util.log("Loading theme " + name + " banner ID " + defaultBannerBackgroundId);
        Drawable banner = defaultBannerBackgroundId == 0 ? null : context.getResources().getDrawable(defaultBannerBackgroundId);
        if (banner == null) {
            return false;
        }

        if (socialIconSet == null) {
            Util.log(name + " theme null social set.");
            return false;
        }

        if (dateFormat == null) {
            Util.log(name + " theme null date format.");
            return false;
        }

        // A title processor that resolves to null passes only when the raw value is exactly
        // "none": "None" fails here, even though getTitleProcessor treats matching
        // case-insensitively.
        if (getTitleProcessor() == null && !"none".equals(titleProcessor)) {
            Util.log(name + " theme null title processor.");
            return false;
        }

        // HEADER is skipped, so its layout is never checked; every other post type's layout is
        // inflated with no parent as a test.
        for (ThemeUtils.PostType postType : ThemeUtils.PostType.values()) {
            if (postType == ThemeUtils.PostType.HEADER) {
                continue;
            }
            Util.log("Testing theme " + name + " for postType " + postType);
            int resId = layouts.getLayoutForType(postType);
            View layout = inflater.inflate(resId, null);
            if (layout == null) {
                Util.log("Invalid layout for theme " + name + " for postType " + postType);
                return false;
            }
        }

        return true;
    }

    /**
     * Notification colors as color strings; a null string means the theme does not set that color.
     */
    public static class NotificationDetails {
        String imageBackgroundColor;
        String profileIconColor;
        String actionIconColor;

        /**
         * Parses without a null check, so it needs image_background_color to be present.
         */
        public int getImageBackgroundColor() {
            return Color.parseColor(imageBackgroundColor);
        }

        public boolean shouldColorizeProfileImage() {
            return profileIconColor != null;
        }

        /**
         * Falls back to white when no profile icon color is set; shouldColorizeProfileImage tells
         * callers whether tinting applies at all.
         */
        public int getProfileColor() {
            return profileIconColor != null ? Color.parseColor(profileIconColor) : Color.WHITE;
        }

        public boolean shouldColorizeActionIcons() {
            return actionIconColor != null;
        }

        /**
         * Parses without a null check; callers should check shouldColorizeActionIcons first.
         */
        public int getActionIconColor() {
            return Color.parseColor(actionIconColor);
        }

        /**
         * Each key missing from the JSON leaves its field as whatever the safe getter returns for
         * an absent key.
         */
        public static NotificationDetails fromJson(JSONObject obj) {
            NotificationDetails details = new NotificationDetails();
            details.imageBackgroundColor = JSONUtil.safeGetString(obj, "image_background_color");
            details.profileIconColor = JSONUtil.safeGetString(obj, "profile_icon_color");
            details.actionIconColor = JSONUtil.safeGetString(obj, "action_icon_color");
            return details;
        }

    }

    /**
     * Holds the layout resource names per post type and the ids resolved from them by
     * loadLayoutIds.
     */
    public static class ItemLayouts {
        String text;
        String image;
        String article;
        String articleWithImage;
        String notificationText;
        String notificationImage;

        int textLayoutId;
        int imageLayoutId;
        int articleLayoutId;
        int articleWithImageLayoutId;
        int notificationTextLayoutId;
        int notificationImageLayoutId;

        /**
         * Package-private and called from initWithContext; until it runs, every id getter returns
         * 0.
         */
        void loadLayoutIds(Context context) {
            textLayoutId = AndroidUtils.getResourceIdForLayoutName(context, text);
            imageLayoutId = AndroidUtils.getResourceIdForLayoutName(context, image);
            articleLayoutId = AndroidUtils.getResourceIdForLayoutName(context, article);
            articleWithImageLayoutId = AndroidUtils.getResourceIdForLayoutName(context, articleWithImage);
            notificationTextLayoutId = AndroidUtils.getResourceIdForLayoutName(context, notificationText);
            notificationImageLayoutId = AndroidUtils.getResourceIdForLayoutName(context, notificationImage);
        }

        public int getTextLayoutId() {
            return textLayoutId;
        }

        public int getImageLayoutId() {
            return imageLayoutId;
        }

        public int getArticleLayoutId() {
            return articleLayoutId;
        }

        public int getArticleWithImageLayoutId() {
            return articleWithImageLayoutId;
        }

        public int getNotificationTextLayoutId() {
            return notificationTextLayoutId;
        }

        public int getNotificationImageLayoutId() {
            return notificationImageLayoutId;
        }

        /**
         * Maps six post types to their resolved ids, e.g. ARTICLE_WITH_IMAGE gives
         * articleWithImageLayoutId. HEADER and any other type fall through and return 0.
         */
        public int getLayoutForType(ThemeUtils.PostType postType) {
            int resId = 0;
            switch (postType) {
                case TEXT:
                    resId = textLayoutId;
                    break;
                case PHOTO:
                    resId = imageLayoutId;
                    break;
                case ARTICLE:
                    resId = articleLayoutId;
                    break;
                case ARTICLE_WITH_IMAGE:
                    resId = articleWithImageLayoutId;
                    break;
                case NOTIFICATION_TEXT:
                    resId = notificationTextLayoutId;
                    break;
                case NOTIFICATION_IMAGE:
                    resId = notificationImageLayoutId;
                    break;
            }
            return resId;
        }

        /**
         * Keys are the underscore forms of the field names, the same keys the Gson path expects
         * for this class.
         */
        public static ItemLayouts fromJson(JSONObject obj) {
            ItemLayouts layouts = new ItemLayouts();
            layouts.text = JSONUtil.safeGetString(obj, "text");
            layouts.image = JSONUtil.safeGetString(obj, "image");
            layouts.article = JSONUtil.safeGetString(obj, "article");
            layouts.articleWithImage = JSONUtil.safeGetString(obj, "article_with_image");
            layouts.notificationText = JSONUtil.safeGetString(obj, "notification_text");
            layouts.notificationImage = JSONUtil.safeGetString(obj, "notification_image");
            return layouts;
        }

    }
}
