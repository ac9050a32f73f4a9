package com.fh.fh_tpl.video_alarm

/**
 * Result of enqueueing a native alarm fire.
 */
data class VideoAlarmEnqueueOutcome(val accepted: Boolean, val duplicate: Boolean = false)
