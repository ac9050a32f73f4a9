/*
 * Describes one vendor setting entry as a five-element list in field order; fromList reverses it,
 * and equals compares those lists.
 */
package com.lanvilor.clock_plugin

/**
 * OEM 增强保活包内的单项设置。
 *
 * @param kind 厂商设置项类型。
 * @param label 展示标题。
 * @param description 清单说明文本。
 * @param canOpen 当前设备是否存在可跳转入口。
 * @param searchHint 建议在系统设置中搜索的关键字（可为空）。
 */
data class OemSettingItem (
  val kind: OemSettingKind,
  val label: String,
  val description: String? = null,
  val canOpen: Boolean? = null,
  val searchHint: String? = null
)
{
  fun toList(): List<Any?> {
    return listOf(
      kind,
      label,
      description,
      canOpen,
      searchHint,
    )
  }

  companion object {
    @Suppress("LocalVariableName", "UNUSED_VARIABLE", "RedundantSuppression", "RedundantUnitReturnType")
    fun fromList(pigeonVar_list: List<Any?>): OemSettingItem {
      // kind must already arrive as an OemSettingKind object, not its raw Int; no ofRaw lookup
      // happens here.
      val kind = pigeonVar_list[0] as OemSettingKind
      val label = pigeonVar_list[1] as String
      // Nullable casts let null through for the last three slots, matching the constructor's null
      // defaults.
      val description = pigeonVar_list[2] as String?
      val canOpen = pigeonVar_list[3] as Boolean?
      val searchHint = pigeonVar_list[4] as String?
      return OemSettingItem(kind, label, description, canOpen, searchHint)
    }
  }
  override fun equals(other: Any?): Boolean {
    if (other !is OemSettingItem) {
      return false
    }
    if (this === other) {
      return true
    }
    return ClockApiPigeonUtils.deepEquals(toList(), other.toList())  }

  /**
   * The hash follows the same list as equals, so equal items hash alike.
   */
  override fun hashCode(): Int = toList().hashCode()
}
