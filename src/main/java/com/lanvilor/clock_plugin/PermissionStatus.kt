/*
 * Holds five optional permission flags, converting them to and from a list in constructor order
 * that equality and hashing compare.
 */
package com.lanvilor.clock_plugin

/**
 * 权限状态数据类 —— exactAlarm、notification、reminder、batteryOptimizationIgnored、
 * notificationChannelHighImportance 五项，均可为空。
 */
data class PermissionStatus (
  val exactAlarmGranted: Boolean? = null,
  val notificationGranted: Boolean? = null,
  val reminderGranted: Boolean? = null,
  val batteryOptimizationIgnored: Boolean? = null,
  val notificationChannelHighImportance: Boolean? = null
)
{
  fun toList(): List<Any?> {
    // fromList reads this layout back by index, so reordering fields means changing both methods.
    return listOf(
      exactAlarmGranted,
      notificationGranted,
      reminderGranted,
      batteryOptimizationIgnored,
      notificationChannelHighImportance,
    )
  }

  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PermissionStatus {
      // Each slot may hold null; any non-Boolean value throws ClassCastException, and a list
      // shorter than five throws IndexOutOfBoundsException.
      val exactAlarmGranted = pigeonVar_list[0] as Boolean?
      val notificationGranted = pigeonVar_list[1] as Boolean?
      val reminderGranted = pigeonVar_list[2] as Boolean?
      val batteryOptimizationIgnored = pigeonVar_list[3] as Boolean?
      val notificationChannelHighImportance = pigeonVar_list[4] as Boolean?
      return PermissionStatus(exactAlarmGranted, notificationGranted, reminderGranted, batteryOptimizationIgnored, notificationChannelHighImportance)
    }
  }
  override fun equals(other: Any?): Boolean {
    if (other !is PermissionStatus) {
      return false
    }
    if (this === other) {
      return true
    }
    // Null and false differ here, so instances holding them in the same slot are unequal.
    return ClockApiPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
