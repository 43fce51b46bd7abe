package com.larvalabs.flow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

import java.io.InputStream;

/**
 * An ImageView shown a picture by Uri, as on a phone: the picture is decoded and drawn. The host's
 * own path for this goes through ImageDecoder, which Robolectric's legacy graphics can't run, so
 * tests that need it take this shadow with @Config(shadows = HostImageView.class).
 */
@Implements(ImageView.class)
public class HostImageView extends ShadowView {

    @RealObject
    private ImageView imageView;

    @Implementation
    protected void setImageURI(Uri uri) {
        Bitmap bitmap = null;
        if (uri != null) {
            try {
                InputStream in = imageView.getContext().getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                bitmap = null;
            }
        }
        imageView.setImageDrawable(bitmap == null ? null : new BitmapDrawable(imageView.getResources(), bitmap));
    }
}
