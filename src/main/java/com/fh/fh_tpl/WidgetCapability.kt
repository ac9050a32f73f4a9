/*
 * Snapshot of widget support sent between Flutter and Android as a three-element list, ordered as
 * SDK version, widget support, then pin support.
 */
package com.fh.fh_tpl

/** Android-compatible widget capability snapshot. */
data class WidgetCapability(
  val androidSdkVersion: String,
  val androidWidgetSupported: Boolean,
  val pinSupported: Boolean,
) {
  fun toList(): List<Any?> {
    return listOf(
      androidSdkVersion,
      androidWidgetSupported,
      pinSupported,
    )
  }

  companion object {
    fun fromList(list: List<Any?>): WidgetCapability {
      // Entries are read by position and cast, so toList and fromList must keep the same order,
      // and a list shorter than three throws.
      val androidSdkVersion = list[0] as String
      val androidWidgetSupported = list[1] as Boolean
      val pinSupported = list[2] as Boolean
      return WidgetCapability(androidSdkVersion, androidWidgetSupported, pinSupported)
    }
  }
}
