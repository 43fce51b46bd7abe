package com.larvalabs.flow.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Xml;

import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.R;
import com.larvalabs.flow.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Caches app labels and icon bitmaps (square, R.dimen.ql_icon_size pixels) by component; an
 * entry is remade when its app has been updated since.
 * When an icon pack is chosen in the settings, an app the pack covers gets the pack's icon.
 * Packs follow the ADW convention: an installed package whose res/xml/appfilter.xml (or
 * res/raw/appfilter.xml) maps "ComponentInfo{package/class}" to a drawable name in the pack.
 */
public class IconCache {

    private static class CacheEntry {
        String title;
        Bitmap icon;
        /** The app's installed file when the icon was made; an update installs a new one. */
        String sourceDir;
    }

    private static class IconPack {
        final String packageName;
        final Resources resources;
        final HashMap<ComponentName, String> drawableNames;

        IconPack(String packageName, Resources resources, HashMap<ComponentName, String> drawableNames) {
            this.packageName = packageName;
            this.resources = resources;
            this.drawableNames = drawableNames;
        }

        /**
         * The pack's drawable for the component, or null if the pack doesn't cover it.
         */
        Drawable getIcon(ComponentName componentName) {
            String name = drawableNames.get(componentName);
            if (name == null) {
                return null;
            }
            int id = resources.getIdentifier(name, "drawable", packageName);
            if (id == 0) {
                return null;
            }
            try {
                return resources.getDrawable(id);
            } catch (Resources.NotFoundException e) {
                Util.warn("Icon pack " + packageName + " lacks drawable " + name);
                return null;
            }
        }
    }

    private final Context mContext;
    private final PackageManager mPackageManager;
    private final int mIconSize;
    private final HashMap<ComponentName, CacheEntry> mCache = new HashMap<ComponentName, CacheEntry>();

    /** The chosen pack, read from the settings on first use after creation or a reset. */
    private IconPack mIconPack;
    private boolean mIconPackLoaded;

    public IconCache(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
        mIconSize = context.getResources().getDimensionPixelSize(R.dimen.ql_icon_size);
    }

    public static ComponentName getComponentNameFromResolveInfo(ResolveInfo info) {
        if (info.activityInfo != null) {
            return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        } else {
            return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
    }

    /**
     * Drops every cached icon and forgets the loaded icon pack, so the next lookups use the icon
     * pack now stored in the settings.
     */
    public void resetIconPack() {
        synchronized (mCache) {
            mCache.clear();
            mIconPack = null;
            mIconPackLoaded = false;
        }
    }

    /**
     * Fills in the title and icon bitmap of the app, loading and caching them on first use.
     */
    public void getTitleAndIcon(AppInfo application, ResolveInfo info,
                                HashMap<Object, CharSequence> labelCache) {
        synchronized (mCache) {
            CacheEntry entry = cacheLocked(application.componentName, info, labelCache);
            application.title = entry.title;
            application.iconBitmap = entry.icon;
        }
    }

    private CacheEntry cacheLocked(ComponentName componentName, ResolveInfo info,
                                   HashMap<Object, CharSequence> labelCache) {
        String sourceDir = info.activityInfo.applicationInfo.sourceDir;
        CacheEntry entry = mCache.get(componentName);
        if (entry == null || !TextUtils.equals(entry.sourceDir, sourceDir)) {
            entry = new CacheEntry();
            entry.sourceDir = sourceDir;
            if (labelCache.containsKey(componentName)) {
                entry.title = labelCache.get(componentName).toString();
            } else {
                entry.title = info.loadLabel(mPackageManager).toString().trim();
                labelCache.put(componentName, entry.title);
            }

            Drawable icon = null;
            IconPack iconPack = getIconPackLocked();
            if (iconPack != null) {
                icon = iconPack.getIcon(componentName);
            }
            if (icon == null) {
                icon = info.loadIcon(mPackageManager);
            }
            entry.icon = createIconBitmap(icon);
            mCache.put(componentName, entry);
        }
        return entry;
    }

    /**
     * Draws the icon centred into a square bitmap of the icon size, keeping its aspect ratio.
     */
    private Bitmap createIconBitmap(Drawable icon) {
        int size = mIconSize;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int width = size;
        int height = size;
        int intrinsicWidth = icon.getIntrinsicWidth();
        int intrinsicHeight = icon.getIntrinsicHeight();
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
            if (intrinsicWidth > intrinsicHeight) {
                height = (int) (size * intrinsicHeight / (float) intrinsicWidth);
            } else if (intrinsicHeight > intrinsicWidth) {
                width = (int) (size * intrinsicWidth / (float) intrinsicHeight);
            }
        }
        int left = (size - width) / 2;
        int top = (size - height) / 2;

        // Drawables from the package manager may be shared, so their bounds are put back.
        Rect oldBounds = new Rect(icon.getBounds());
        icon.setBounds(left, top, left + width, top + height);
        icon.draw(canvas);
        icon.setBounds(oldBounds);
        canvas.setBitmap(null);
        return bitmap;
    }

    private IconPack getIconPackLocked() {
        if (!mIconPackLoaded) {
            mIconPackLoaded = true;
            String packageName = new AppSettings(mContext).getIconPackPackageName();
            if (!AppSettings.DEFAULT_ICONS.equals(packageName)) {
                mIconPack = loadIconPack(packageName);
            }
        }
        return mIconPack;
    }

    /**
     * Reads the pack's appfilter mapping. Returns null when the package isn't installed or has no
     * appfilter, so all apps keep their own icons.
     */
    private IconPack loadIconPack(String packageName) {
        Resources resources;
        try {
            resources = mPackageManager.getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Util.warn("Icon pack not installed: " + packageName);
            return null;
        }

        HashMap<ComponentName, String> drawableNames = new HashMap<ComponentName, String>();
        XmlPullParser parser = null;
        InputStream rawStream = null;
        try {
            int xmlId = resources.getIdentifier("appfilter", "xml", packageName);
            if (xmlId != 0) {
                parser = resources.getXml(xmlId);
            } else {
                int rawId = resources.getIdentifier("appfilter", "raw", packageName);
                if (rawId != 0) {
                    rawStream = resources.openRawResource(rawId);
                    parser = Xml.newPullParser();
                    parser.setInput(rawStream, null);
                }
            }
            if (parser == null) {
                Util.warn("Icon pack " + packageName + " has no appfilter.");
                return null;
            }

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    ComponentName componentName = parseComponent(parser.getAttributeValue(null, "component"));
                    String drawableName = parser.getAttributeValue(null, "drawable");
                    // The first entry for a component wins.
                    if (componentName != null && drawableName != null
                            && !drawableNames.containsKey(componentName)) {
                        drawableNames.put(componentName, drawableName);
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Util.error("Couldn't parse appfilter of icon pack " + packageName, e);
        } catch (IOException e) {
            Util.error("Couldn't read appfilter of icon pack " + packageName, e);
        } finally {
            if (parser instanceof XmlResourceParser) {
                ((XmlResourceParser) parser).close();
            }
            if (rawStream != null) {
                try {
                    rawStream.close();
                } catch (IOException e) {
                    // Nothing left to read from it.
                }
            }
        }
        Util.log("Icon pack " + packageName + " maps " + drawableNames.size() + " components.");
        return new IconPack(packageName, resources, drawableNames);
    }

    /**
     * Parses "ComponentInfo{package/class}" (class may be given as ".Short"); null otherwise.
     */
    private static ComponentName parseComponent(String value) {
        final String prefix = "ComponentInfo{";
        if (value == null || !value.startsWith(prefix) || !value.endsWith("}")) {
            return null;
        }
        return ComponentName.unflattenFromString(value.substring(prefix.length(), value.length() - 1));
    }
}
