/*
 * Builds one UserProfile on a background thread from two queries: first the profile's e-mail, name
 * and phone data rows, then the profile contact's photo and display name. Each query has its own
 * try, so a SecurityException is logged and whatever was gathered so far is still returned. The
 * result is cached in userProfile, so a restart hands it out at once and reloads only on a content
 * change or an empty cache. Reset clears the cache.
 */
package com.larvalabs;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.larvalabs.flow.Util;

/**
 * Loads, off the main thread, the phone owner's names, e-mail addresses, phone numbers and photo
 * from the contacts profile (ContactsContract.Profile). Without permission to read it the
 * profile comes back empty.
 */
public class UserProfileLoader extends AsyncTaskLoader<AccountUtils.UserProfile> {

    /**
     * The last delivered result; null until the first load finishes and again after reset.
     */
    private AccountUtils.UserProfile userProfile;

    public UserProfileLoader(Context context) {
        super(context);
    }

    @Override
    public AccountUtils.UserProfile loadInBackground() {
        AccountUtils.UserProfile profile = new AccountUtils.UserProfile();
        ContentResolver resolver = getContext().getContentResolver();

        // The profile's data rows, primary entries first.
        Cursor cursor = null;
        try {
            // Sorting by IS_PRIMARY descending puts flagged values at the front of each list. The
            // three placeholders bind to the three MIME types in order.
            cursor = resolver.query(
                    Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                            ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                    new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
                            ContactsContract.Data.IS_PRIMARY},
                    ContactsContract.Data.MIMETYPE + " IN (?, ?, ?)",
                    new String[]{Email.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE,
                            Phone.CONTENT_ITEM_TYPE},
                    ContactsContract.Data.IS_PRIMARY + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String mimeType = cursor.getString(0);
                    // DATA1 holds the address, display name or number, depending on the row's MIME
                    // type.
                    String value = cursor.getString(1);
                    boolean primary = cursor.getInt(2) != 0;
                    // Null or empty values are skipped, so the lists hold only non-empty strings.
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }
                    if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        profile.addPossibleEmail(value, primary);
                    } else if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        profile.addPossibleName(value);
                    } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        profile.addPossiblePhoneNumber(value, primary);
                    }
                }
            }
        } catch (SecurityException e) {
            Util.warn("No permission to read the profile's data: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The profile contact itself: its photo, and its display name as a last name choice.
        cursor = null;
        try {
            cursor = resolver.query(ContactsContract.Profile.CONTENT_URI,
                    new String[]{ContactsContract.Profile.PHOTO_URI, ContactsContract.Profile.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String photoUri = cursor.getString(0);
                // A profile without a photo gives null here and leaves the photo unset.
                if (photoUri != null) {
                    profile.setPossiblePhoto(Uri.parse(photoUri));
                }
                String displayName = cursor.getString(1);
                // This goes through addPossibleName, so a display name equal to a name row is not
                // listed twice.
                if (!TextUtils.isEmpty(displayName)) {
                    profile.addPossibleName(displayName);
                }
            }
        } catch (SecurityException e) {
            Util.warn("No permission to read the profile: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return profile;
    }

    @Override
    public void deliverResult(AccountUtils.UserProfile data) {
        // A reset loader drops a late result instead of caching it.
        if (isReset()) {
            return;
        }
        // The result is cached even while the loader is stopped, so the next onStartLoading can
        // deliver it without querying.
        userProfile = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (userProfile != null) {
            deliverResult(userProfile);
        }
        // A reload is forced when a content change was flagged or nothing is cached. Any cached
        // result delivered just above stays shown until the new one arrives.
        if (takeContentChanged() || userProfile == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels a running load but keeps the cache for the next start.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // The running load is cancelled before the cache is dropped, so a later start queries
        // afresh.
        onStopLoading();
        userProfile = null;
    }
}
