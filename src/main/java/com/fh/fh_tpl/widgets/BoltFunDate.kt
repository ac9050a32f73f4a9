/*
 * Calendar helpers shared by the fun widgets: zero-padded year-month-day keys and their parsing, a
 * DST-free day number, the coming Saturday, the Monday-to-Sunday week, and a streak over a log
 * keyed by those same keys. Every helper that moves a date works on a clone, so the caller's
 * calendar is left unchanged.
 */
package com.fh.fh_tpl.widgets

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

internal object BoltFunDate {
    fun key(date: Calendar): String =
        String.format(Locale.ROOT, "%04d-%02d-%02d", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH))

    /**
     * Non-lenient mode plus the timeInMillis read forces validation, so month 13, a non-number, or
     * anything other than three parts yields null.
     */
    fun parse(value: String): Calendar? = try {
        val parts = value.split('-').map { it.toInt() }
        if (parts.size != 3) null else GregorianCalendar().apply {
            isLenient = false
            clear()
            set(parts[0], parts[1] - 1, parts[2])
            timeInMillis
        }
    } catch (_: Exception) { null }

    fun ordinal(date: Calendar): Long {
        val utc = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
        }
        // UTC calendar days have no DST, so this is an exact day number without hour drift.
        return utc.timeInMillis / 86_400_000L
    }

    fun weekend(now: Calendar): Calendar = (now.clone() as Calendar).apply {
        // Days ahead to Saturday. Wednesday (4) gives (7-4+7)%7 = 3, and a Saturday gives 0, so it
        // returns itself.
        add(Calendar.DAY_OF_MONTH, (Calendar.SATURDAY - get(Calendar.DAY_OF_WEEK) + 7) % 7)
    }

    fun week(now: Calendar): List<Calendar> {
        val start = (now.clone() as Calendar).apply {
            // Days back to Monday. Sunday (1) gives (1-2+7)%7 = 6, so Sunday ends the week rather
            // than starting it.
            add(Calendar.DAY_OF_MONTH, -((get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7))
        }
        return (0..6).map { offset -> (start.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, offset) } }
    }

    /**
     * A day counts only when its logged value is exactly 15. For example, today 15, yesterday 15
     * and the day before 7 gives 2. The log.size guard bounds the loop.
     */
    fun streak(log: Map<String, Int>, now: Calendar): Int {
        val day = now.clone() as Calendar
        var count = 0
        // An unfinished today does not break the streak; counting starts from yesterday.
        if (log[key(day)] != 15) day.add(Calendar.DAY_OF_MONTH, -1)
        while (log[key(day)] == 15 && count <= log.size) {
            count++
            day.add(Calendar.DAY_OF_MONTH, -1)
        }
        return count
    }
}
