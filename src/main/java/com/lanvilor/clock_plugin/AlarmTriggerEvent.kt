/*
 * Data class for the alarm-fired event, sent between Kotlin and Dart: toList turns it into a flat
 * list and fromList rebuilds it. ClockHostApiCodec tags it with marker byte 132.
 */
package com.lanvilor.clock_plugin

/** 闹钟响起事件：闹钟 id、触发时刻、是否来自稍后提醒、触发来源。 */
data class AlarmTriggerEvent (
  val alarmId: Long,
  val triggeredAt: Long,
  val fromSnooze: Boolean,
  val source: TriggerSource
)
{
  /** Element order is the wire order; fromList reads the same indices. */
  fun toList(): List<Any?> {
    return listOf(
      alarmId,
      triggeredAt,
      fromSnooze,
      source,
    )
  }

  companion object {
    /**
     * Each index is cast as it is read: a list shorter than four elements throws
     * IndexOutOfBoundsException, and a value of the wrong type throws ClassCastException.
     */
    fun fromList(pigeonVar_list: List<Any?>): AlarmTriggerEvent {
      val alarmId = pigeonVar_list[0] as Long
      val triggeredAt = pigeonVar_list[1] as Long
      val fromSnooze = pigeonVar_list[2] as Boolean
      val source = pigeonVar_list[3] as TriggerSource
      return AlarmTriggerEvent(alarmId, triggeredAt, fromSnooze, source)
    }
  }
}
