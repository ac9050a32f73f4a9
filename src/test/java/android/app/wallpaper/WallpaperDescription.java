// Test-only stand-in for Android 16's android.app.wallpaper.WallpaperDescription, which is absent
// from the SDK 35 android-all jar. Robolectric 4.18.1's ShadowWallpaperManager names it in its
// method signatures, so without it WallpaperManager cannot even be initialized on SDK 35.
// Only what that shadow touches on the paths used here: nothing but the type itself.
package android.app.wallpaper;

public final class WallpaperDescription {
    public android.util.SparseArray<android.graphics.Rect> getCropHints() {
        return new android.util.SparseArray<>();
    }
}
