package com.lanvilor.clock_plugin.alarm

import android.content.Intent

/**
 * Carries the id of the alarm whose notification was tapped to ClockHostApi.consumeLaunchAlarmId,
 * either held here or as an extra on the app's launch intent.
 */
object AlarmLaunchBridge {
    const val EXTRA_ALARM_ID = "com.lanvilor.clock_plugin.extra.ALARM_ID"

    @Volatile private var pendingAlarmId: Long? = null

    /** Keeps the alarm id the intent carries, if any, until consume; the intent is left as is. */
    fun captureIntent(intent: Intent?) {
        readAlarmId(intent)?.let { pendingAlarmId = it }
    }

    /** The held id, once; null when none is held. */
    fun consume(): Long? = pendingAlarmId.also { pendingAlarmId = null }

    fun clearLaunchExtras(intent: Intent?) {
        intent?.removeExtra(EXTRA_ALARM_ID)
    }

    /** The alarm id the intent carries, or null; the extra is removed so it is reported once. */
    fun extractAndClearIntent(intent: Intent?): Long? = readAlarmId(intent).also { clearLaunchExtras(intent) }

    private fun readAlarmId(intent: Intent?): Long? =
        intent?.takeIf { it.hasExtra(EXTRA_ALARM_ID) }?.getLongExtra(EXTRA_ALARM_ID, -1L)?.takeIf { it >= 0 }
}
