package com.larvalabs.flow.model;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The phone owner's name and photo, from the contacts profile. The table keeps a single row.
 */
@DatabaseTable
public class PhoneUserProfile {

    @DatabaseField(generatedId=true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String profileUri;

    public PhoneUserProfile() {
        super();
    }

    public PhoneUserProfile(String name, Uri profileUri) {
        super();
        this.name = name;
        this.profileUri = profileUri != null ? profileUri.toString() : null;
    }

    /**
     * The photo's uri, or null when the profile has no photo.
     */
    public Uri getProfileUriAsUri() {
        return profileUri != null ? Uri.parse(profileUri) : null;
    }
}
