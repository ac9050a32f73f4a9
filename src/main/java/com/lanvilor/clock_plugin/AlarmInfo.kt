/*
 * Holds an alarm record passed between Kotlin and Dart as a flat list. toList writes the thirteen
 * fields in a fixed order and fromList reads them back by the same indexes, so both methods and
 * the Dart side must keep that order. Equality and hashing both go through the list form.
 */
package com.lanvilor.clock_plugin

/** 于 Dart 镜像的闹钟实体。 */
data class AlarmInfo(
  val id: Long,
  val hour: Long,
  val minute: Long,
  val weekdays: List<Long?>? = null,
  val triggerAtMillis: Long? = null,
  val title: String,
  val body: String,
  val enabled: Boolean,
  val snoozeTimes: Long,
  val snoozeIntervalSec: Long,
  val vibrate: Boolean,
  val playSound: Boolean,
  val callbackHandle: Long? = null
) {
  companion object {
    @Suppress("UNCHECKED_CAST")
    fun fromList(pigeonVar_list: List<Any?>): AlarmInfo {
      val id = pigeonVar_list[0] as Long
      val hour = pigeonVar_list[1] as Long
      val minute = pigeonVar_list[2] as Long
      val weekdays = pigeonVar_list[3] as List<Long?>?
      val triggerAtMillis = pigeonVar_list[4] as Long?
      val title = pigeonVar_list[5] as String
      val body = pigeonVar_list[6] as String
      val enabled = pigeonVar_list[7] as Boolean
      val snoozeTimes = pigeonVar_list[8] as Long
      val snoozeIntervalSec = pigeonVar_list[9] as Long
      val vibrate = pigeonVar_list[10] as Boolean
      val playSound = pigeonVar_list[11] as Boolean
      val callbackHandle = pigeonVar_list[12] as Long?
      return AlarmInfo(id, hour, minute, weekdays, triggerAtMillis, title, body, enabled, snoozeTimes, snoozeIntervalSec, vibrate, playSound, callbackHandle)
    }
  }

  fun toList(): List<Any?> {
    return listOf(
      id,
      hour,
      minute,
      weekdays,
      triggerAtMillis,
      title,
      body,
      enabled,
      snoozeTimes,
      snoozeIntervalSec,
      vibrate,
      playSound,
      callbackHandle,
    )
  }

  override fun equals(other: Any?): Boolean {
    if (other !is AlarmInfo) {
      return false
    }
    if (this === other) {
      return true
    }
    // The two list forms are compared through ClockApiPigeonUtils.deepEquals rather than field by
    // field.
    return ClockApiPigeonUtils.deepEquals(toList(), other.toList())
  }

  /**
   * The hash is built from the same list form that equals compares.
   */
  override fun hashCode(): Int = toList().hashCode()
}
