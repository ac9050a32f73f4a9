/*
 * Turns a wallpaper result into a five-slot list and back, with fromList reading the same indices
 * toList writes, so the two orders must change together.
 */
package com.fh.fh_tpl

/** Result payload of a wallpaper apply, preview or overlay request. */
data class WallpaperApplyResult(
  val status: String,
  val errorCode: String? = null,
  val message: String? = null,
  val wallpaperType: String? = null,
  val target: String? = null,
) {
  fun toList(): List<Any?> {
    return listOf(
      status,
      errorCode,
      message,
      wallpaperType,
      target,
    )
  }

  companion object {
    fun fromList(list: List<Any?>): WallpaperApplyResult {
      // Status is required: a null or non-string here, or a list with fewer than five items,
      // throws instead of returning a result.
      val status = list[0] as String
      val errorCode = list[1] as String?
      val message = list[2] as String?
      val wallpaperType = list[3] as String?
      val target = list[4] as String?
      return WallpaperApplyResult(status, errorCode, message, wallpaperType, target)
    }
  }
}
