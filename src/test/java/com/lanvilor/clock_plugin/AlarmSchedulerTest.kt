/*
 * Checks AlarmScheduler.computeNextTriggerMillis against a fixed Wednesday at 08:00 local time for
 * three cases: a fixed trigger time, a one-shot hour and minute, and weekday repeats. Every case
 * uses the same AlarmInfo apart from hour, minute, weekdays and triggerAt.
 */
package com.lanvilor.clock_plugin

import com.lanvilor.clock_plugin.alarm.AlarmScheduler
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlarmSchedulerTest {
    /** Wednesday 15 January 2025 plus [days], at [hour]:[minute] local time. */
    private fun at(days: Int, hour: Int, minute: Int): Long = Calendar.getInstance().apply {
        // clear() zeroes seconds and milliseconds so that times compare exactly; day 15 + days
        // rolls into the next month if needed.
        clear()
        set(2025, Calendar.JANUARY, 15 + days, hour, minute)
    }.timeInMillis

    private val now = at(0, 8, 0)

    private fun next(hour: Long, minute: Long, weekdays: List<Long?>? = null, triggerAt: Long? = null) =
        AlarmScheduler.computeNextTriggerMillis(
            AlarmInfo(1, hour, minute, weekdays, triggerAt, "", "", true, 0, 60, true, true), now,
        )

    @Test
    fun fixedTimeIsUsedOnlyWhileAhead() {
        // A trigger time even one millisecond ahead is returned as is, while one equal to now
        // gives null.
        assertEquals(now + 1, next(7, 0, triggerAt = now + 1))
        assertNull(next(7, 0, triggerAt = now))
        // Zero counts as unset, so hour and minute apply.
        assertEquals(at(0, 9, 0), next(9, 0, triggerAt = 0))
    }

    @Test
    fun oneShotTakesTheNextHourAndMinuteStrictlyAfterNow() {
        // 09:15 is still ahead today; 07:30 has passed, so it moves to tomorrow; 08:00 equals now,
        // so it also moves to tomorrow.
        assertEquals(at(0, 9, 15), next(9, 15))
        assertEquals(at(1, 7, 30), next(7, 30))
        assertEquals(at(1, 8, 0), next(8, 0))
        // Weekdays outside 1..7 and nulls are dropped, leaving a one-shot.
        assertEquals(at(1, 7, 30), next(7, 30, listOf(0L, 8L, null)))
    }

    @Test
    fun weekdaysPickTheEarliestMatchingDayMondayFirst() {
        // Wednesday is 3, Monday 1, Sunday 7.
        assertEquals(at(0, 9, 0), next(9, 0, listOf(3L, 5L)))
        // 07:00 has passed today, so the next match is Friday (5), two days on; with Wednesday
        // alone, it falls a week later.
        assertEquals(at(2, 7, 0), next(7, 0, listOf(3L, 5L)))
        assertEquals(at(7, 7, 0), next(7, 0, listOf(3L)))
        // Sunday (7) is four days after Wednesday and Monday (1) five.
        assertEquals(at(4, 6, 0), next(6, 0, listOf(7L)))
        assertEquals(at(5, 6, 0), next(6, 0, listOf(1L)))
    }
}
