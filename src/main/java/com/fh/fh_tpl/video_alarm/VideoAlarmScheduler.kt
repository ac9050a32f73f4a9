package com.fh.fh_tpl.video_alarm

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import java.util.Calendar

/** Scheduling entry points; the system registration itself is [VideoAlarmDurable]'s. */
object VideoAlarmScheduler {
    fun schedule(context: Context, record: VideoAlarmRecord): ScheduleOutcome =
        VideoAlarmDurable.schedule(context, record)

    fun cancel(context: Context, id: String) = VideoAlarmDurable.cancel(context, id)

    fun rescheduleAll(context: Context) = VideoAlarmDurable.restore(context)

    /** Exact alarms need no grant before API 31. */
    fun canExact(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    fun exactSettingsIntent(): Intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)

    /**
     * The first hour:minute strictly after [fromMillis], in the device time zone. "once" and
     * "daily" take any day; other kinds take only the record's weekdays (1 = Monday .. 7 = Sunday),
     * and with none of them there is no next time.
     */
    fun nextTriggerMillis(record: VideoAlarmRecord, fromMillis: Long): Long? {
        val anyDay = record.repeatKind == "once" || record.repeatKind == "daily"
        if (!anyDay && record.weekdays.none { it in 1..7 }) return null
        val at = Calendar.getInstance().apply {
            timeInMillis = fromMillis
            set(Calendar.HOUR_OF_DAY, record.hour)
            set(Calendar.MINUTE, record.minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Eight days reach every weekday once more even when today's time has passed.
        repeat(8) {
            // Calendar counts Sunday as 1, so Monday 2 becomes 1 and Sunday 1 becomes 7.
            val weekday = (at.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
            if (at.timeInMillis > fromMillis && (anyDay || weekday in record.weekdays)) {
                return at.timeInMillis
            }
            at.add(Calendar.DAY_OF_MONTH, 1)
        }
        return null
    }
}
