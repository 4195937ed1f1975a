// Stand-in for Android 16's android.app.wallpaper.WallpaperDescription, on the test class path
// only. Robolectric 4.18.1's WallpaperManager shadow names it in its method signatures, and SDK 35,
// which the tests run on, lacks it; without it WallpaperManager can't load under Robolectric.
package android.app.wallpaper;

public final class WallpaperDescription {
}
