/*
 * Holds the Android wallpaper abilities reported to Flutter. toList flattens them into a
 * five-element list and fromList rebuilds them by index; WallpaperHostApiCodec uses both under its
 * own type tag.
 */
package com.fh.fh_tpl

/** Android wallpaper capability snapshot. */
data class WallpaperCapability(
  val platformVersion: String,
  val wallpaperSupported: Boolean,
  val setWallpaperAllowed: Boolean,
  val liveWallpaperPreviewSupported: Boolean,
  val lockScreenSupported: Boolean,
) {
  /**
   * Order here must match the indices read in fromList and on the Flutter side.
   */
  fun toList(): List<Any?> {
    // Index 0 is the version string and 1–4 are the Boolean flags, in constructor order.
    return listOf(
      platformVersion,
      wallpaperSupported,
      setWallpaperAllowed,
      liveWallpaperPreviewSupported,
      lockScreenSupported,
    )
  }

  companion object {
    fun fromList(list: List<Any?>): WallpaperCapability {
      // A list shorter than five throws, and a null or wrongly typed element throws
      // ClassCastException.
      val platformVersion = list[0] as String
      val wallpaperSupported = list[1] as Boolean
      val setWallpaperAllowed = list[2] as Boolean
      val liveWallpaperPreviewSupported = list[3] as Boolean
      val lockScreenSupported = list[4] as Boolean
      return WallpaperCapability(platformVersion, wallpaperSupported, setWallpaperAllowed, liveWallpaperPreviewSupported, lockScreenSupported)
    }
  }
}
