/*
 * Carries an android.net.Uri, kept as the reference passed to the constructor.
 */
package com.larvalabs.flow.event;

import android.net.Uri;

public class ProfileImageChangedEvent {
    public Uri imageUri;

    public ProfileImageChangedEvent(Uri imageUri) {
        this.imageUri = imageUri;
    }
}
