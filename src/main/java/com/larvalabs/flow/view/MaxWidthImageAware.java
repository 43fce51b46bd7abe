package com.larvalabs.flow.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.larvalabs.flow.Util;
import com.larvalabs.flow.model.Item;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * An image aware class for ImageLoader that reports the target size computed by the item's
 * getTargetSizeForColumnWidth for the given column width, instead of the view's own size.
 */
public class MaxWidthImageAware implements ImageAware {
    private ImageView imageView;
    private Item item;
    private final int colWidth;
    /**
     * The target size is computed once here, so later changes to the item or the column width are
     * not reflected.
     */
    private final ImageSize targetSizeForColumnWidth;

    public MaxWidthImageAware(ImageView imageView, Item item, int colWidth) {
        this.imageView = imageView;
        this.item = item;
        this.colWidth = colWidth;
        targetSizeForColumnWidth = item.getTargetSizeForColumnWidth(colWidth, false);
        // This calls toString and getImageUrl on the item, so a null item or a null target size
        // throws in the constructor.
        Util.log("Target size: " + targetSizeForColumnWidth.toString() + " [" + item.getImageUrl()  +"]");
    }

    @Override
    public int getWidth() {
        return targetSizeForColumnWidth.getWidth();
    }

    @Override
    public int getHeight() {
        return targetSizeForColumnWidth.getHeight();
    }

    @Override
    public ViewScaleType getScaleType() {
        return ViewScaleType.fromImageView(imageView);
    }

    @Override
    public View getWrappedView() {
        return imageView;
    }

    @Override
    public boolean isCollected() {
        // This always reports the view as alive, so the loader never drops a request on that
        // account.
        return false;
    }

    @Override
    public int getId() {
        // The view's id, so the loader tells the views apart and cancels only a reused view's load.
        return imageView.hashCode();
    }

    @Override
    public boolean setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
        return true;
    }

    @Override
    public boolean setImageBitmap(Bitmap bitmap) {
        // The bitmap is dereferenced for logging, so a null bitmap throws here before it is set.
        Util.log("Setting image bitmap of size " + bitmap.getWidth() + ", " + bitmap.getHeight());
        imageView.setImageBitmap(bitmap);
        return true;
    }
}
