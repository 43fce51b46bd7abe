package com.larvalabs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.larvalabs.flow.FlowApplication;
import com.larvalabs.flow.R;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.launcher.AppInfo;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.service.FlowService;
import com.larvalabs.flow.util.LayoutChangeDetector;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AndroidUtils {

    private static Rect workRect = new Rect();
    private static RectF workRectF = new RectF();
    private static Paint paint;
    static {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
    }

    /**
     * A convenient method to get the static instance of the application.
     *
     * @param activity
     * @return
     */
    public static FlowApplication getAppliction(Activity activity) {
        return (FlowApplication) activity.getApplication();
    }

    /**
     * Converts a density independent pixel (dip) value to actual pixels.
     *
     * @param context
     * @param dipValue
     * @return
     */
    public static float dipToPixels(Context context, float dipValue) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Converts an actual pixel value to a density indepedent pixel (dip) value.
     *
     * @param context
     * @param pixelValue
     * @return
     */
    public static float pixelsToDips(Context context, float pixelValue) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        float dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, metrics);

        return pixelValue / dip;
    }

    /**
     * Desaturates a color completely to grey. Alpha-aware.
     * @param color
     * @return
     */
    public static int desaturate(int color) {
        int a = color & 0xff000000;
        int r = (color & 0x00ff0000) >> 16;
        int g = (color & 0x0000ff00) >> 8;
        int b = color & 0x000000ff;
        int gray = (r + g + b) / 3;
        return a | gray | (gray << 16) | (gray << 8);

    }

    /**
     * Computes the fling velocity needed to travel the given distance.
     *
     * @param context
     * @param distance
     * @return
     */
    public static int computeFlingVelocity(Context context, float distance) {

        float inchesPerSecondPerSecond = 386.0878f;

        float mDeceleration = inchesPerSecondPerSecond
                * (context.getResources().getDisplayMetrics().density * 160.0f) // pixels per inch
                * ViewConfiguration.getScrollFriction(); // pixels per second per second

        // Equation: total fling distance (pixels) = velocity * velocity / (2 * deceleration)
        // So: sqrt(2 * distance * deceleration) = velocity
        return (int) Math.sqrt(2 * distance * mDeceleration); // speed (pixels/second)
    }

    public static float computeFlingTarget(Context context, float speed, float start) {
        float inchesPerSecondPerSecond = 386.0878f;

        float mDeceleration = inchesPerSecondPerSecond
                * (context.getResources().getDisplayMetrics().density * 160.0f) // pixels per inch
                * ViewConfiguration.getScrollFriction(); // pixels per second per second

        float distance = start - speed * speed / (2 * mDeceleration);
        return distance;
    }

    /**
     * Gets the display size for the app.
     * For SDK version gingerbread-mr1 and up the
     * actual width and height are not necessarily used since
     * this can return the value set for the application window,
     * which is usually less than the actual resolution.
     *
     * @return the screen with and height in pixels.
     */
    public static Point getScreenSize() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        return new Point(width, height);
    }

    /**
     * Returns the index of the max value in the float array provided.
     *
     * @param values the float array to scan
     * @return the index of the max value in the array
     */
    public static int findMax(float[] values) {
        int index = 0;
        float maxValue = Float.NEGATIVE_INFINITY;
        for (int i=0; i<values.length; i++) {
            if (values[i] > maxValue) {
                maxValue = values[i];
                index = i;
            }
        }
        return index;
    }

    /**
     * Makes a circle cutout of a bitmap.
     * @param bitmap
     * @param diameter
     * @return
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap, int diameter) {
        float radius = diameter / 2f;
        Bitmap cropped = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        workRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        workRectF.set(0, 0, diameter, diameter);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, workRect, workRectF, paint);
        paint.setXfermode(null);
        return cropped;
    }

    /**
     * Launches a browser with the given URL.
     *
     * @param context
     * @param url
     * @throws android.content.ActivityNotFoundException
     */
    public static void openUrl(Context context, String url) throws ActivityNotFoundException {
        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Detect if Facebook app is installed.
     *
     * @param activity
     * @return
     */
    public static boolean isFacebookInstalled(final Activity activity) {
        try {
            activity.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            return true;
        } catch (final PackageManager.NameNotFoundException e) {}
        return false;
    }

    /**
     * Slightly complicated logic for uninstalling an application currently.
     *
     * @param context The activity for which this info is being displayed.
     * @param componentName the application component that this is referencing.
     * @param appFlags the flags for the application; AppInfo.DOWNLOADED_FLAG marks a downloaded (non-system) app.
     * @return true if the uninstall activity was launched.
     */
    public static boolean startApplicationUninstallActivity(final Context context,
                                                            final ComponentName componentName,
                                                            final int appFlags) {
        boolean handledOkToDelete = false;
        // TODO: Catch errors
        if ((appFlags & AppInfo.DOWNLOADED_FLAG) == 0) {
            // TODO: localize this.
            Toast.makeText(context, "Can't uninstall system app.", Toast.LENGTH_SHORT).show();
        } else {
            handledOkToDelete = true;
            final String packageName = componentName.getPackageName();
            final String className = componentName.getClassName();
            final Intent deleteIntent =
                    new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, className));
            deleteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(deleteIntent);
        }
        return handledOkToDelete;
    }

    /**
     * Attempts to open the user's profile for the given item in the native app, or if that fails, in a browser.
     * If the service doesn't support user profile links at all this call will result in a no-op.
     *
     * @param activity the activity to open from.
     * @param item the item to open the profile for.
     */
    public static void openProfileInApp(Activity activity, Item item) throws ActivityNotFoundException{
        boolean successfulOpenInApp = false;
        FlowService service = item.getServiceType().getService();
        if (service.supportsUserLinks()) {
            FlowService.UserProfileLinks linkToUserProfile = service.getLinkToUserProfile(item.getAuthorUsername());
            if (linkToUserProfile.hasAppSpecificUrl()) {
                try {
                    openUrl(activity, linkToUserProfile.getAppUrl());
                    successfulOpenInApp = true;
                } catch (ActivityNotFoundException anfe) {
                    // Fall back to opening in browser
                    Util.log("Couldn't find specific app for url, falling back to web url.");
                }
            }
            if (!successfulOpenInApp) {
                openUrl(activity, linkToUserProfile.getWebUrl());
            }
        }
    }

    /**
     * Returns true if the user has granted us notification permission.
     *
     * @param context the context.
     * @return true if the app has notification permission, false otherwise.
     */
    public static boolean hasUserGrantedNotificationPermission(Context context) {
        String enabledNotificationListeners =
                Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String packageName = context.getPackageName();
        return enabledNotificationListeners != null && enabledNotificationListeners.contains(packageName);
    }

    /**
     * Checks if the device is capable of handling all the system notifications APIs without
     * degradation in function.
     *
     * @return true if the device is notification capable, false otherwise.
     */
    public static boolean isNotificationCapable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Launches the Notification Settings for android API 4.4+ to let the user enable notifications permissions
     * for this app.
     *
     * @param context the initiating activity.
     */
    public static void launchNotificationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Launch the app represented by the intent in a new task.  If it fails to launch, a Toast message
     * will be shown to the user.
     *
     * @param activity the activity to hold the failed launch Toast.
     * @param intent the intent to have started by this call.
     */
    public static void launchAppNewTask(Activity activity, Intent intent) {
        intent = (Intent) intent.clone();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Util.error("Couldn't open App", anfe);
            Toast.makeText(activity, "Can't open app.", Toast.LENGTH_SHORT).show();
        }
    }

    public static Bitmap loadBitmapFromUri(Context context, Uri uri) {
        Bitmap bitmap = null;
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(stream);
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            Util.error("Error creating drawable.", e);
        }
        return bitmap;
    }

    /**
     * Shows the soft keyboard with a slight delay to allow the UI to settle properly.
     *
     * @param v the view to have as focus.
     */
    public static void showKeyboard(final View v) {
        v.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, 0);
            }
        });
    }

    /**
     * Closes the soft keyboard.
     *
     * @param v the view to emit the close from.
     */
    public static void closeKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Does a standard set of vibration once when the app detects a long press or slop.
     *
     * @param context the app context.
     */
    public static void doStandardLongPressVibrate(Context context) {
        Vibrator myVib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        myVib.vibrate(50);
    }

    /**
     * Blends two argb colors to give some interpolation between them.
     *
     * @param color0
     *        The first color.
     * @param color1
     *        The second color.
     * @param amount
     *        How much to blend between the two. 0 gives fully color0, 255 gives fully color1.
     * @return
     *        The interpolated color.
     */
    public static int blend(int color0, int color1, int amount) {
        final int
                a0 = (color0 & 0xff000000) >>> 24,
                r0 = (color0 & 0xff0000) >>> 16,
                g0 = (color0 & 0xff00) >>> 8,
                b0 = (color0 & 0xff);
        final int
                a1 = (color1 & 0xff000000) >>> 24,
                r1 = (color1 & 0xff0000) >>> 16,
                g1 = (color1 & 0xff00) >>> 8,
                b1 = (color1 & 0xff);
        final int   // Linear interpolation. Is there something better we can do here?
                a = MathUtils.mapInt(amount, 0.0f, 0xff, a0, a1),
                r = MathUtils.mapInt(amount, 0.0f, 0xff, r0, r1),
                g = MathUtils.mapInt(amount, 0.0f, 0xff, g0, g1),
                b = MathUtils.mapInt(amount, 0.0f, 0xff, b0, b1);
        return (a << 24) + (r << 16) + (g << 8) + b;
    }

    /**
     * String-based word wrap method for paintable areas. Returns a list of strings trimmed by whitespace
     * that will fit in the given rendering width.
     *
     * @param input the string to lay out.
     * @param renderWidth the width for the string.
     * @param paint the paint for the string.
     * @return the list of string pieces.
     */
    public static ArrayList<String> breakLine(final String input, final float renderWidth, final Paint paint) {
        final String trimmedInput = input.trim();
        int start = 0;
        int end = trimmedInput.length();
        float[] measuredWidth = new float[0];
        ArrayList<String> lines = new ArrayList<String>();
        while (true) {
            final int measured = paint.breakText(trimmedInput, start, end, true, renderWidth, measuredWidth);
            int next = start + measured;
            if (next < end) {
                while (!Character.isWhitespace(trimmedInput.charAt(next)) && next > start) {
                    next--;
                }
                if (next == start) {
                    // There was no whitespace, force a split, of at least one character.
                    next = start + Math.max(measured, 1);
                }
            }
            final String substring = trimmedInput.substring(start, next);
            lines.add(substring);
            // Continue laying out the string, starting with the next char.
            if (next >= end) {
                break;
            }
            start = next;
            while (Character.isWhitespace(trimmedInput.charAt(start))) {
                start++;
            }
        }
        return lines;
    }

    /**
     * Launch intent to share a piece of text.
     *
     * @param activity the activity that the share is launching from.
     * @param shareSubject the string to share.
     * @param shareBody the string that contains the shared text contents.
     */
    public static void shareTextViaIntent(Activity activity, String shareSubject, String shareBody) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        activity.startActivity(Intent.createChooser(sharingIntent, activity.getResources().getString(R.string.ask_using)));
    }

    /**
     * Saves a bitmap to a provided uri.
     *
     * @param context the activity context.
     * @param croppedImage the image to encode and save.
     * @param saveUri the uri that this should be saved at.
     */
    public static void saveBitmapToUri(Context context, Bitmap croppedImage, Uri saveUri) {
        if (saveUri != null) {
            OutputStream outputStream = null;
            try {
                outputStream = context.getContentResolver().openOutputStream(saveUri);
                if (outputStream != null) {
                    croppedImage.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                }
            } catch (IOException e) {
                Util.error("Cannot save file.", e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable t) {
                        // Ignore
                    }
                }
            }
        }
    }

    /**
     * Returns true if the android OS build supports transparent system bars as currently implemented.
     *
     * @return true if the build version is at least KitKat4.4.
     */
    public static boolean isTransparentSystemBarsCapable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Enables an experimental translucent theme for the system status/nav bars.
     *
     * @param activity the activity to emit the close from.
     */
    public static void enableTransparentSystemBars(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                                      WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                                      WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Disables the translucent features for the system status nav/bar.
     *
     * @param activity the activity to close the experiment from.
     */
    public static void disableTransparentSystemBars(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Loads an image from a URL and returns it as a byte array.
     *
     * @param imageUrl the url to load the image from.
     * @return the downloaded image as a byte array.
     */
    public static byte[] loadImage(String imageUrl) throws IOException {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpGet getRequest = new HttpGet(imageUrl);
            HttpResponse getResponse = client.execute(getRequest);
            final HttpEntity responseEntity = getResponse.getEntity();
            int imageLength = (int) (responseEntity.getContentLength());
            // Without a length the body is read to its end.
            if (imageLength < 0) {
                return EntityUtils.toByteArray(responseEntity);
            }
            InputStream is = responseEntity.getContent();
            byte[] imageBlob = new byte[imageLength];
            int bytesRead = 0;
            while (bytesRead < imageLength) {
                int n = is.read(imageBlob, bytesRead, imageLength - bytesRead);
                if (n < 0) {
                    throw new EOFException("Image ended after " + bytesRead + " of " + imageLength + " bytes.");
                }
                bytesRead += n;
            }
            return imageBlob;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Gets the size of the actual system status bar.  Can return 0 if there is no status bar.
     *
     * @param context
     * @return the size of the system bar height in pixels.
     */
    public static int getSystemBarHeight(Context context){
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Walks the view tree and checks image views whose tag starts with the prefix provided.
     *
     * @param view the root view to walk.
     * @param tagPrefix the string prefix of the tags to match.
     */
    public static void removeAllImages(View view, String tagPrefix) {
        Util.beginSection("removeAllImages");
        if (view instanceof ImageView) {
            if (view.getTag() == null || !(view.getTag() instanceof String)) {
                Util.endSection();
                return;
            }
            String tag = (String) view.getTag();
            if (!tag.toLowerCase().startsWith(tagPrefix)) {
                Util.endSection();
                return;
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            final int numChildren = viewGroup.getChildCount();
            for (int i = 0; i < numChildren; i++) {
                View child = viewGroup.getChildAt(i);
                removeAllImages(child, tagPrefix);
            }
        }
        Util.endSection();
    }

    /**
     * Checks if the system has a last known location from the GPS or network provider.
     * Doesn't actually activate and request a location object, so is very lightweight at low cost.
     *
     * @param context the context needed to get the service.
     * @return true if either provider has a last known location.
     */
    public static boolean systemHasRecentLocation(Context context) {
        // Use the LocationManager class to obtain GPS locations
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean result = (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null ||
                          lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null);
        return result;
    }

    /**
     * Simple copy method to copy one file (file src) to another file location (file dst).
     * @param src
     * @param dst
     * @throws IOException
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Writes a byte array to a file.
     *
     * @param contents
     * @throws IOException
     */
    public static void writeFile(byte[] contents, File jpegImageFile) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(jpegImageFile);
        try {
            fileOutputStream.write(contents);
        } finally {
            fileOutputStream.close();
        }
    }

    /**
     * Returns the child of the specified parent for a given point, or null if no child contains that point.
     * @param parent
     * @param x
     * @param y
     * @return the child of the specified parent for a given point, or null if no child contains that point.
     */
    public static View getChildByPosition(ViewGroup parent, float x, float y) {
        final int N = parent.getChildCount();
        for (int i = 0; i < N; i++)
        {
            View child = parent.getChildAt(i);
            if (child.getLeft() <= x && child.getRight() >= x && child.getTop() <= y && child.getBottom() >= y) {
                return child;
            }
        }
        return null;
    }

    public static void addLayoutChangeListener(View view, LayoutChangeDetector.NewLayoutListener newLayoutListener) {
        view.addOnLayoutChangeListener(new LayoutChangeDetector(newLayoutListener));
    }

    /**
     * A very hacky cheap way to attempt to pull out the simple background color of a view.
     *
     * @param view the view to scan.
     * @param defaultColor the color to use if no logical color can be found.
     * @return the color extracted from the view's background drawable, or the default color if devoid.
     */
    public static int getBackgroundColor(View view, int defaultColor) {
        final Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background;
            return colorDrawable.getColor();
        } else {
            return defaultColor;
        }
    }

    /**
     * Gets the UID value for this StatusBarNotification to the degree possible for this parameters.
     * Not a great solution since splitting the non-UID part of the key isn't really that reliable.
     *
     * @param sbn the status bar notification to pull out the UID.
     * @return the UID value for this notification.
     */
    public static int getUid(StatusBarNotification sbn) {
        int uid = 0;
        String key = sbn.getKey();
        if (key != null) {
            final int cut = key.lastIndexOf('|');
            if (cut != -1
                    && cut != key.length()-1) {
                final String intStr = key.substring(cut + 1);
                try {
                    uid = Integer.parseInt(intStr);
                } catch (NumberFormatException ne) {
                    // Fail silently.
                }
            }
        }
        return uid;
    }

    /**
     * A copy of the layout inflater service for provided contexts.  This method is localized
     * to better allow a caller to inflate views inside broadcast receivers.
     *
     * @param context the context for the inflater.
     * @return a LayoutInflater for that context.
     */
    public static LayoutInflater getLayoutInflater(final Context context) {
        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Gets the resource id for a resource with the provided name in the layout resource
     * package.
     *
     * @param context the context to use.
     * @param layoutName the string name of the layout.
     * @return the integer id of the resource.
     */
    public static int getResourceIdForLayoutName(final Context context, final String layoutName) {
        return getResourceIdForResourceType(context, layoutName, "layout");
    }

    /**
     * Gets the resource id for a resource with the provided name in the drawable resource
     * package.
     *
     * @param context the context to use.
     * @param drawableName the string name of the drawable.
     * @return the integer id of the resource.
     */
    public static int getResourceIdForDrawableName(final Context context, final String drawableName) {
        return getResourceIdForResourceType(context, drawableName, "drawable");
    }

    /**
     * Gets the resource id for a resource with the provided name in the raw resource
     * package.
     *
     * @param context the context to use.
     * @param rawName the string name of the resource.
     * @return the integer id of the resource.
     */
    public static int getResourceIdForRawName(final Context context, final String rawName) {
        return getResourceIdForResourceType(context, rawName, "raw");
    }

    /**
     * Gets the resource id for a resource with the provided name in the provided resource
     * package.
     *
     * @param context the context to use.
     * @param resourceName the string name of the resource.
     * @param resourceType the string resource type for the resource.
     * @return the integer id of the resource.
     */
    public static int getResourceIdForResourceType(final Context context, final String resourceName,
                                                   final String resourceType) {
        final int resourceID = context.getResources().getIdentifier(resourceName, resourceType,
                context.getApplicationInfo().packageName);
        return resourceID;
    }
}
