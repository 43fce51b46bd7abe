/*
 * Shows one feed item full-screen. onCreate loads the item by the database id passed in the
 * launching intent, picks one of three layouts by post type and content length, and binds its
 * views through ViewHolder. fillView then fills in the text, the sanitised article HTML, the
 * photo, animated GIF or looping MP4 video, and the author's profile image. Like and reshare taps
 * change the icons and counters at once and post EventBus events; the matching changed events,
 * delivered on the main thread, re-enable the controls. ViewHolder also owns a MediaPlayer that
 * waits for its TextureView surface before preparing a video, and onDestroy releases it.
 */
package com.larvalabs.flow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.larvalabs.AndroidUtils;
import com.larvalabs.FlowUtils;
import com.larvalabs.flow.event.ItemLikeChangedEvent;
import com.larvalabs.flow.event.ItemSecondaryActionChangedEvent;
import com.larvalabs.flow.event.LikeItemOnServiceEvent;
import com.larvalabs.flow.event.SecondaryActionForItemOnServiceEvent;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.service.FlowService;
import com.larvalabs.flow.theme.ColorSet;
import com.larvalabs.flow.theme.ThemeUtils;
import com.larvalabs.flow.util.StringUtils;
import com.larvalabs.flow.view.AnimatedGifImageView;
import com.larvalabs.widgets.IconImageButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import de.greenrobot.event.EventBus;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

/**
 * The detail views, text, images, etc for an item.
 *
 */
public class ItemDetailActivity extends Activity {

    private static final String TAG = "ItemDetailDialogFragment";

    /**
     * Intent extra key for the item's database id; launchActivity writes it and initVars reads it.
     */
    private static final String ARG_ITEM_ID = "ArgItemInt";
    public static final float FILL_FRACTION_HEIGHT = 0.95f;
    public static final float FILL_FRACTION_WIDTH = 0.85f;
    /**
     * The item shown here, queried from the database in initVars and read by nearly every other
     * method.
     */
    private Item item;
    /**
     * Feed content longer than this many characters counts as long text and picks the normal body
     * layout instead of the large-text layout.
     */
    public static final int LARGE_TEXT_CONTENT_LENGTH_THRESHOLD = 200;
    private Rect contentContainerRect = new Rect();

    private Dao<Item, Integer> itemDao;
    private ViewHolder viewHolder;
    private ThemeUtils.Theme theme;
    private AppSettings settings;
    /**
     * Path of the downloaded animated GIF copied to external storage; once set, image sharing uses
     * it instead of the image cache.
     */
    private File tempGifFileForSharing;
    /**
     * Root of the inflated layout; its view tree observer sizes the photo after the first layout
     * pass.
     */
    private View view;

    /**
     * Only the id travels in the intent, and the activity re-reads the full item from the database
     * in initVars.
     */
    public static void launchActivity(Context context, Item item) {
        Intent intent = new Intent(context, ItemDetailActivity.class);
        intent.putExtra(ARG_ITEM_ID, item.getId());
        context.startActivity(intent);
    }

    /**
     * Must run first in onCreate, because every later step reads theme and item. On SQLException
     * the stack trace is printed and item is left unset.
     */
    private void initVars(Bundle extras) {
        theme = new AppSettings(this).getCurrentTheme();
        int itemId = extras.getInt(ARG_ITEM_ID);
        itemDao = DatabaseManager.getInstance().getHelper().getItemDao();
        try {
            item = itemDao.queryForId(itemId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters from EventBus to match the register call in onCreate, and releases the
     * ViewHolder's MediaPlayer, which is created for every layout, with or without a video.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        viewHolder.mediaPlayer.release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initVars(getIntent().getExtras());
        EventBus.getDefault().register(this);

        ThemeUtils.getDetailLayoutForTheme(theme);

        settings = new AppSettings(this);
        // Example: 250 characters of feed content sets longText and selects the generic layout;
        // 150 characters selects the large-text layout unless the post is an article or photo.
        boolean longText = false;
        if (item.getFeedContent() != null) {
            int cleanedContentLength = item.getFeedContent().length();
            Util.log("Content length: " + cleanedContentLength);
            if (cleanedContentLength > LARGE_TEXT_CONTENT_LENGTH_THRESHOLD) {
                longText = true;
            }
        }
        // Article post types take the article layout whatever their length; after that, long text
        // or a photo uses the generic layout, and everything else uses the large-text layout.
        if (item.getPostType() == ThemeUtils.PostType.ARTICLE || item.getPostType() == ThemeUtils.PostType.ARTICLE_WITH_IMAGE) {
            view = getLayoutInflater().inflate(R.layout.activity_item_detail_article_generic, null);
        } else if (longText || item.getPostType() == ThemeUtils.PostType.PHOTO) {
            view = getLayoutInflater().inflate(R.layout.activity_item_detail_generic, null);
        } else {
            view = getLayoutInflater().inflate(R.layout.activity_item_detail_generic_largetext, null);
        }

        setContentView(view);
        // The holder is built only after setContentView. Views missing from the chosen layout come
        // back null, which is why later code null-checks most holder fields.
        viewHolder = new ViewHolder(view);
        // The web view client and JavaScript bridge must be in place before fillView loads the
        // article HTML; otherwise the page-finished resize callback would not fire.
        setupArticleView();
        fillView(item, view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the article layout has a web view, so the other layouts skip this call.
        if (viewHolder.fullArticle != null) {
            viewHolder.fullArticle.onPause();
        }
    }

    /**
     * Sets the image view's height so its aspect matches the item's stored image size at the
     * current width. Example: stored 800x600 at a view width of 1080 gives ratio 0.75 and height
     * 810. It needs a measured width, so it is called from the layout listener or after a download
     * changes the stored size.
     */
    private void recalculateImageViewSize() {
        float hwRatio = item.getImageHeight() / (float) item.getImageWidth();
        float newHeight = hwRatio * viewHolder.imageIv.getWidth();
        Util.log("New image view height is " + newHeight);
        ViewGroup.LayoutParams params = viewHolder.imageIv.getLayoutParams();
        params.height = (int)newHeight;
        viewHolder.imageIv.setLayoutParams(params);
        viewHolder.imageIv.requestLayout();
    }

    /**
     * JavaScript is enabled so the page can call back into resize. The colour 0x000000 has zero
     * alpha, making the web view transparent so the layout behind shows through; it is set again
     * once the page finishes.
     */
    private void setupArticleView() {
        if (viewHolder.fullArticle != null) {
            viewHolder.fullArticle.getSettings().setJavaScriptEnabled(true);
            viewHolder.fullArticle.setBackgroundColor(0x000000);
            viewHolder.fullArticle.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    viewHolder.fullArticle.setBackgroundColor(0x000000);
                    // Once the page has loaded, runs a script that passes the body's rendered
                    // height, in CSS pixels, to the resize method exposed under the name MyApp.
                    viewHolder.fullArticle.loadUrl("javascript:MyApp.resize(document.body.getBoundingClientRect().height)");
                    super.onPageFinished(view, url);
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the web view from navigating itself, so every tapped
                    // link opens through AndroidUtils.openUrl instead.
                    AndroidUtils.openUrl(ItemDetailActivity.this, url);
                    return true;
                }
            });
            // Exposes this activity to page scripts as MyApp; only methods annotated with
            // @JavascriptInterface, such as resize, are reachable from the page.
            viewHolder.fullArticle.addJavascriptInterface(this, "MyApp");
        }
    }

    /**
     * Called from the web view's JavaScript thread, so the layout change is posted to the UI
     * thread. The CSS height is multiplied by the screen density and the mgrid_2 dimension is
     * added. Example: height 500 at density 2.0 gives 1000 px plus mgrid_2. The width is kept, and
     * new LinearLayout parameters are set, so the web view's parent must be a LinearLayout.
     */
    @JavascriptInterface
    public void resize(final float height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Util.log("Resizing full article webview to " + (height * getResources().getDisplayMetrics().density));
                int pxWidth = getResources().getDisplayMetrics().widthPixels;
                ViewGroup.LayoutParams currentParams = viewHolder.fullArticle.getLayoutParams();
                viewHolder.fullArticle.setLayoutParams(new LinearLayout.LayoutParams(currentParams.width, (int)
                        (height * getResources().getDisplayMetrics().density + getResources().getDimension(R.dimen.mgrid_2))));
                viewHolder.fullArticle.requestLayout();
            }
        });
    }

    /**
     * Binds the item to the holder's views: author, counters and action icons, text, then
     * post-type content (article HTML, video, or photo/GIF), and finally the profile image and its
     * tap target.
     */
    private void fillView(final Item item, View rootView) {
        FlowService service = item.getServiceType().getService();

        // Reshare controls are hidden when the item's service is missing or does not support the
        // secondary action.
        if (service == null || !service.isSupportsSecondaryAction()) {
            rootView.findViewById(R.id.ll_reshare_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_detail_reshare).setVisibility(View.GONE);
        }
        if (viewHolder.profileNameTv != null) {
            // The author name goes through the theme's title processor when the theme supplies
            // one, and is shown raw otherwise.
            StringUtils.TextProcessor processor = ThemeUtils.getTitleProcessorForTheme(theme, false);
            if (processor != null) {
                viewHolder.profileNameTv.setText(processor.process(item.getAuthor()));
            } else {
                viewHolder.profileNameTv.setText(item.getAuthor());
            }
        }
        if (viewHolder.heartCounterTv != null) {
            viewHolder.heartCounterTv.setText(item.getLikeCount() + "");
        }
        if (viewHolder.reshareCounterTv != null) {
            viewHolder.reshareCounterTv.setText(item.getSecondaryActionCount() + "");
        }
        // performingAction is false here, so the icons reflect the stored flags without changing
        // the counters or disabling the controls.
        setItemLikeGraphicState(viewHolder, item.isUserLiked(), false, false);
        setItemSecondaryActionGraphicState(viewHolder, item.isUserOptionalActionPerformed(), false, false);

        String content = item.getContent();
        Util.log("Content: "+ content);
        // Empty content hides all three text views. Otherwise the same linkified content goes into
        // each view that exists, with LinkMovementMethod so its links respond to taps.
        if (Util.isNullOrEmpty(content)) {
            setVisibilitySafe(viewHolder.titleTv, View.GONE);
            setVisibilitySafe(viewHolder.bodyTv, View.GONE);
            setVisibilitySafe(viewHolder.bodyLargeTv, View.GONE);
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            final Spanned processedContent = item.getContentLinkified();
            if (viewHolder.titleTv != null) {
                viewHolder.titleTv.setText(processedContent);
                viewHolder.titleTv.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (viewHolder.bodyTv != null) {
                viewHolder.bodyTv.setText(processedContent);
                viewHolder.bodyTv.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (viewHolder.bodyLargeTv != null) {
                viewHolder.bodyLargeTv.setText(processedContent);
                viewHolder.bodyLargeTv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        final ThemeUtils.PostType postType = item.getPostType();
        // The returned colour set, which may be null, supplies the text colour injected into the
        // article CSS below.
        ColorSet profileColorSet = ThemeUtils.fillItemDetailExtras(this, theme, postType, item, viewHolder);

        if (postType == ThemeUtils.PostType.ARTICLE || postType == ThemeUtils.PostType.ARTICLE_WITH_IMAGE) {
            // For articles, the title overwrites the content that was just put into titleTv, or
            // the view is hidden when there is no title.
            if (viewHolder.titleTv != null) {
                if (!Util.isNullOrEmpty(item.getTitle())) {
                    viewHolder.titleTv.setText(item.getTitle());
                } else {
                    viewHolder.titleTv.setVisibility(View.GONE);
                }
            }
            if (viewHolder.fullArticle != null) {

                // Extends the relaxed whitelist with iframes, keeping a few size and embed
                // attributes and only http/https sources, so embedded players survive cleaning
                // while tags outside the list, such as script, are stripped. The cleaned body
                // fragment is parsed again to get a full document with a head for the style block.
                Whitelist articleWhitelist = Whitelist.relaxed()
                        .addTags("iframe")
                        .addAttributes("iframe", "src", "width", "height", "frameborder", "allowfullscreen")
                        .addProtocols("iframe", "src", "http", "https");
                Document doc = Jsoup.parse(Jsoup.clean(content, articleWhitelist));
                try {
                    // The CSS comes from a raw resource, and every occurrence of the text "white"
                    // in it is replaced by the profile's primary text colour.
                    String css = IOUtils.toString(getResources().openRawResource(R.raw.articleview));
                    if (profileColorSet != null) {
                        // Drops the alpha byte: 0xFF336699 becomes "ff336699", then "336699", then
                        // "#336699". This relies on toHexString returning all eight digits.
                        String hexColor = "#" + Integer.toHexString(profileColorSet.getPrimaryTextColor()).substring(2);
                        Util.log("Hex color: " + hexColor);
                        css = css.replace("white", hexColor);
                    }
                    doc.head().append("<style>" + css + "</style>");
                    // Horizontal rules are removed, and width and height attributes are stripped
                    // from images and iframes so the stylesheet sizes them to the web view.
                    doc.getElementsByTag("hr").remove();
                    removeHeightAndWidth(doc, "img", true);
                    removeHeightAndWidth(doc, "iframe", true);
                    String soupedContent = doc.toString();
                    Util.log("Post soup: " + soupedContent);
                    // Loaded with no base URL as UTF-8 HTML; when the page finishes, the client's
                    // script triggers resize to fit the web view to the content.
                    viewHolder.fullArticle.loadDataWithBaseURL(null, soupedContent, "text/html", "UTF-8", null);
                } catch (IOException e) {
                    Util.error(e);
                }
            }
        } else if (postType == ThemeUtils.PostType.PHOTO) {
            // Only a URL ending in "mp4" plays as video: the texture view replaces the image, and
            // the holder prepares and loops it once its surface exists.
            if (!TextUtils.isEmpty(item.getVideoUrl()) && isMp4Link(item.getVideoUrl())) {
                viewHolder.imageIv.setVisibility(View.GONE);
                viewHolder.videoTv.setVisibility(View.VISIBLE);
                viewHolder.loadVideo(item.getVideoUrl());
            } else {
                viewHolder.imageIv.setVisibility(View.VISIBLE);
                viewHolder.videoTv.setVisibility(View.GONE);
                // A tap on the photo closes the detail screen.
                viewHolder.imageIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                // The long-press dialog's first option shares the image file and the second shares
                // the image URL as text. Returning true consumes the long press so no click
                // follows.
                viewHolder.imageIv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailActivity.this);
                        builder.setTitle(getString(R.string.dialog_share_image)).setIcon(R.drawable.ic_cube).setItems(new CharSequence[] {getString(R.string.dialog_share_as_image), getString(R.string.dialog_share_as_url)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    shareImage();
                                } else if (which == 1){
                                    AndroidUtils.shareTextViaIntent(ItemDetailActivity.this, "", item.getImageUrl());
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing, cancel
                            }
                        });
                        builder.show();
                        return true;
                    }
                });

                // The image view stays collapsed at height 0 until the one-shot layout listener
                // sizes it from the stored image dimensions.
                ViewGroup.LayoutParams params = viewHolder.imageIv.getLayoutParams();
                params.height = 0;
                viewHolder.imageIv.setLayoutParams(params);
                view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

                // When a small image URL exists, it is shown first, and the full-size load starts
                // only once the small one completes; otherwise the full size loads directly.
                if (item.hasSmallImageUrl()) {
                    ImageLoader.getInstance().loadImage(item.getImageUrlSmall(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            viewHolder.imageIv.setImageBitmap(loadedImage);
                            viewHolder.imageIv.requestLayout();
                            loadFullSizeImage(item, postType);
                        }
                    });
                } else {
                    loadFullSizeImage(item, postType);
                }
            }
        }
        // The profile image is shown without a fade, and the theme's callback runs after it loads.
        DisplayImageOptions profileDisplayImageOpts = FlowApplication.getDefaultDisplayImageOptionsBuilder()
                .displayer(new SimpleBitmapDisplayer())
                .build();
        ImageLoader.getInstance().displayImage(item.getAuthorProfileUrl(), viewHolder.userIv, profileDisplayImageOpts, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                ThemeUtils.postProfileImageLoadItemDetailCallback(ItemDetailActivity.this, theme, postType, item, viewHolder);
            }
        });
        ThemeUtils.fillItemDetailExtras(this, theme, postType, item, viewHolder);
        // The profile image opens the author's profile only when the service supports user links
        // and the item has an author username.
        if (service != null && service.supportsUserLinks() && item.getAuthorUsername() != null) {
            viewHolder.userIv.setClickable(true);
            viewHolder.userIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AndroidUtils.openProfileInApp(ItemDetailActivity.this, item);
                }
            });
        }
    }

    /**
     * A plain, case-sensitive suffix test: "clip.mp4" matches, but "clip.mp4?x=1" and "clip.MP4"
     * do not.
     */
    private boolean isMp4Link(String videoUrl) {
        return videoUrl != null && videoUrl.endsWith("mp4");
    }

    /**
     * Strips the width and height attributes from every element with the given tag, leaving sizing
     * to the injected stylesheet.
     */
    private void removeHeightAndWidth(Document doc, String tagName, boolean addNoMarginClassIfNeeded) {
        Elements elements = doc.getElementsByTag(tagName);
        for (Element current : elements) {
            current.removeAttr("width");
            current.removeAttr("height");
        }
    }

    /**
     * Walks from the element up through its parents, stopping at body or at a detached root, and
     * adds the "nomargin" class to each p that has exactly one child element.
     */
    private void setNoMarginToParents(Element element) {
        while (element != null && !element.tagName().equals("body")) {
            if (element.tagName().equals("p") && element.children().size() == 1) {
                element.addClass("nomargin");
            } else {
                Util.log("Not adding nomargin class to " + element.tag() + " with " + element.children().size() + " children");
            }
            element = element.parent();
        }
    }

    /**
     * Copies the spans, then starts an asynchronous load for each ImageSpan's source. The builder
     * is returned at once, before any image arrives, and each completed load updates the builder
     * and re-sets the body text views.
     */
    private SpannableStringBuilder processImages(Spanned processedContent) {
        final SpannableStringBuilder builder = new SpannableStringBuilder(processedContent);
        for (final ImageSpan img : builder.getSpans(0, builder.length(), ImageSpan.class)) {
            Util.log("Found image span: " + img.getSource());
            ImageLoader.getInstance().loadImage(img.getSource(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), loadedImage);
                    // A bitmap no larger than 1x1 is treated as missing, and its span is dropped
                    // instead of scaled.
                    if (loadedImage.getWidth() <= 1 && loadedImage.getHeight() <= 1) {
                        // No valid image at this URI
                        builder.removeSpan(img);
                    } else {
                        int targetImageWidth = viewHolder.itemContainer.getWidth();
                        Util.log("Scaling to full content width: " + targetImageWidth);
                        Util.log("Image size: " + loadedImage.getWidth() + ", " + loadedImage.getHeight());
                        Util.log("Drawable intrinsic size: " + bitmapDrawable.getIntrinsicWidth() + ", " + bitmapDrawable.getIntrinsicHeight());

                        // Scales the image to the content container's width, keeping its
                        // proportions. Example: a 400x300 bitmap in a 1080-wide container gets
                        // bounds of 1080x810.
                        float heightWidthRatio = loadedImage.getHeight() / (float) loadedImage.getWidth();
                        bitmapDrawable.setBounds(0, 0, targetImageWidth, (int)(targetImageWidth * heightWidthRatio));
                        Util.log("Drawable bounds: " + bitmapDrawable.getBounds().width() + ", " + bitmapDrawable.getBounds().height());
                        ImageSpan fittedImageSpan = new ImageSpan(bitmapDrawable);
                        // Replace image span with fitted one
                        int start = builder.getSpanStart(img);
                        // The span's start and end must be read before removeSpan, because
                        // afterwards the builder no longer knows the old span's range.
                        int end = builder.getSpanEnd(img);
                        builder.removeSpan(img);
                        builder.setSpan(fittedImageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Re-setting the text after each image makes the views draw the updated spans.
                    if (viewHolder.bodyTv != null) viewHolder.bodyTv.setText(builder);
                    if (viewHolder.bodyLargeTv != null) viewHolder.bodyLargeTv.setText(builder);
                }
            });
        }
        return builder;
    }

    private void setVisibilitySafe(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Static images go through ImageLoader with progress reporting. GIFs are fetched as raw bytes
     * over HTTP, because AnimatedGifImageView takes the whole file as a byte array.
     */
    private void loadFullSizeImage(final Item item, final ThemeUtils.PostType postType) {
        if (!item.isGif()) {
            ImageLoader.getInstance().displayImage(item.getImageUrl(), viewHolder.imageIv, getDetailDisplayImageOptions(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // When the item reports that its stored size changed to match the downloaded
                    // bitmap, it is saved and the view is resized to the new ratio.
                    boolean updated = item.updateImageSizeIfNeeded(loadedImage, true);
                    if (updated) {
                        DatabaseManager.getInstance().updateItem(item);
                        recalculateImageViewSize();
                    }
                    // The progress is reset to 0 on both success and failure.
                    viewHolder.imageIv.setProgressValue(0.0f);
                    ThemeUtils.postImageLoadItemDetailCallback(ItemDetailActivity.this, theme, postType, item, viewHolder);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    viewHolder.imageIv.setProgressValue(0.0f);
                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    // Example: 250 of 1000 bytes gives a progress of 0.25.
                    float progressValue = current / (float) total;
                    viewHolder.imageIv.setProgressValue(progressValue);
                }
            });
        } else {
            // The image view stays disabled, so taps and long presses do nothing, until the GIF
            // has been decoded into it.
            viewHolder.imageIv.setEnabled(false);
            AsyncTask<String, Float, byte[]> loadTask = new AsyncTask<String, Float, byte[]>() {

                @Override
                protected byte[] doInBackground(String... params) {
                    byte[] bytes = null;
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    try {
                        Util.log("Loading animated gif at " + params[0]);
                        HttpGet getRequest = new HttpGet(params[0]);
                        HttpResponse response = httpClient.execute(getRequest);
                        HttpEntity httpEntity = response.getEntity();
                        // A reported length below zero means the size is unknown; the whole entity
                        // is then read in one call, with no progress updates.
                        int length = (int) httpEntity.getContentLength();
                        Util.log("Reported length " + length);
                        if (length < 0) {
                            return EntityUtils.toByteArray(httpEntity);
                        }
                        InputStream stream = httpEntity.getContent();
                        bytes = new byte[length];

                        // Reads until exactly length bytes have arrived, publishing the fraction
                        // after each chunk. Example: for length 1000, reads of 400 and 600 publish
                        // 0.4 and then 1.0. An early end of stream throws EOFException, which is
                        // caught below and yields null.
                        int read = 0;
                        while(read < length)
                        {
                            int readOnce = stream.read(bytes, read, length - read);
                            if (readOnce < 0) {
                                throw new EOFException("Stream ended after " + read + " of " + length + " bytes.");
                            }
                            read += readOnce;
                            publishProgress((read / (float) length));
                        }
                        Util.log("Loaded " + bytes.length + " bytes.");
                    } catch (IOException e) {
                        Util.error(e);
                        bytes = null;
                    } finally {
                        // The connection manager is shut down on every path out of the try,
                        // including the early return.
                        httpClient.getConnectionManager().shutdown();
                    }
                    return bytes;
                }

                @Override
                protected void onProgressUpdate(Float... values) {
                    super.onProgressUpdate(values);
                    viewHolder.imageIv.setProgressValue(values[0]);
                }

                @Override
                protected void onPostExecute(byte[] bytes) {
                    viewHolder.imageIv.setProgressValue(0.0f);
                    if (bytes != null) {
                        try {
                            Util.log("Setting bytes in view...");
                            viewHolder.imageIv.setAnimatedGif(bytes, AnimatedGifImageView.TYPE.SCALE_CROP);
                            ThemeUtils.postImageLoadItemDetailCallback(ItemDetailActivity.this, theme, postType, item, viewHolder);
                            viewHolder.imageIv.setEnabled(true);
                            // The share path is assigned before the bytes are written, so if the
                            // write fails the field still points at that path.
                            tempGifFileForSharing = getTempShareFile(item.getMimeTypeAndExtension());
                            AndroidUtils.writeFile(bytes, tempGifFileForSharing);
                        } catch (FileNotFoundException e) {
                            Util.error(e);
                        } catch (IOException e) {
                            Util.error(e);
                        }
                    }
                }
            };
            loadTask.execute(item.getImageUrl());
        }
    }

    /**
     * Public with a single View parameter, the signature Android requires for layout onClick
     * handlers.
     */
    public void clickedOpenInApp(View openInAppBtn) {
        FlowUtils.openItemInAppWithFallback(ItemDetailActivity.this, item, true);
        FlowApplication.sendAnalyticsEvent("DetailView", "openInApp", "");
    }

    public void clickedLikePost(View anchorView) {
        // Updates the icon and counter at once and disables the like controls, which are
        // re-enabled only when an ItemLikeChangedEvent for this item arrives. The item's own flag
        // is not changed here, so the event carries the negated current value.
        setItemLikeGraphicState(viewHolder, !item.isUserLiked(), true, true);
        EventBus.getDefault().post(new LikeItemOnServiceEvent(item, !item.isUserLiked()));
        FlowApplication.sendAnalyticsEvent("DetailView", "likePost", "");
    }

    public void clickedResharePost(View anchorView) {
        // Works the same way as liking, for the secondary action: controls stay disabled until
        // ItemSecondaryActionChangedEvent arrives.
        setItemSecondaryActionGraphicState(viewHolder, !item.isUserOptionalActionPerformed(), true, true);
        EventBus.getDefault().post(new SecondaryActionForItemOnServiceEvent(item, !item.isUserOptionalActionPerformed()));
        FlowApplication.sendAnalyticsEvent("DetailView", "resharePost", "");
    }

    public void clickedShare(View anchorView) {
        item.shareViaIntent(this);
        FlowApplication.sendAnalyticsEvent("DetailView", "sharePost", "");
    }

    /**
     * The chooser opens only when a shareable file could be prepared; the analytics event is sent
     * either way.
     */
    private void shareImage() {
        Intent shareIntent = getShareIntentForImage();
        if (shareIntent != null) {
            Intent chooserIntent = Intent.createChooser(shareIntent, "Share with:");
            startActivity(chooserIntent);
        }
        FlowApplication.sendAnalyticsEvent("DetailView", "shareImage", "");
    }

    /**
     * Returns null when the item has no image URL or no local file could be produced. The MIME
     * type comes from the item's image info.
     */
    private Intent getShareIntentForImage() {
        Intent intent = null;
        if (item.getImageUrl() != null) {
            Util.log("Sharing image for url: " + item.getImageUrl());
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            Item.ImageInfo imageInfo = item.getMimeTypeAndExtension();
            intent.setType(imageInfo.mimeType);
            File imageFile = getImageFileToShare();
            if (imageFile != null) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                intent = null;
            }
        }
        return intent;
    }

    /**
     * Prefers the downloaded GIF copy, then the full-size image from the disk cache, then the
     * small image from the cache.
     */
    private File getImageFileToShare() {
        File imageFile = null;
        if (tempGifFileForSharing != null) {
            imageFile = tempGifFileForSharing;
        } else {
            imageFile = getShareableFileForUrl(item.getImageUrl());
            if (imageFile == null) {
                // Try small URL
                Util.log("Couldn't get shareable file for large URL (probably not downloaded yet), falling back to small.");
                imageFile = getShareableFileForUrl(item.getImageUrlSmall());
            }
        }
        return imageFile;
    }

    /**
     * Copies the cached file for the URL to the temporary share path. Returns null when the URL is
     * not in the disk cache or the copy fails.
     */
    private File getShareableFileForUrl(String url) {
        File imageFile = null;
        File cacheFile = ImageLoader.getInstance().getDiscCache().get(url);
        if (cacheFile.exists()) {
            imageFile = getTempShareFile(item.getMimeTypeAndExtension());

            try {
                AndroidUtils.copyFile(cacheFile, imageFile);
            } catch (IOException e) {
                Util.error(e);
                imageFile = null;
            }
        }
        return imageFile;
    }

    /**
     * One fixed file name per extension in the external storage root, for example
     * "temporary_file.gif", so each share overwrites the previous file of that type.
     */
    private File getTempShareFile(Item.ImageInfo imageInfo) {
        File fileInPublic = new File(Environment.getExternalStorageDirectory() + File.separator + "temporary_file." + imageInfo.extension);
        return fileInPublic;
    }

    /**
     * Controls are disabled only when an action is in progress and disabling is requested. The
     * counter moves by one only while performing an action. heartCounterIv may be absent, but
     * likeBtn and heartContainer must exist whenever they are used.
     */
    public static void setItemLikeGraphicState(ViewHolder viewHolder, boolean userLiked, boolean performingAction, boolean disabledControls) {
        if (performingAction && disabledControls) {
            viewHolder.heartContainer.setEnabled(false);
            viewHolder.likeBtn.setEnabled(false);
        }
        if (userLiked) {
            if (viewHolder.heartCounterIv != null) {
                viewHolder.heartCounterIv.setIconName("gmd-favorite");
            }
            viewHolder.likeBtn.setIconName("gmd-favorite");
            if (performingAction) adjustTextViewValue(viewHolder.heartCounterTv, true);
        } else {
            if (viewHolder.heartCounterIv != null) viewHolder.heartCounterIv.setIconName("gmd-favorite-outline");
            viewHolder.likeBtn.setIconName("gmd-favorite-outline");
            if (performingAction) adjustTextViewValue(viewHolder.heartCounterTv, false);
        }
    }

    /**
     * Same as the like state, for the reshare icons, counter and controls.
     */
    public static void setItemSecondaryActionGraphicState(ViewHolder viewHolder, boolean userOptionalAction, boolean performingAction, boolean disabledControls) {
        if (performingAction && disabledControls) {
            viewHolder.reshareContainer.setEnabled(false);
            viewHolder.reshareBtn.setEnabled(false);
        }
        if (userOptionalAction) {
            if (viewHolder.reshareCounterIv != null) viewHolder.reshareCounterIv.setIconName("gmd-repeat-filled");
            viewHolder.reshareBtn.setIconName("gmd-repeat-filled");
            if (performingAction) adjustTextViewValue(viewHolder.reshareCounterTv, true);
        } else {
            if (viewHolder.reshareCounterIv != null) viewHolder.reshareCounterIv.setIconName("gmd-repeat");
            viewHolder.reshareBtn.setIconName("gmd-repeat");
            if (performingAction) adjustTextViewValue(viewHolder.reshareCounterTv, false);
        }
    }

    /**
     * Parses the shown count and writes back the count plus or minus one, for example "12" becomes
     * "13". Text that is not a plain integer throws, the exception is caught, and the text is left
     * unchanged.
     */
    private static void adjustTextViewValue(TextView textView, boolean increase) {
        if (textView != null) {
            try {
                int currentValue = Integer.parseInt(textView.getText().toString());
                if (increase) {
                    currentValue++;
                } else {
                    currentValue--;
                }
                textView.setText(currentValue + "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * No placeholder is shown while loading, and the fade-in duration comes from the user's design
     * preference.
     */
    public DisplayImageOptions getDetailDisplayImageOptions() {
        return FlowApplication.getDefaultDisplayImageOptionsBuilder()
                .showImageOnLoading(null)
                .displayer(new FadeInBitmapDisplayer(settings.getIntegerDesignPref(this, R.integer.userdesignpref_feed_fade_in_millis_default)))
                .build();
    }

    /**
     * Re-enables the like controls once a like change for the shown item has been processed.
     * @param ev
     */
    public void onEventMainThread(ItemLikeChangedEvent ev) {
        Util.log("Received like changed event for item " + ev.item.getId());
        // Events for other items are ignored; isSame decides whether the event concerns the item
        // shown here.
        if (ev.item.isSame(item)) {
            Util.log("Item is same as detail view, enabling buttons.");
            viewHolder.heartContainer.setEnabled(true);
            viewHolder.likeBtn.setEnabled(true);
        }
    }

    /**
     * Re-enables the reshare controls once a secondary-action change for the shown item has been
     * processed; events for other items are ignored.
     */
    public void onEventMainThread(ItemSecondaryActionChangedEvent ev) {
        Util.log("Received secondary action changed event for item " + ev.item.getId());
        if (ev.item.isSame(item)) {
            Util.log("Item is same as detail view, enabling secondary buttons.");
            viewHolder.reshareContainer.setEnabled(true);
            viewHolder.reshareBtn.setEnabled(true);
        }
    }

    /**
     * One-shot listener: it removes itself first, because the resize triggers another layout pass
     * that would otherwise call it again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            recalculateImageViewSize();
        }
    };

    /**
     * Looks up every detail view by id, and any of them may be null in a given layout. It also
     * plays video: the surface and the URL can arrive in either order, so a URL that arrives early
     * waits in pendingVideoUrl until the surface exists.
     */
    public static class ViewHolder implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {
        public View topLayout;
        public View itemContainer;
        public TextureView videoTv;
        public AnimatedGifImageView imageIv;
        public TextView titleTv;
        public TextView bodyTv;
        public TextView bodyLargeTv;
        public WebView fullArticle;
        public TextView heartCounterTv;
        public TextView reshareCounterTv;
        public TextView profileNameTv;
        public ImageView userIv;
        public IconImageButton heartCounterIv;
        public IconImageButton reshareCounterIv;

        public View openInContainer;
        public TextView openInTv;
        public IconImageButton openInBtn;
        public IconImageButton likeBtn;
        public IconImageButton reshareBtn;
        public IconImageButton shareBtn;
        public View heartContainer;
        public View reshareContainer;
        /**
         * Created together with the holder and released in the activity's onDestroy.
         */
        MediaPlayer mediaPlayer = new MediaPlayer();
        public String pendingVideoUrl;
        public boolean videoSurfaceAvailable;

        public ViewHolder(View rootView) {
            topLayout = rootView;
            itemContainer = rootView.findViewById(R.id.item_content);
            videoTv = (TextureView) rootView.findViewById(R.id.video);
            if (videoTv != null) {
                videoTv.setSurfaceTextureListener(this);
            }
            imageIv = (AnimatedGifImageView)rootView.findViewById(R.id.image);
            titleTv = (TextView)rootView.findViewById(R.id.title);
            bodyTv = (TextView)rootView.findViewById(R.id.body);
            bodyLargeTv = (TextView)rootView.findViewById(R.id.body_large);
            fullArticle = (WebView)rootView.findViewById(R.id.full_article);
            heartCounterTv = (TextView)rootView.findViewById(R.id.heart_count);
            reshareCounterTv = (TextView)rootView.findViewById(R.id.reshare_count);
            profileNameTv = (TextView)rootView.findViewById(R.id.profile_name);
            userIv = (ImageView)rootView.findViewById(R.id.profile_image);
            heartCounterIv = (IconImageButton)rootView.findViewById(R.id.ic_heart);
            reshareCounterIv = (IconImageButton)rootView.findViewById(R.id.ic_reshare);
            openInContainer = rootView.findViewById(R.id.btn_open_in_app_container);
            openInTv = (TextView)rootView.findViewById(R.id.txt_open_in);
            openInBtn = (IconImageButton) rootView.findViewById(R.id.btn_detail_open_in);
            likeBtn = (IconImageButton)rootView.findViewById(R.id.btn_detail_like);
            reshareBtn = (IconImageButton)rootView.findViewById(R.id.btn_detail_reshare);
            shareBtn = (IconImageButton)rootView.findViewById(R.id.btn_detail_share);
            heartContainer = rootView.findViewById(R.id.ll_heart_container);
            reshareContainer = rootView.findViewById(R.id.ll_reshare_container);
        }

        /**
         * Prepares the video right away when the surface is ready; otherwise stores the URL for
         * onSurfaceTextureAvailable.
         */
        public void loadVideo(String url) {
            if (videoSurfaceAvailable && videoTv != null) {
                prepareVideoAsync(url);
            } else {
                pendingVideoUrl = url;
            }
        }

        /**
         * Sets the source, enables looping and registers this holder for the prepared and size
         * callbacks; onPrepared then starts playback. Any exception is printed and the video does
         * not play.
         */
        public void prepareVideoAsync(String url) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.setDataSource(url);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setOnPreparedListener(this);
                    mediaPlayer.setOnVideoSizeChangedListener(this);
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            videoSurfaceAvailable = true;
            // The surface must be attached before preparing, so a pending URL plays into this
            // texture.
            mediaPlayer.setSurface(new Surface(surface));
            if (!TextUtils.isEmpty(pendingVideoUrl)) {
                prepareVideoAsync(pendingVideoUrl);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false means the view does not release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            mediaPlayer.start();
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // Sizing uses the display width, not the texture view's width. Example: a 1080-wide
            // screen and a 640x360 video give a height of 607.
            WindowManager wm = (WindowManager)videoTv.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            // The video fills the screen width in its own proportions.
            int finalHeight = (int)(screenWidth * height / (float)width);
            ViewGroup.LayoutParams layoutParams = videoTv.getLayoutParams();
            layoutParams.height = finalHeight;
            videoTv.setLayoutParams(layoutParams);

        }
    }
}
