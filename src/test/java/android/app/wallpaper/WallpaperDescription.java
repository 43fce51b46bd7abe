package android.app.wallpaper;

/**
 * Host stand-in: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in its
 * method signatures, and android-all 15 lacks it, so WallpaperManager can't load without it.
 */
public final class WallpaperDescription {
}
