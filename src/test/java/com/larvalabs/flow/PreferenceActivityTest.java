/*
 * Drives the custom profile picture setting from start to finish. A launcher is started and an
 * owner profile with a solid red photo is stored, then settings are opened. Turning the option on
 * and choosing a picture starts a content picker for a result, which the test answers with a
 * copied photo file. That leads to a crop activity, built from the started intent, whose done
 * result is fed back by hand. The header must then show a square cut no taller than the picture,
 * and turning the option off brings back the red owner photo.
 */
package com.larvalabs.flow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.larvalabs.flow.fragments.SettingsScreen;
import com.larvalabs.flow.launcher.LauncherActivity;
import com.larvalabs.flow.model.PhoneUserProfile;
import com.larvalabs.flow.theme.PhotoCard;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferenceActivityTest {

    /**
     * Reads the bitmap behind the launcher's profile header; it casts the drawable to
     * BitmapDrawable, so any other drawable type fails here.
     */
    private static Bitmap header(LauncherActivity launcher) {
        return ((BitmapDrawable) ((ImageView) launcher.findViewById(R.id.header_profile)).getDrawable()).getBitmap();
    }

    @Test
    public void ownProfilePictureIsPickedCroppedAndShownInTheHeaderUntilSwitchedOff() throws Exception {
        ActivityController<LauncherActivity> launcher = Host.startLauncher();
        File ownerPhoto = new File(launcher.get().getCacheDir(), "owner.png");
        // Solid red, so sampling a single pixel later tells the owner photo apart from the cropped
        // picture.
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(ownerPhoto);
        red.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The phone owner's profile points at the red file, which is what the header shows again
        // once the custom profile is switched off.
        DatabaseManager.getInstance().setPhoneUserProfileInfo(new PhoneUserProfile("Ann Example", Uri.fromFile(ownerPhoto)));
        SettingsScreen settings = SettingsScreen.open(launcher);
        PreferenceActivity activity = settings.controller.get();

        // The first tap turns the custom profile on; the second starts choosing a picture, which
        // the activity starts for a result.
        settings.tap("prefkey_customprofileenabled");
        settings.tap("chooseprofile-whocares");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = new File(activity.getCacheDir(), "harbour.png");
        // The picked image is a copy of PhotoCard's picture in the cache dir, and its file URI is
        // returned as the result data, as a content picker would.
        Files.copy(PhotoCard.PICTURE.toPath(), picked.toPath());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The crop activity is built from the intent the settings activity started, so it writes
        // to the output URI that intent carries; settling before the click lets the image load.
        ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup();
        Host.settle();
        cropper.get().findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        Host.settle();
        assertTrue(cropper.get().isFinishing());
        // The crop's own result code and intent are handed back to the settings activity, doing by
        // hand what the system does when an activity for result returns.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper.get()).getResultCode(), shadowOf(cropper.get()).getResultIntent());
        Host.settle();

        // The header shows the crop's output, a square cut of the 64 x 48 picture.
        assertEquals(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new AppSettings(activity).getProfileImageUri());
        Bitmap shown = header(launcher.get());
        assertEquals(shown.getWidth(), shown.getHeight());
        assertTrue(shown.getHeight() <= 48);

        // A second tap switches the custom profile off, and the header falls back to the owner
        // photo, whose centre pixel is red.
        settings.tap("prefkey_customprofileenabled");
        assertEquals(Color.RED, header(launcher.get()).getPixel(20, 20));
    }
}
