/*
 * Represents one fetched feed post as an ORMLite table row, holding source identifiers, URLs,
 * image sizes, author, content and the user's like and action state. The source id is namespaced
 * by the service id. setContent derives a plain-text feedContent from possibly HTML content by
 * stripping tags with Jsoup, shortening URLs and decoding entities through Html. Image size fields
 * use -1 for unknown, and the small-image getters fall back to the full-size values. Items also
 * convert to and from JSON with Gson, build share intents, and derive a string key from the
 * database id.
 */
package com.larvalabs.flow.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.larvalabs.flow.DataService;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.theme.ThemeUtils;
import com.larvalabs.flow.util.LinkUtils;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

@DatabaseTable
public class Item {

    /**
     * getKey prepends this to the database id, and getIdFromKey strips it off again.
     */
    public static final String KEY_PREFIX = "dbitem_";

    /**
     * Whitelist.none allows no tags, so Jsoup.clean keeps only text. It is built once and shared
     * by all items.
     */
    private static Whitelist whitelistNone = Whitelist.none();

    /**
     * The database assigns this on insert, so it is 0 on an unsaved item; getKey, equals, hashCode
     * and isSame all depend on it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /** The id of the post from the source, prefixed with the service id */
    @DatabaseField(index = true, unique = true)
    private String sourceId;

    /**
     * Stored as the service id string; getServiceType maps it back through DataType.fromString.
     */
    @DatabaseField
    private String serviceType;

    /**
     * Stored as the post type string; getPostType maps it back through PostType.fromString.
     */
    @DatabaseField
    private String postType;

    /** The URL of the original post in the source */
    @DatabaseField
    private String postUrl;

    /**
     * The constructor that takes no separate value copies postUrl here, and
     * hasSpecificOpenInAppUrl treats that as having no specific URL.
     */
    @DatabaseField
    private String openInAppUrl;

    /** The url for the full size version of the image */
    @DatabaseField
    private String imageUrl;

    @DatabaseField
    private String videoUrl;

    /**
     * -1 marks an unknown size; isImageSizeStore requires both full-size dimensions to be set.
     */
    @DatabaseField
    private int imageWidth = -1;

    @DatabaseField
    private int imageHeight = -1;

    /** The url for the smaller size version of the image */
    @DatabaseField
    private String imageUrlSmall;

    /**
     * While this is -1, getImageWidthSmall returns imageWidth instead.
     */
    @DatabaseField
    private int imageWidthSmall = -1;

    @DatabaseField
    private int imageHeightSmall = -1;

    @DatabaseField
    private boolean userLiked = false;


    @DatabaseField
    private int likeCount = 0;

    @DatabaseField
    private boolean userOptionalActionPerformed = false;

    @DatabaseField
    private int secondaryActionCount = 0;

    @DatabaseField
    private String author;

    @DatabaseField
    private String authorUsername;

    @DatabaseField
    private String authorProfileUrl;

    @DatabaseField
    private boolean repost;

    @DatabaseField
    private String title;

    /** The raw content, possibly html */
    @DatabaseField
    private String content;

    /** The processed plain text content */
    @DatabaseField
    private String feedContent;

    @DatabaseField
    private boolean read;

    @DatabaseField(index = true)
    private Date itemCreateDate;

    @DatabaseField
    private Date fetchDate;

    /**
     * This has no DatabaseField, so it is not persisted. getKey caches it once the id is nonzero.
     */
    private String key = null;

    /**
     * ORMLite needs a no-argument constructor to build the rows it reads.
     */
    public Item() {
    }

    /**
     * Prefixes the source id with the service id, starts authorUsername equal to author, and
     * derives feedContent through setContent. It stamps fetchDate with the current time.
     */
    public Item(DataService.DataType serviceType, String sourceId, ThemeUtils.PostType postType, String postUrl, String openInAppUrl, String imageUrl, String author, String authorProfileUrl, String title, String content, Date itemCreateDate) {
        super();
        setSourceId(serviceType, sourceId);
        this.serviceType = serviceType.getServiceId();
        this.postType = postType.getPostTypeString();
        this.postUrl = postUrl;
        this.openInAppUrl = openInAppUrl;
        this.imageUrl = imageUrl;
        this.author = author;
        this.authorUsername = author;
        this.authorProfileUrl = authorProfileUrl;
        this.title = title;
        setContent(content);

        this.itemCreateDate = itemCreateDate;
        this.fetchDate = new Date();
    }

    /**
     * Passes postUrl as openInAppUrl and null as the title.
     */
    public Item(DataService.DataType serviceType, String sourceId, ThemeUtils.PostType postType, String postUrl, String imageUrl, String author, String authorProfileUrl, String content, Date itemCreateDate) {
        this(serviceType, sourceId, postType, postUrl, postUrl, imageUrl, author, authorProfileUrl, null, content, itemCreateDate);
    }

    /**
     * Same as the full constructor, but with a null title.
     */
    public Item(DataService.DataType serviceType, String sourceId, ThemeUtils.PostType postType, String postUrl, String openInAppUrl, String imageUrl, String author, String authorProfileUrl, String content, Date itemCreateDate) {
        this(serviceType, sourceId, postType, postUrl, openInAppUrl, imageUrl, author, authorProfileUrl, null, content, itemCreateDate);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * Drops everything up to and including the first underscore, so "svc_ab_12" yields "ab_12".
     */
    public String getOriginalSourceId() {
        return sourceId.substring(sourceId.indexOf("_") + 1, sourceId.length());
    }

    /**
     * Joins the service id and the raw id with an underscore; service "svc" and id "12" give
     * "svc_12".
     */
    public void setSourceId(DataService.DataType service, String sourceId) {
        this.sourceId = service.getServiceId() + "_" + sourceId;
    }

    public DataService.DataType getServiceType() {
        return DataService.DataType.fromString(serviceType);
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public ThemeUtils.PostType getPostType() {
        return ThemeUtils.PostType.fromString(this.postType);
    }

    public void setPostType(ThemeUtils.PostType postType) {
        this.postType = postType.getPostTypeString();
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public String getOpenInAppUrl() {
        return openInAppUrl;
    }

    public void setOpenInAppUrl(String openInAppUrl) {
        this.openInAppUrl = openInAppUrl;
    }

    /**
     * True only when an open-in-app URL exists and differs from postUrl.
     */
    public boolean hasSpecificOpenInAppUrl() {
        return openInAppUrl != null && !openInAppUrl.equals(postUrl);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public boolean isImageSizeStore() {
        return imageWidth != -1 && imageHeight != -1;
    }

    public boolean hasImage() {
        return this.imageUrl != null;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    /**
     * Small dimensions are used only when requested, when a small URL exists and when both small
     * dimensions are positive. Otherwise the full-size dimensions are passed on.
     */
    public ImageSize getTargetSizeForColumnWidth(int columnWidth, boolean smallImageIfAvailable) {
        if (smallImageIfAvailable && hasSmallImageUrl() && this.imageWidthSmall > 0 && this.imageHeightSmall > 0) {
            return Util.getTargetSizeForColumnWidth(columnWidth, this.imageWidthSmall, this.imageHeightSmall);
        } else {
            return Util.getTargetSizeForColumnWidth(columnWidth, this.imageWidth, this.imageHeight);
        }
    }

    public boolean hasSmallImageUrl() {
        return this.imageUrlSmall != null;
    }

    /**
     * Falls back to the full-size URL and logs the fallback. The result is null only when both
     * URLs are null.
     */
    public String getImageUrlSmall() {
        String url = imageUrlSmall != null ? imageUrlSmall : imageUrl;
        if (imageUrlSmall == null) {
            Util.log("No small image url, returning full size for " + imageUrl);
        }
        return url;
    }

    public void setImageUrlSmall(String imageUrlSmall) {
        this.imageUrlSmall = imageUrlSmall;
    }

    /**
     * With the small width at -1 and imageWidth at 800, this returns 800.
     */
    public int getImageWidthSmall() {
        return this.imageWidthSmall != -1 ? this.imageWidthSmall : this.imageWidth;
    }

    public void setImageWidthSmall(int imageWidthSmall) {
        this.imageWidthSmall = imageWidthSmall;
    }

    public int getImageHeightSmall() {
        return this.imageHeightSmall != -1 ? this.imageHeightSmall : this.imageHeight;
    }

    public void setImageHeightSmall(int imageHeightSmall) {
        this.imageHeightSmall = imageHeightSmall;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {;
        this.author = author;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    public void setAuthorUsername(String authorUsername) {;
        this.authorUsername = authorUsername;
    }

    public String getAuthorProfileUrl() {
        return authorProfileUrl;
    }

    public void setAuthorProfileUrl(String authorProfileUrl) {;
        this.authorProfileUrl = authorProfileUrl;
    }

    public boolean isRepost() {
        return repost;
    }

    public void setRepost(boolean repost) {
        this.repost = repost;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return this.content;
    }

    /**
     * The raw content is stored as given. feedContent is recomputed only for non-null content, so
     * passing null leaves the previous feedContent in place. Jsoup strips the tags, LinkUtils
     * shortens URLs, Html.fromHtml decodes entities, and toString drops any spans.
     */
    public void setContent(String content) {
        this.content = content;

        if (content != null) {
            String safeHtml = Jsoup.clean(content, whitelistNone);
            String textWithLinks = LinkUtils.shortenUrlsAsText(safeHtml);
            Spanned spanned = Html.fromHtml(textWithLinks);
            this.feedContent = spanned.toString();
        }

    }

    public void setFeedContent(String feedContent) {
        this.feedContent = feedContent;
    }
    public String getFeedContent() {
        // fall back to the full content, then the title, if there is no feed content
        return Util.isNullOrEmpty(feedContent) ? (Util.isNullOrEmpty(content) ? title : content) : feedContent;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isUserLiked() {
        return userLiked;
    }

    public void setUserLiked(boolean userLiked) {
        this.userLiked = userLiked;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isUserOptionalActionPerformed() {
        return userOptionalActionPerformed;
    }

    public void setUserOptionalActionPerformed(boolean userOptionalActionPerformed) {
        this.userOptionalActionPerformed = userOptionalActionPerformed;
    }

    public int getSecondaryActionCount() {
        return secondaryActionCount;
    }

    public void setSecondaryActionCount(int secondaryActionCount) {
        this.secondaryActionCount = secondaryActionCount;
    }

    public Date getItemCreateDate() {
        return itemCreateDate;
    }

    public void setItemCreateDate(Date itemCreateDate) {
        this.itemCreateDate = itemCreateDate;
    }

    public Date getFetchDate() {
        return fetchDate;
    }

    public void setFetchDate(Date fetchDate) {
        this.fetchDate = fetchDate;
    }

    /**
     * While the id is still 0, the key is rebuilt on each call and never cached, so an item that
     * later receives its id does not keep "dbitem_0". For id 42 the key becomes "dbitem_42".
     */
    public String getKey() {
        if (getId() == 0) {
            // Not saved yet: the key follows the id the database gives it.
            return KEY_PREFIX + getId();
        }
        if (key == null) {
            key = KEY_PREFIX + getId();
        }
        return key;
    }

    /**
     * Removes the prefix and parses what remains, so "dbitem_42" gives 42.
     */
    public long getIdFromKey() {
        return Long.parseLong(this.getKey().replace(KEY_PREFIX, ""));
    }

    /**
     * Only the flag flips; likeCount is not changed.
     */
    public void toggleUserLiked() {
        userLiked = !userLiked;
    }

    /**
     * Flips userOptionalActionPerformed only; secondaryActionCount is not changed.
     */
    public void toggleSecondaryAction() {
        userOptionalActionPerformed = !userOptionalActionPerformed;
    }

    public boolean isGif() {
        return isGif(this.imageUrl);
    }

    /**
     * A case-insensitive suffix check on "gif", so "photo.GIF" matches. Null gives false.
     */
    public static boolean isGif(String filename) {
        return filename != null ? filename.toLowerCase().endsWith("gif") : false;
    }

    /**
     * Compares the decoded bitmap against the stored size for the chosen variant, overwrites it
     * when different, and returns true when it did. For the small variant the comparison goes
     * through the fallback getters: with the small size unset, a full size of 800x600 and a loaded
     * small bitmap of 800x600, nothing is written and the small fields stay -1.
     */
    public boolean updateImageSizeIfNeeded(Bitmap loadedImage, boolean isFullSizeImage) {
        boolean sizeUpdateNeeded = false;

        if (isFullSizeImage) {
            if (loadedImage.getWidth() != getImageWidth() ||
                    loadedImage.getHeight() != getImageHeight()) {
                sizeUpdateNeeded = true;
                setImageWidth(loadedImage.getWidth());
                setImageHeight(loadedImage.getHeight());
            }
        } else {
            if (loadedImage.getWidth() != getImageWidthSmall() ||
                    loadedImage.getHeight() != getImageHeightSmall()) {
                sizeUpdateNeeded = true;
                setImageWidthSmall(loadedImage.getWidth());
                setImageHeightSmall(loadedImage.getHeight());
            }
        }

        return sizeUpdateNeeded;
    }

    /**
     * GIF is checked first through the suffix test, then ".png", then ".jpg" or ".jpeg", all as
     * substrings, so "a.png?x=1" gives png. A null URL or no match gives null.
     */
    public ImageInfo getMimeTypeAndExtension() {
        String url = getImageUrl();
        if (url != null) {
            if (this.isGif()) {
                return new ImageInfo("image/gif", "gif");
            } else if (url.contains(".png")) {
                return new ImageInfo("image/png", "png");
            } else if (url.contains(".jpg") || url.contains(".jpeg")) {
                return new ImageInfo("image/jpeg", "jpg");
            }

        }
        return null;
    }

    /**
     * Delegates to the service that the stored serviceType string maps to.
     */
    public Spanned getContentLinkified() {
        return getServiceType().getService().processContentForDetailView(content);
    }

    /**
     * Compares ids only, so two unsaved items, both with id 0, count as the same.
     */
    public boolean isSame(Item item) {
        return item.getId() == id;
    }

    /**
     * Article posts share their title as title and subject, with the post URL as text. Other post
     * types share getShareContent. The user picks the target app from a system chooser.
     */
    public void shareViaIntent(Context context) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        if (getPostType() == ThemeUtils.PostType.ARTICLE || getPostType() == ThemeUtils.PostType.ARTICLE_WITH_IMAGE) {
            shareIntent.putExtra(Intent.EXTRA_TITLE, getTitle());
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getTitle());
            shareIntent.putExtra(Intent.EXTRA_TEXT, getPostUrl());
        } else {
            shareIntent.putExtra(Intent.EXTRA_TEXT, getShareContent());
        }
        Intent openInChooser = Intent.createChooser(shareIntent, "Share with:");

        context.startActivity(openInChooser);
    }

    /**
     * Tumblr items share the post URL; others share the raw content, which may be HTML.
     */
    public String getShareContent() {
        return getServiceType() == DataService.DataType.TUMBLR ? postUrl : getContent();
    }

    @Override
    public String toString() {
        return "#" + id + ", Key=" + getKey() + ", Created=" + itemCreateDate;
    }

    /**
     * Equality rests on the database id alone, which matches hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Item item = (Item) o;

        if (id != item.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Gson writes every non-static, non-transient field, so the cached key is included along with
     * the persisted fields.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static Item fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Item.class);
    }

    /**
     * Holds the MIME type and file extension that getMimeTypeAndExtension returns.
     */
    public static class ImageInfo {
        public String mimeType;
        public String extension;

        public ImageInfo(String mimeType, String extension) {
            this.mimeType = mimeType;
            this.extension = extension;
        }
    }
}
