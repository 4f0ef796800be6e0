/*
 * Stand-in for an Android 16 (API 36) class, on the test classpath only. Robolectric 4.18.1's
 * ShadowWallpaperManager names it in its method signatures, and SDK 35's android-all lacks it, so
 * without it WallpaperManager can't even load under Robolectric. Nothing calls its members.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
