package com.larvalabs.flow.event;

import android.net.Uri;

/**
 * An event fired to indicate that the header image has changed.
 */
public class HeaderImageChangedEvent {

    public Uri imageUri;

    /**
     * The Uri is stored as passed in, and the public field can be reassigned.
     */
    public HeaderImageChangedEvent(Uri imageUri) {
        this.imageUri = imageUri;
    }
}
