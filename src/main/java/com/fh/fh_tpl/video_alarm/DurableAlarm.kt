package com.fh.fh_tpl.video_alarm

/** 持久化闹钟：闹钟记录及其到期时间。 */
data class DurableAlarm(val record: VideoAlarmRecord, val due: Long)
