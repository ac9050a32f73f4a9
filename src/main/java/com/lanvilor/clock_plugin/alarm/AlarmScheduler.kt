package com.lanvilor.clock_plugin.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.lanvilor.clock_plugin.AlarmInfo
import java.util.Calendar

/**
 * Schedules exact alarms via [AlarmManager].
 *
 * Uses [AlarmManager.setAlarmClock] when the app has a launch intent to show,
 * otherwise falls back to [AlarmManager.setExactAndAllowWhileIdle]. Throws
 * [SecurityException] if the exact-alarm grant is missing so the caller can
 * prompt the user to grant `SCHEDULE_EXACT_ALARM`.
 */
class AlarmScheduler(private val context: Context) {
    private val alarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** Schedule a one-shot exact alarm at [triggerAtMillis]. */
    @Throws(SecurityException::class)
    fun schedule(
        alarm: AlarmInfo,
        triggerAtMillis: Long,
        fromSnooze: Boolean = false,
    ) {
        // canScheduleExactAlarms exists only from API 31, and below that exact alarms need no
        // grant. The check runs before any PendingIntent is created, so a missing grant leaves
        // nothing registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            throw SecurityException(
                "SCHEDULE_EXACT_ALARM not granted; open app settings to allow exact alarms",
            )
        }

        // The extras are not part of PendingIntent matching. cancelPending can rebuild a bare
        // intent to the same receiver and still find this one by request code. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing match.
        val operationIntent = Intent(context, AlarmBroadcastReceiver::class.java).apply {
            putExtra("alarm_id", alarm.id)
            putExtra("from_snooze", fromSnooze)
        }
        val operation = PendingIntent.getBroadcast(
            context,
            pendingRequestCode(alarm.id, fromSnooze),
            operationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // "Show" intent launched when the user taps the system clock icon.
        val showIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP) }
        // This code is always derived with fromSnooze = false, so regular and snooze schedules
        // share one show PendingIntent. For alarm id 7 the code is 500007.
        val showPending: PendingIntent? = showIntent?.let {
            PendingIntent.getActivity(
                context,
                pendingRequestCode(alarm.id, false) + SHOW_INTENT_CODE_OFFSET,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        // setAlarmClock is used only when a launch intent exists. Otherwise
        // setExactAndAllowWhileIdle with RTC_WAKEUP still fires in Doze. In both cases
        // triggerAtMillis is wall-clock time.
        if (showPending != null) {
            val info = AlarmManager.AlarmClockInfo(triggerAtMillis, showPending)
            alarmManager.setAlarmClock(info, operation)
            Log.i(TAG, "setAlarmClock id=${alarm.id} at=$triggerAtMillis")
        } else {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                operation,
            )
            Log.i(TAG, "setExact id=${alarm.id} at=$triggerAtMillis")
        }
    }

    /** Cancel any pending trigger for this alarm id. */
    fun cancel(alarmId: Long) {
        cancelPending(alarmId, fromSnooze = false)
    }

    /** Cancel any pending snooze trigger for this alarm id. */
    fun cancelSnooze(alarmId: Long) {
        cancelPending(alarmId, fromSnooze = true)
    }

    private fun cancelPending(alarmId: Long, fromSnooze: Boolean) {
        val intent = Intent(context, AlarmBroadcastReceiver::class.java)
        val operation = PendingIntent.getBroadcast(
            context,
            pendingRequestCode(alarmId, fromSnooze),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        alarmManager.cancel(operation)
    }

    /**
     * For example, alarm id 42 gives 42, and its snooze gives 1_000_042. Only the low 31 bits of
     * the id are used.
     */
    private fun pendingRequestCode(alarmId: Long, fromSnooze: Boolean): Int {
        // Request codes must be stable per (alarm, snooze-ness) so we can find
        // the pending intent later to cancel it. We mask to a non-negative int.
        val base = (alarmId and 0x7FFFFFFFL).toInt()
        return if (fromSnooze) base + SNOOZE_REQUEST_CODE_OFFSET else base
    }

    /**
     * Compute the next trigger time for [alarm] relative to [from],
     * then schedule. No-op if the alarm is disabled.
     */
    fun scheduleNext(alarm: AlarmInfo, from: Long = System.currentTimeMillis()) {
        // A disabled alarm returns here without cancelling anything already scheduled for it.
        if (!alarm.enabled) return
        // Null means a fixed trigger time has already passed, so nothing is scheduled.
        val next = computeNextTriggerMillis(alarm, from) ?: return
        schedule(alarm, next, fromSnooze = false)
    }

    companion object {
        private const val TAG = "ClockPlugin.AlarmScheduler"
        private const val SNOOZE_REQUEST_CODE_OFFSET = 1_000_000
        private const val SHOW_INTENT_CODE_OFFSET = 500_000

        /**
         * Pure next-trigger computation. Returns null if the alarm has a fixed
         * trigger time that is not after [fromMillis].
         */
        fun computeNextTriggerMillis(alarm: AlarmInfo, fromMillis: Long): Long? {
            val triggerAt = alarm.triggerAtMillis
            // A value of zero or below counts as unset and falls through to the hour/minute rules.
            if (triggerAt != null && triggerAt > 0L) {
                return if (triggerAt > fromMillis) triggerAt else null
            }

            val base = Calendar.getInstance().apply { timeInMillis = fromMillis }
            // Null entries and values outside 1..7 are dropped. If none remain, the alarm is
            // treated as a one-shot.
            val weekdays = (alarm.weekdays ?: emptyList())
                .mapNotNull { it?.toInt() }
                .filter { it in 1..7 }

            if (weekdays.isEmpty()) {
                // One-shot: next occurrence of HH:MM strictly after now.
                val today = computeNextTriggerMillisAtDay(alarm, base)
                // For example, at 08:00 an alarm set for 07:30 gives tomorrow at 07:30. The second
                // result is not re-checked against fromMillis.
                return if (today > fromMillis) today else {
                    val tomorrow = (base.clone() as Calendar).apply {
                        add(Calendar.DAY_OF_YEAR, 1)
                    }
                    computeNextTriggerMillisAtDay(alarm, tomorrow)
                }
            }

            // Weekday-scoped: pick the earliest day from today through the same
            // weekday next week that (a) matches the weekday mask, and (b) is in
            // the future.
            var bestMillis: Long? = null
            // Eight offsets (0..7) are checked, not seven. If only today's weekday is set and its
            // time has passed, offset 7 picks the same weekday next week.
            for (offset in 0..7) {
                // The default time zone is used, so weekday and HH:MM are taken in the device's
                // current zone.
                val day = Calendar.getInstance().apply {
                    timeInMillis = fromMillis
                    add(Calendar.DAY_OF_YEAR, offset)
                }
                val dow = day.get(Calendar.DAY_OF_WEEK) // Sunday=1..Saturday=7
                // Convert to Monday=1..Sunday=7.
                val normalizedDow = if (dow == Calendar.SUNDAY) 7 else dow - 1
                if (normalizedDow !in weekdays) continue
                val candidate = computeNextTriggerMillisAtDay(alarm, day)
                // Only offset 0 can produce a time not after fromMillis. Later offsets are at
                // least a day ahead at the same HH:MM.
                if (offset == 0 && candidate <= fromMillis) continue
                if (bestMillis == null || candidate < bestMillis) {
                    bestMillis = candidate
                }
            }
            return bestMillis
        }

        /**
         * The input is cloned so the caller's calendar is left unchanged. Seconds and millis are
         * zeroed. Calendar is lenient by default, so an hour of 25 would roll into the next day.
         */
        private fun computeNextTriggerMillisAtDay(alarm: AlarmInfo, calendar: Calendar): Long {
            val cal = calendar.clone() as Calendar
            cal.set(Calendar.HOUR_OF_DAY, alarm.hour.toInt())
            cal.set(Calendar.MINUTE, alarm.minute.toInt())
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            return cal.timeInMillis
        }
    }
}
