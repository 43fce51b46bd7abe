/*
 * Tests the launcher's feed header through a started LauncherActivity. The weather test follows
 * the shortcut into the app chooser, picks an app, and checks that the next tap launches it
 * directly. The drawer test tracks the drawer's vertical offset through the photo tap, back
 * long-presses and a home intent, calling Host.settle after each step so animations finish. The
 * photo test serves a contacts profile through a fake provider and a registered image stream, then
 * checks the header circle's pixels.
 */
package com.larvalabs.flow;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.larvalabs.flow.launcher.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feed header: its date and weather shortcuts, the owner's photo and the drawer behind it. */
@RunWith(RobolectricTestRunner.class)
public class FeedHeaderTest {

    @Test
    public void weatherTapAsksForAnAppOnceThenOpensIt() {
        Host.installApp("com.example.weather", "Weather", false);
        LauncherActivity activity = Host.startLauncher().get();
        View weather = activity.findViewById(R.id.weather_container);
        weather.performClick();

        // The first tap opens the chooser, not the app, since no weather app has been chosen yet.
        Intent choose = shadowOf(activity).getNextStartedActivity();
        AppChooserActivity chooser = Robolectric.buildActivity(AppChooserActivity.class, choose).setup().get();
        assertEquals("Choose a weather app", Host.texts(chooser.getWindow().getDecorView(), R.id.tv_app_chooser_title).get(0));
        GridView grid = (GridView) chooser.findViewById(R.id.appgrid);
        int position = 0;
        // Scans adapter positions until the entry titled "Weather", since other installed apps may
        // come first.
        while (!"Weather".equals(((com.larvalabs.flow.launcher.AppInfo) grid.getAdapter().getItem(position)).title)) {
            position++;
        }
        // A null view is enough; the grid only needs the position and id to report the click.
        grid.performItemClick(null, position, position);
        Host.settle();
        assertTrue(chooser.isFinishing());

        // After the choice, the same view now starts the chosen package directly.
        weather.performClick();
        assertEquals("com.example.weather", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void drawerOpensFromThePhotoOrBackLongPressAndClosesOnBackLongPressOrHome() {
        ActivityController<LauncherActivity> controller = Host.startLauncher();
        LauncherActivity activity = controller.get();
        View drawer = activity.findViewById(R.id.drawer);
        // Offset plus height at or below zero means the drawer sits wholly above the screen's top
        // edge.
        assertTrue(drawer.getTranslationY() + drawer.getHeight() <= 0);

        activity.findViewById(R.id.header_profile).performClick();
        Host.settle();
        // Open is an offset of zero, allowing one pixel for animation rounding.
        assertEquals(0, drawer.getTranslationY(), 1);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The same back long-press closes the drawer here and opens it again below, so it acts as
        // a toggle.
        activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, back);
        Host.settle();
        assertTrue(drawer.getTranslationY() + drawer.getHeight() <= 1);

        activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, back);
        Host.settle();
        assertEquals(0, drawer.getTranslationY(), 1);

        // A home intent delivered to the running activity closes the drawer.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        Host.settle();
        assertTrue(drawer.getTranslationY() + drawer.getHeight() <= 1);
    }

    private static final String PHOTO = "content://com.android.contacts/profile/display_photo";

    /** The contacts profile of the phone's owner: a name and a photo. */
    public static class OwnerProfileProvider extends Host.QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows are filled by position against the caller's projection, so the values must
            // follow its column order, and MatrixCursor rejects a row whose length differs from
            // it.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Profile data queries get a structured-name row; every other path gets the row
            // pointing at the photo URI.
            if (uri.getPath().endsWith("/data")) {
                cursor.addRow(new Object[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Ada Lovelace", 1});
            } else {
                cursor.addRow(new Object[]{PHOTO, "Ada Lovelace"});
            }
            return cursor;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownersContactPhotoFillsTheHeaderCircle() {
        Bitmap red = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Lossless PNG of a solid red square, so the decoded centre pixel stays exactly red.
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] photo = png.toByteArray();
        Robolectric.setupContentProvider(OwnerProfileProvider.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                Uri.parse(PHOTO), new Supplier<InputStream>() {
                    @Override
                    public InputStream get() {
                        // A fresh stream on each call, so every read of the photo starts from its
                        // first byte.
                        return new ByteArrayInputStream(photo);
                    }
                });

        LauncherActivity activity = Host.startLauncher().get();
        ImageView circle = (ImageView) activity.findViewById(R.id.header_profile);
        Bitmap shown = ((BitmapDrawable) circle.getDrawable()).getBitmap();
        // Only the centre is checked, since the circle crop leaves the corners transparent.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
