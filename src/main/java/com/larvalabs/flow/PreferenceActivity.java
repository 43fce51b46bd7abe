package com.larvalabs.flow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.larvalabs.flow.event.ProfileImageChangedEvent;
import com.larvalabs.flow.event.WallpaperImageChangedEvent;
import com.larvalabs.flow.fragments.PrefsFragment;
import com.soundcloud.android.crop.Crop;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Settings screen: a plain Activity hosting the framework PrefsFragment. It receives the results
 * the fragment's pickers deliver to the activity: the picked and then cropped profile image, and
 * the theme chosen in ThemeChooserActivity.
 */
public class PreferenceActivity extends Activity implements PrefsFragment.OnAttachCallback {

    public static int DEFAULT_UPDATE_FREQ_VALUE_INDEX = PrefsFragment.DEFAULT_UPDATE_FREQ_VALUE_INDEX;

    /**
     * Largest side of the cropped profile image; it is only shown in the small header circle.
     */
    private static final int PROFILE_IMAGE_MAX_SIZE = 512;

    private static final String STATE_PHOTO_MODE = "photoMode";

    private PrefsFragment prefsFragment;
    private PrefsFragment.PhotoMode currentPhotoMode;
    private AppSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new AppSettings(this);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
        } else {
            // The image picker may outlive this activity instance, so the pending mode is kept.
            String mode = savedInstanceState.getString(STATE_PHOTO_MODE);
            if (mode != null) {
                currentPhotoMode = PrefsFragment.PhotoMode.valueOf(mode);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentPhotoMode != null) {
            outState.putString(STATE_PHOTO_MODE, currentPhotoMode.name());
        }
    }

    @Override
    public void onAttachPrefsFragment(PrefsFragment fragment) {
        prefsFragment = fragment;
    }

    /**
     * Puts the current theme's wallpaper back; the launcher sets it when it gets the event.
     */
    public void setDefaultWallpaper() {
        EventBus.getDefault().post(new WallpaperImageChangedEvent());
    }

    /**
     * Records what the next picked photo is for, before the picker starts.
     */
    public void setCurrentPhotoMode(PrefsFragment.PhotoMode photoMode) {
        currentPhotoMode = photoMode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Crop.REQUEST_PICK) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null
                    && currentPhotoMode == PrefsFragment.PhotoMode.PROFILE) {
                beginProfileCrop(data.getData());
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                Uri croppedUri = Crop.getOutput(data);
                Util.log("Profile image cropped to " + croppedUri);
                Uri oldUri = settings.getProfileImageUri();
                settings.setProfileImageUri(croppedUri);
                EventBus.getDefault().post(new ProfileImageChangedEvent(croppedUri));
                deleteOldProfileImage(oldUri);
                currentPhotoMode = null;
            } else if (resultCode == Crop.RESULT_ERROR) {
                Util.error("Error cropping profile image", Crop.getError(data));
                Toast.makeText(this, R.string.image_load_failure, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == ThemeChooserActivity.REQUEST_PICK_THEME) {
            if (resultCode == RESULT_OK && data != null && prefsFragment != null) {
                String themePrefKey = data.getStringExtra(ThemeChooserActivity.EXTRA_THEME_PREFKEY);
                if (themePrefKey != null) {
                    prefsFragment.updateThemePrefKey(themePrefKey);
                }
            }
        }
    }

    /**
     * Crops the picked image to a square into a new file in the app's files directory (a new
     * name each time, so the header reloads it).
     */
    private void beginProfileCrop(Uri source) {
        File output = new File(getFilesDir(), "profile_" + System.currentTimeMillis() + ".jpg");
        Crop.of(source, Uri.fromFile(output))
                .asSquare()
                .withMaxSize(PROFILE_IMAGE_MAX_SIZE, PROFILE_IMAGE_MAX_SIZE)
                .start(this);
    }

    /**
     * Removes the previous cropped profile image, if it is one of ours.
     */
    private void deleteOldProfileImage(Uri oldUri) {
        if (oldUri == null || !"file".equals(oldUri.getScheme()) || oldUri.getPath() == null) {
            return;
        }
        File oldFile = new File(oldUri.getPath());
        if (getFilesDir().equals(oldFile.getParentFile()) && !oldFile.delete()) {
            Util.warn("Couldn't delete old profile image " + oldFile);
        }
    }
}
