/*
 * Stores one photo item whose image URL points at a picture on the server Host reports, and finds
 * the card the launcher feed draws for it. put reads the same picture from disk to record its real
 * width and height on the item before saving it through the shared DatabaseManager, so it has to
 * run before the launcher starts. shown looks only at the feed's direct children and returns the
 * first visible one holding an image view.
 */
package com.larvalabs.flow.theme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.larvalabs.flow.DataService;
import com.larvalabs.flow.DatabaseManager;
import com.larvalabs.flow.Host;
import com.larvalabs.flow.R;
import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.model.Item;

import java.io.File;
import java.util.Date;

/** An unread Instagram photo of the harbour picture the replacement server holds, and its card. */
public class PhotoCard {

    /**
     * A relative path to the file published under /images/harbour.png. It is read locally so the
     * item's sizes come from the picture itself.
     */
    public static final File PICTURE = new File("stubs/server/data/www/images/harbour.png");

    public static void put() {
        String url = Host.server().url() + "/images/harbour.png";
        Item item = new Item(DataService.DataType.INSTAGRAM, "harbour-1", ThemeUtils.PostType.PHOTO,
                "http://instagram.com/p/harbour-1", url, "Ann Example", url, "The harbour", new Date());
        // The path must resolve from the test's working directory. Otherwise decodeFile gives null
        // and the size calls below fail.
        Bitmap picture = BitmapFactory.decodeFile(PICTURE.getPath());
        item.setImageWidth(picture.getWidth());
        item.setImageHeight(picture.getHeight());
        // The full and small sizes get the same values, since the item's image URL and small-image
        // URL are the same picture.
        item.setImageWidthSmall(picture.getWidth());
        item.setImageHeightSmall(picture.getHeight());
        DatabaseManager.getInstance().addOrUpdateItem(item);
    }

    /** The photo card the feed shows, or null. */
    public static ViewGroup shown(LauncherActivity launcher) {
        ViewGroup feed = (ViewGroup) launcher.findViewById(R.id.scroll_view);
        for (int i = 0; i < feed.getChildCount(); i++) {
            View child = feed.getChildAt(i);
            // A child counts as the photo card only if it is visible and contains an image view.
            // Null means no such card is laid out yet, which is why callers poll this.
            if (child.getVisibility() == View.VISIBLE && child.findViewById(R.id.image) != null) {
                return (ViewGroup) child;
            }
        }
        return null;
    }
}
