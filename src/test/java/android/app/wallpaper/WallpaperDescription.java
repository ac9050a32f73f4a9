// Test-only stand-in for Android 16's android.app.wallpaper.WallpaperDescription, which the SDK 35
// android-all jar lacks. Robolectric 4.18.1's ShadowWallpaperManager names it in its method
// signatures, so without the type WallpaperManager cannot even be initialized on SDK 35. Only the
// type is needed: the shadow calls into it only for wallpapers set with a description (API 36).
package android.app.wallpaper;

public final class WallpaperDescription {
}
