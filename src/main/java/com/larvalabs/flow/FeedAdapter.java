/*
 * Backs a feed list with an open database cursor that holds only the ids of matching items, and
 * loads each full item from the DAO the first time a position or key asks for it. runQuery builds
 * the filter, orders the rows newest first, replaces the cursor and empties both 100-entry LRU
 * caches and the cached identity list. Position lookups (getItem, getCount) and key lookups
 * (getItemByKey, fillIdentityList) all depend on that same cursor, so they shift together whenever
 * the query reruns. getViewByKey reuses or inflates a themed row, attaches a text or image view
 * holder to it, fills it from the item, and calls the theme's hooks before and after each image
 * load.
 */
package com.larvalabs.flow;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.DatabaseResults;
import com.larvalabs.AndroidUtils;
import com.larvalabs.MathUtils;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.theme.DynamicColor;
import com.larvalabs.flow.theme.DynamicColor.ImageColorSource;
import com.larvalabs.flow.theme.ThemeUtils;
import com.larvalabs.flow.theme.ThemeUtils.PostType;
import com.larvalabs.flow.theme.ThemeUtils.Theme;
import com.larvalabs.flow.util.StringUtils.TextProcessor;
import com.larvalabs.widgets.FixedImageView;
import com.larvalabs.widgets.PhysicalScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends HeaderAdapter {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat();
    public static final float FOOTER_SIZE = 27;

    /**
     * Maps list position to loaded item, filled by getItem; positions point at different rows
     * after a requery, so runQuery and notifyDataSetInvalidated empty it.
     */
    LruCache<Integer,Item> itemCacheByPosition = new LruCache<Integer, Item>(100);
    /**
     * Maps item key to loaded item, filled by getItemByKey; it is kept apart from the position
     * cache, so one item can be loaded and held once in each.
     */
    LruCache<String,Item> itemCacheByKey = new LruCache<String, Item>(100);
    /**
     * Set by fillIdentityList and reset to null by runQuery.
     */
    private IdentityList cachedIdentityList;

    private Context mContext;
    private LayoutInflater inflater;
    private boolean square = false;

    private final Dao<Item, Integer> itemDao;
    private final AppSettings appSettings;
    @Deprecated
    private final DisplayImageOptions profileImageOptions;
    /**
     * Service ids whose items are shown; when null, the first query fills it from the app
     * settings.
     */
    private ArrayList<String> feedServiceIdFilter;
    /**
     * Raw cursor over the id column of the current query, read by absolute position; runQuery
     * closes the old one when it installs a new one.
     */
    private AndroidDatabaseResults dbItems;

    /**
     * The DAO and settings are assigned before runQuery because the query and its where clause
     * read both.
     */
    public FeedAdapter(Context context, boolean square) {
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.square = square;
        itemDao = DatabaseManager.getInstance().getHelper().getItemDao();

        appSettings = new AppSettings(context);

        runQuery();

        // The profile size is 30dp in pixels and the corner radius is half of it, so a 60px image
        // at density 2 gets a radius of 30 and is drawn as a circle.
        float profileSize = AndroidUtils.dipToPixels(mContext, 30);
        profileImageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) (profileSize/2)))
                .build();
    }

    /**
     * Only stores the list; it takes effect on the next runQuery, for example through
     * notifyDataSetChanged or quietlyUpdate.
     */
    public void setFeedServiceIdFilter(ArrayList<String> feedServiceIdFilter) {
        this.feedServiceIdFilter = feedServiceIdFilter;
    }

    /**
     * Builds a where clause that chains an eq on serviceType for each id, joined by or(), and then
     * and() with read = false. With filter [a] the chain is a OR facebook OR news, AND read =
     * false, so only unread items of those types match.
     */
    private void fillQueryWhere(QueryBuilder<Item, Integer> queryBuilder) {
        // Loaded lazily, once; when there are no settings the filter starts empty, which still
        // leaves the two fixed types below.
        if (feedServiceIdFilter == null) {
            if (appSettings != null) {
                feedServiceIdFilter = appSettings.getFeedFilterListing();
            } else {
                feedServiceIdFilter = new ArrayList<String>();
            }
        }
        // The filter only holds types with a filter button; the others can't be filtered out.
        ArrayList<String> serviceIds = new ArrayList<String>(feedServiceIdFilter);
        // Because these two ids are always added, the loop below always emits at least one clause.
        serviceIds.add(DataService.DataType.FACEBOOK.getServiceId());
        serviceIds.add(DataService.DataType.NEWS.getServiceId());
        try {
            Where<Item, Integer> where = queryBuilder.where();
            for (int x = 0; x < serviceIds.size(); x++) {
                // The last id gets no trailing or(), so the chain can be closed cleanly by and().
                if (x == serviceIds.size() - 1) {
                    where.eq("serviceType", serviceIds.get(x));
                } else {
                    where.eq("serviceType", serviceIds.get(x)).or();
                }
            }
            where.and();
            where.eq("read", false);


        } catch (SQLException e) {
            // The error is only printed, and the query goes on with whatever clauses were added.
            e.printStackTrace();
        }
    }

    /**
     * Only the id column is selected, so the cursor stays small and each item is loaded later by
     * id. Rows are ordered by create date, newest first, with descending id breaking ties.
     */
    private void runQuery() {
        Util.log("runQuery()");
        try {
            QueryBuilder<Item, Integer> queryBuilder = itemDao.queryBuilder();
            queryBuilder.selectColumns("id");
            fillQueryWhere(queryBuilder);
            queryBuilder.orderBy("itemCreateDate", false).orderBy("id", false);
            // The raw results stay open and become the adapter's cursor.
            DatabaseResults results = queryBuilder.iterator().getRawResults();
            // The old cursor is closed only after the new query succeeds, so if the query fails
            // the previous rows stay in use.
            if (dbItems != null) {
                dbItems.closeQuietly();
            }
            dbItems = (AndroidDatabaseResults) results;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Runs even when the query failed: cached positions and keys may no longer match the
        // cursor, so both caches and the identity list are dropped.
        itemCacheByPosition.evictAll();
        itemCacheByKey.evictAll();
        cachedIdentityList = null;
    }

    /**
     * Text sizes in sp, smallest first; getViewByKey snaps each text post to one of these.
     */
    private float[] FEED_FONT_SIZES_SP = new float[]{16f,20f,24f,34f};
    /**
     * Line spacing multipliers, read with the same bucket index as the font sizes.
     */
    private float[] FEED_LINE_SPACING_MULT = new float[]{1.1f,1.1f,1.1f,1f,1f};

    @Override
    public int getNumHeaders() {
        return 0;
    }

    @Override
    public void setHeader(View header) {
        // NOOP
    }

    @Override
    public boolean isHeader(int position) {
        return false;
    }

    /**
     * Resolving a key loads the item at that position, through the position cache.
     */
    @Override
    public String getItemKey(int position) {
        return getItem(position).getKey();
    }

    /**
     * Walks every cursor row in query order and makes an Identity keyed Item.KEY_PREFIX plus the
     * row id, with 0 as its second value. For ids 42 and 17 this gives KEY_PREFIX+"42" and then
     * KEY_PREFIX+"17". If the id column can't be found, nothing is added to the caller's list.
     */
    @Override
    public void fillIdentityList(IdentityList identityList) {
        if (cachedIdentityList != null) {
        }
        Util.verbose("*** BUILDING IDENTITY LIST FOR FEED");

        cachedIdentityList = new IdentityList();

        int idColIndex = 0;
        try {
            idColIndex = dbItems.findColumn("id");
        } catch (SQLException e) {
            Util.error("Problem finding id column.", e);
            return;
        }
        int count = dbItems.getCount();
        for (int x = 0; x < count; x++) {
            // Moving the shared cursor is harmless for getItem, because getItem repositions it
            // before each read.
            dbItems.moveAbsolute(x);
            int id = dbItems.getInt(idColIndex);
            Identity identity = new Identity(Item.KEY_PREFIX+id, 0);
            cachedIdentityList.add(identity);
        }
        identityList.addAll(cachedIdentityList);
    }

    /**
     * Requerying here is how a filter change made through setFeedServiceIdFilter reaches the list.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        runQuery();
    }

    /**
     * Keeps the cursor and only drops the caches, so the same rows, in the same order, are
     * reloaded from the database on next access.
     */
    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        itemCacheByPosition.evictAll();
        itemCacheByKey.evictAll();
    }

    /**
     * Reruns the query and clears the caches without notifying observers.
     */
    public void quietlyUpdate() {
        runQuery();
    }

    @Override
    public int getCount() {
        return dbItems.getCount();
    }

    /**
     * The view type is the post type's ordinal, which must stay below the 3 returned by
     * getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        Item item = getItem(position);
        return item.getPostType().ordinal();
    }

    @Override
    public int getItemViewTypeByKey(String key) {
        // -1 when the key does not resolve to an item, either because it lacks the item prefix or
        // because the load failed.
        Item item = (Item) getItemByKey(key);
        if (item == null) {
            return -1;
        }
        return item.getPostType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * On a cache hit it returns at once and closes the one open trace section. On a miss it moves
     * the cursor to row i, reads the id and loads the full item by id. The finally block then
     * closes both sections. A SQL error returns null and caches nothing.
     */
    @Override
    public Item getItem(int i) {
        Util.beginSection("feedGetItem");
        Item item = itemCacheByPosition.get(i);
        if (item != null) {
            Util.endSection();
            return item;
        }
        Util.beginSection("loadItem");
        try {
            dbItems.moveAbsolute(i);
            int idColIndex = dbItems.findColumn("id");
            int id = dbItems.getInt(idColIndex);
            Util.log("Trying to load id "+id);
            item = itemDao.queryForId(id);
            itemCacheByPosition.put(i, item);
        } catch (SQLException e) {
            e.printStackTrace();
            item = null;
        } finally {
            Util.endSection();
            Util.endSection();
        }
        return item;
    }

    public void setScrollView(PhysicalScrollView scrollView) {

    }

    /**
     * The adapter id is the item's database id.
     */
    @Override
    public long getItemId(int i) {
        return getItem(i).getId();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        Util.beginSection("feedGetView");
        final String key = getKey(position);
        if (key == null) {
            Util.log("Null key at pos:"+position+", total items="+getCount());
        }
        View view = getViewByKey(convertView, parent, key);
        return view;
    }

    @Override
    public View getViewByKey(final View convertView, final ViewGroup parent, String key) {
        final Item item = (Item) getItemByKey(key);
        if (item == null) return null;

        Util.beginSection("handleConvertView");

        // Handle the convert view.
        final PostType postType = item.getPostType();
        final Theme currentTheme = appSettings.getCurrentTheme();
        ViewGroup view;
        if (convertView == null) {
            int layoutForType = ThemeUtils.getLayoutForType(currentTheme, postType);
            view = (ViewGroup) inflater.inflate(layoutForType, parent, false);
        } else {
            view = (ViewGroup) convertView;
        }
        Util.endSection();

        FeedViewHolder viewHolder = null;

        if (postType == PostType.TEXT || postType == PostType.ARTICLE) {
            Util.beginSection("feedTextType");

            Util.beginSection("textViewHolder");
            // The holder is kept under tag_view_holder, so the child views are looked up once per
            // inflated view.
            TextViewHolder textViewHolder = (TextViewHolder) view.getTag(R.id.tag_view_holder);
            if (textViewHolder == null) {
                textViewHolder = new TextViewHolder(view);
                view.setTag(R.id.tag_view_holder, textViewHolder);
            }
            final TextViewHolder finalHolder = textViewHolder;
            viewHolder = textViewHolder;
            Util.endSection();

            ThemeUtils.preProfileLoadThemeCallback(currentTheme, mContext, item, textViewHolder);

            int processedTitleLength = 0;
            // An empty title falls back to the feed content, and the length of whichever text is
            // shown drives the sizing.
            if (Util.isNullOrEmpty(item.getTitle())) {
                String itemTitle = item.getFeedContent();
                if (itemTitle != null) {
                    textViewHolder.textView.setText(itemTitle);
                    processedTitleLength = itemTitle.length();
                }
            } else {
                textViewHolder.textView.setText(item.getTitle());
                processedTitleLength = item.getTitle().length();
            }

            // Maps a length of 10 to 100 onto the largest down to the smallest size, so longer
            // text gets smaller type. bucketMap then turns the result into an index, so the size
            // snaps to one of the four values and the same index picks the line spacing.
            float sizeSp = MathUtils.clampedMap(processedTitleLength, 10, 100,
                    FEED_FONT_SIZES_SP[FEED_FONT_SIZES_SP.length - 1], FEED_FONT_SIZES_SP[0]);
            int index = MathUtils.bucketMap(sizeSp, FEED_FONT_SIZES_SP);
            textViewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FEED_FONT_SIZES_SP[index]);
            // getLineSpacingExtra is only available above API 15, so older devices keep their
            // default spacing.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                textViewHolder.textView.setLineSpacing(textViewHolder.textView.getLineSpacingExtra(), FEED_LINE_SPACING_MULT[index]);
            }

            // The profile image loads asynchronously, and the post-profile theme hook runs only
            // once the bitmap arrives, using the captured item, theme and holder.
            ImageLoader.getInstance().displayImage(item.getAuthorProfileUrl(), viewHolder.profileImage, FlowApplication.getDefaultProfileDisplayImageOptions(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    super.onLoadingComplete(imageUri, view, bitmap);
                    ThemeUtils.postProileLoadThemeCallback(currentTheme, mContext, item, finalHolder);
                }
            });

            Util.endSection();

        } else {
            Util.beginSection("feedImageType");
            Util.beginSection("imageViewHolder");
            ImageViewHolder imageViewHolder = (ImageViewHolder) view.getTag(R.id.tag_view_holder);
            if (imageViewHolder == null) {
                imageViewHolder = new ImageViewHolder(view);
                view.setTag(R.id.tag_view_holder, imageViewHolder);
            }
            Util.endSection();

            viewHolder = imageViewHolder;
            // Stays 1x1 unless the parent is a PhysicalScrollView and the item knows both image
            // heights.
            ImageSize estimatedSize = new ImageSize(1,1);
            if (parent instanceof PhysicalScrollView && item.getImageHeight() != 0 && item.getImageHeightSmall() != 0) {
                Util.beginSection("imageSizing");
                PhysicalScrollView phyScrollView = (PhysicalScrollView)parent;
                // The image view is given the target size for the column before the bitmap
                // arrives, so the layout reserves the right space.
                estimatedSize = item.getTargetSizeForColumnWidth(phyScrollView.getColumnWidth(), true);
                imageViewHolder.imageView.setMaxWidth(estimatedSize.getWidth());
                imageViewHolder.imageView.setMaxHeight(estimatedSize.getHeight());
                imageViewHolder.imageView.setSize(estimatedSize.getWidth(), estimatedSize.getHeight());
                imageViewHolder.imageView.requestLayout();
                Util.log("Target imageView size now: "+imageViewHolder.imageView.getWidth()+", "+imageViewHolder.imageView.getHeight());
                estimatedSize = new ImageSize(estimatedSize.getWidth(), estimatedSize.getHeight());
                Util.endSection();
            }

            // An image url starting with '#' holds a local drawable resource id.
            if (item.getImageUrl().startsWith("#")) {
                // The text after '#' is parsed as an integer, so "#123" gives 123 and non-digits
                // throw. Both theme hooks run at once here because the resource is set
                // synchronously.
                int resourceId = Integer.parseInt(item.getImageUrl().substring(1));
                ThemeUtils.preImageLoadThemeCallback(currentTheme, mContext, item, imageViewHolder);
                imageViewHolder.imageView.setImageResource(resourceId);
                ThemeUtils.postImageLoadThemeCallback(currentTheme, mContext, item, imageViewHolder);
            } else {
                Util.beginSection("imageUrlHandling");
                String urlToUse;
                // Themes that show full-size images get the full URL; all other themes get the
                // small one.
                if (ThemeUtils.useFullSizeImagesInFeed(currentTheme)) {
                    urlToUse = item.getImageUrlSmall();
                    urlToUse = item.getImageUrl();
                } else {
                    urlToUse = item.getImageUrlSmall();
                }

                // Not every layout has a gif label; INVISIBLE keeps its space reserved.
                if (imageViewHolder.gifLabel != null) {
                    if (item.isGif()) {
                        imageViewHolder.gifLabel.setVisibility(View.VISIBLE);
                    } else {
                        imageViewHolder.gifLabel.setVisibility(View.INVISIBLE);
                    }
                }

                ThemeUtils.preImageLoadThemeCallback(currentTheme, mContext, item, imageViewHolder);
                final ImageViewHolder finalImageHolder = imageViewHolder;
                ImageLoader.getInstance().displayImage(urlToUse, imageViewHolder.imageView,
                        ThemeUtils.getImageOptions(currentTheme), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        // When the loaded bitmap's size differs from the stored size, the item is
                        // saved back and this view is resized to the new target for the column.
                        boolean updated = item.updateImageSizeIfNeeded(loadedImage, currentTheme.getThemeDefinition().isFullSizeImagesInFeed());
                        if (updated) {
                            DatabaseManager.getInstance().updateItem(item);
                            Util.log("Loaded image size is different than what's in the item, relaying out.");

                            // Resize this view to the loaded image and let the layout pass reposition the rest.
                            PhysicalScrollView phyScrollView = (PhysicalScrollView)parent;

                            ImageSize estimatedSize = item.getTargetSizeForColumnWidth(phyScrollView.getColumnWidth(), true);
                            finalImageHolder.imageView.setSize(estimatedSize.getWidth(), estimatedSize.getHeight());
                            finalImageHolder.imageView.requestLayout();
                        }
                        ThemeUtils.postImageLoadThemeCallback(currentTheme, mContext, item, finalImageHolder);
                    }
                });
                Util.endSection();
            }

            // The title wins first. A photo without a title may show its feed content if the theme
            // allows it; otherwise the title is GONE and frees its space.
            if (!Util.isNullOrEmpty(item.getTitle())) {
                if (imageViewHolder.title != null) {
                    imageViewHolder.title.setVisibility(View.VISIBLE);
                    imageViewHolder.title.setText(item.getTitle());
                }
            } else if (postType == PostType.PHOTO && !Util.isNullOrEmpty(item.getFeedContent()) &&
                    ThemeUtils.useTextInImagesFeed(currentTheme)) {
                if (imageViewHolder.title != null) {
                    imageViewHolder.title.setVisibility(View.VISIBLE);
                    imageViewHolder.title.setText(item.getFeedContent());
                }
            } else {
                if (imageViewHolder.title != null) {
                    imageViewHolder.title.setVisibility(View.GONE);
                }
            }

            Util.beginSection("profileImage");
            // For image posts the profile image loads with no completion callback.
            ImageLoader.getInstance().displayImage(item.getAuthorProfileUrl(), viewHolder.profileImage, FlowApplication.getDefaultProfileDisplayImageOptions());
            Util.endSection();
            Util.endSection();
        }

        Util.beginSection("commonSection");
        // These views are optional in the themed layouts, so each is null-checked.
        if (viewHolder.socialIcon != null) {
            int rId = ThemeUtils.getSocialIconId(currentTheme, item.getServiceType());
            viewHolder.socialIcon.setImageResource(rId);
        }
        if (viewHolder.likeImage != null) {
            if (item.isUserLiked()) {
                viewHolder.likeImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.likeImage.setVisibility(View.INVISIBLE);
            }
        }
        if (viewHolder.profileName != null) {
            // The theme may supply a processor for author names; null means the raw author is
            // shown.
            TextProcessor nameTextProcessor = ThemeUtils.getTitleProcessorForTheme(currentTheme, true);
            String authorString = "";
            if (nameTextProcessor != null) {
                authorString = nameTextProcessor.process(item.getAuthor());
            } else {
                authorString = item.getAuthor();
            }
            viewHolder.profileName.setText(authorString);
        }
        if (viewHolder.readableDate != null) {
            // The theme formats the create time, given in milliseconds.
            CharSequence relativeTimeSpanString = currentTheme.getDateString(item.getItemCreateDate().getTime());
            viewHolder.readableDate.setText(relativeTimeSpanString);
        }

        // Theme-specific extras are applied last, after the shared fields.
        ThemeUtils.fillFeedItemExtras(currentTheme, postType, viewHolder);
        Util.endSection();

        Util.endSection();
        return view;
    }

    /**
     * Keys without the item prefix return null without touching the cache. The prefix is stripped
     * and the rest parsed as the id, so KEY_PREFIX+"42" loads id 42. A parse or database error is
     * logged and returns null.
     */
    @Override
    public Object getItemByKey(String key) {
        if (!key.startsWith(Item.KEY_PREFIX)) {
            return null;
        }
        Util.beginSection("feedGetItemByKey");
        Item item = itemCacheByKey.get(key);
        if (item != null) {
            Util.endSection();
            return item;
        }

        try {
            int itemDbId = Integer.parseInt(key.replace(Item.KEY_PREFIX, ""));
            item = itemDao.queryForId(itemDbId);
            itemCacheByKey.put(key, item);
        } catch (Exception e) {
            Util.error("Can't load item from db with key: "+key, e);
            item = null;
        }

        Util.endSection();
        return item;
    }

    /**
     * Looks up the child views shared by every row once; ids missing from a layout leave their
     * fields null. It also stores the view's DynamicColor list as a tag on the root, and the
     * methods below read that list back.
     */
    public static class FeedViewHolder {
        public ImageView socialIcon;
        public ImageView profileImage;
        public ImageView likeImage;
        public TextView profileName;
        public TextView readableDate;
        public View footer;
        public View parent;

        private FeedViewHolder(View view) {
            socialIcon = (ImageView) view.findViewById(R.id.social_icon);
            profileImage = (ImageView) view.findViewById(R.id.profile_image);
            likeImage = (ImageView) view.findViewById(R.id.liked);
            profileName = (TextView) view.findViewById(R.id.profile_name);
            readableDate = (TextView) view.findViewById(R.id.date_readable);
            footer = view.findViewById(R.id.footer);
            parent = view;

            List<DynamicColor> dynamicColors = ThemeUtils.tagDynamicColorViews(view);
            view.setTag(R.id.tag_dynamic_color_view_map, dynamicColors);
        }

        /**
         * True if any dynamic color on this row takes its color from the given source.
         */
        public boolean hasDynamicColors(ImageColorSource source) {
            for (DynamicColor dc : getDynamicColors()) {
                if (dc.getColorSource() == source) return true;
            }
            return false;
        }

        /**
         * Reads back the list stored under tag_dynamic_color_view_map by the constructor.
         */
        public List<DynamicColor> getDynamicColors() {
            return (List<DynamicColor>) parent.getTag(R.id.tag_dynamic_color_view_map);
        }

        /**
         * Returns each dynamic-color target view to its default.
         */
        public void resetDynamicColorViewsToDefault(Context context) {
            for (DynamicColor dc: getDynamicColors()) {
                dc.resetTargetViewToDefault(context);
            }
        }

    }

    /**
     * Adds the image, the GIF label and the title; the last two may be null in some layouts.
     */
    public static class ImageViewHolder extends FeedViewHolder {
        public FixedImageView imageView;
        public TextView gifLabel;
        public TextView title;

        public ImageViewHolder(View view) {
            super(view);
            imageView = (FixedImageView) view.findViewById(R.id.image);
            gifLabel = (TextView) view.findViewById(R.id.tv_gif_label);
            title = (TextView) view.findViewById(R.id.tv_title);
        }
    }

    /**
     * Adds the single text view used by text and article posts.
     */
    public static class TextViewHolder extends FeedViewHolder {
        public TextView textView;

        public TextViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.text);
        }
    }

}
