/*
 * Holds one day's calendar fields and formats them into the strings the date card draws. from()
 * reads them out of a GregorianCalendar, and dateAt maps month grid cells to day numbers. Weekday
 * indices run 0–6 from Sunday, matching the order of weekdays.
 */
package com.fh.fh_tpl.widgets

import java.util.GregorianCalendar

data class BoltDateSnapshot(
    val year: Int,
    val month: Int,
    val day: Int,
    val weekdayIndex: Int,
    val firstWeekdayIndex: Int,
    val daysInMonth: Int,
) {
    val monthText: String get() = month.toString().padStart(2, '0')
    val dayText: String get() = day.toString().padStart(2, '0')
    val shortDate: String get() = "$monthText/$dayText"
    val fullDate: String get() = "${month}月${dayText}日"
    val yearMonth: String get() = "${year}年${month}月"
    val weekday: String get() = "周${weekdays[weekdayIndex]}"

    /**
     * Row-major cell to day: with the month starting on Wednesday (offset 3), cell (0,3) gives 1,
     * (0,0) gives -2 and returns null, as does anything past daysInMonth.
     */
    fun dateAt(row: Int, column: Int): Int? {
        val value = row * 7 + column - firstWeekdayIndex + 1
        return if (value in 1..daysInMonth) value else null
    }

    companion object {
        val weekdays = listOf("日", "一", "二", "三", "四", "五", "六")

        fun from(calendar: GregorianCalendar = GregorianCalendar()): BoltDateSnapshot {
            // The clone keeps the caller's calendar unchanged while its copy is moved to day 1 to
            // find the grid offset and month length.
            val first = calendar.clone() as GregorianCalendar
            first.set(GregorianCalendar.DAY_OF_MONTH, 1)
            return BoltDateSnapshot(
                year = calendar.get(GregorianCalendar.YEAR),
                month = calendar.get(GregorianCalendar.MONTH) + 1,
                day = calendar.get(GregorianCalendar.DAY_OF_MONTH),
                weekdayIndex = calendar.get(GregorianCalendar.DAY_OF_WEEK) - 1,
                firstWeekdayIndex = first.get(GregorianCalendar.DAY_OF_WEEK) - 1,
                daysInMonth = first.getActualMaximum(GregorianCalendar.DAY_OF_MONTH),
            )
        }
    }
}
