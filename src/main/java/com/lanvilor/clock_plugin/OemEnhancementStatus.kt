/*
 * Bundles a vendor label, raw manufacturer string and setting items, round-tripping them through a
 * positional three-element list that also backs equality and hashing.
 */
package com.lanvilor.clock_plugin

/**
 * OEM 增强保活包：厂商标签、原始厂商串、白名单项。
 */
data class OemEnhancementStatus (
  val vendorLabel: String,
  val manufacturerRaw: String,
  val items: List<OemSettingItem>
)
{
  fun toList(): List<Any?> {
    return listOf(
      vendorLabel,
      manufacturerRaw,
      items,
    )
  }

  companion object {
    @Suppress("LocalVariableName", "UNUSED_VARIABLE", "RedundantSuppression", "RedundantUnitReturnType")
    fun fromList(pigeonVar_list: List<Any?>): OemEnhancementStatus {
      // Indices must match toList order; a missing index or a wrongly typed entry throws instead
      // of yielding a default.
      val vendorLabel = pigeonVar_list[0] as String
      val manufacturerRaw = pigeonVar_list[1] as String
      val items = pigeonVar_list[2] as List<OemSettingItem>
      return OemEnhancementStatus(vendorLabel, manufacturerRaw, items)
    }
  }
  override fun equals(other: Any?): Boolean {
    // The type check runs first, so null or any other type returns false.
    if (other !is OemEnhancementStatus) {
      return false
    }
    if (this === other) {
      return true
    }
    return ClockApiPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
