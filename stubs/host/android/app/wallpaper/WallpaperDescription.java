// Stand-in for Android 16's WallpaperDescription, which android-all 15 lacks. Robolectric 4.18.1's
// ShadowWallpaperManager names it in its method signatures, so without it no WallpaperManager, and
// no setWallpaper, can be had on SDK 35. Only the name is needed: nothing creates one.
package android.app.wallpaper;

/**
 * No members, unlike Android's class.
 */
public class WallpaperDescription {
}
