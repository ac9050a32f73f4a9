/*
 * Maps the device's Build manufacturer and brand to a vendor with a Chinese display label. detect
 * lowercases both values, tries exact matches against each vendor's key set, then substring checks
 * on both joined together, and falls back to UNKNOWN.
 */
package com.lanvilor.clock_plugin.oem

import android.os.Build

enum class OemVendor(val displayName: String) {
  XIAOMI("小米"),
  HUAWEI("华为"),
  HONOR("荣耀"),
  OPPO("OPPO"),
  VIVO("VIVO"),
  ONEPLUS("一加"),
  SAMSUNG("三星"),
  MEIZU("魅族"),
  UNKNOWN("通用 Android");

  companion object {
    fun detect(): OemVendor {
      val manufacturer = Build.MANUFACTURER.orEmpty().lowercase()
      val brand = Build.BRAND.orEmpty().lowercase()
      val all = "$manufacturer $brand"
      // Exact set checks come first; a brand such as "Redmi Note" matches no set exactly but
      // contains "redmi", so the substring fallback returns XIAOMI.
      return when {
        manufacturer in xiaomiKeys || brand in xiaomiKeys -> XIAOMI
        manufacturer in honorKeys || brand in honorKeys -> HONOR
        manufacturer in huaweiKeys || brand in huaweiKeys -> HUAWEI
        manufacturer in oppoKeys || brand in oppoKeys -> OPPO
        manufacturer in vivoKeys || brand in vivoKeys -> VIVO
        manufacturer in oneplusKeys || brand in oneplusKeys -> ONEPLUS
        manufacturer in samsungKeys || brand in samsungKeys -> SAMSUNG
        manufacturer in meizuKeys || brand in meizuKeys -> MEIZU
        "redmi" in all || "poco" in all -> XIAOMI
        "realme" in all -> OPPO
        "iqoo" in all -> VIVO
        else -> UNKNOWN
      }
    }

    /**
     * Keys are lowercase because detect compares lowercased values.
     */
    private val xiaomiKeys = setOf("xiaomi", "redmi", "poco")
    private val huaweiKeys = setOf("huawei")
    private val honorKeys = setOf("honor")
    private val oppoKeys = setOf("oppo", "realme")
    private val vivoKeys = setOf("vivo")
    private val oneplusKeys = setOf("oneplus")
    private val samsungKeys = setOf("samsung")
    private val meizuKeys = setOf("meizu")
  }
}
