package com.fh.fh_tpl.video_alarm

/** 排程结果。 */
data class ScheduleOutcome(
    val success: Boolean,
    val taskId: String = "",
    val errorCode: String = "",
    val message: String = "",
    val inexact: Boolean = false,
)
