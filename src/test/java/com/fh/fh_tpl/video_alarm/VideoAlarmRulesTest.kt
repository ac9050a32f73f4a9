/*
 * Checks the alarm scheduling and ring queue against Robolectric's application. Fixed records and
 * start times in one known week go into nextTriggerMillis. The queue and storage are driven
 * through enqueue, consumePending and completePending, and the returned outcomes are asserted. The
 * legacy test writes the old preference keys by hand and reads them back through consumePending.
 */
package com.fh.fh_tpl.video_alarm

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class VideoAlarmRulesTest {
    /**
     * Application context that every queue and storage call shares.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Tokens stay seen even after completion, so without this reset a token from one test would be
     * a duplicate in the next.
     */
    @Before
    fun reset() = resetVideoAlarmState()

    /** 3 August 2026 is a Monday. */
    private fun aug(day: Int, hour: Int, minute: Int = 0): Long =
        Calendar.getInstance().apply { clear(); set(2026, Calendar.AUGUST, day, hour, minute) }.timeInMillis

    /**
     * Every record is due at 07:30 with id "r". With no weekdays given, the JSON array is empty.
     */
    private fun record(kind: String, vararg weekdays: Int) = VideoAlarmRecord.fromJson(
        JSONObject().put("id", "r").put("hour", 7).put("minute", 30).put("repeatKind", kind)
            .put("weekdays", JSONArray(weekdays.toList())),
    )

    @Test
    fun nextTriggerIsTheFirstMatchingTimeStrictlyAfterTheStart() {
        // Starting Monday the 3rd at 06:00, 07:30 the same day is still ahead.
        assertEquals(aug(3, 7, 30), VideoAlarmScheduler.nextTriggerMillis(record("once"), aug(3, 6)))
        // A time already passed today, or exactly now, moves to tomorrow.
        assertEquals(aug(4, 7, 30), VideoAlarmScheduler.nextTriggerMillis(record("once"), aug(3, 8)))
        assertEquals(aug(4, 7, 30), VideoAlarmScheduler.nextTriggerMillis(record("daily"), aug(3, 7, 30)))
        // From Saturday the 8th at 23:00, the next 07:30 is Sunday the 9th.
        assertEquals(aug(9, 7, 30), VideoAlarmScheduler.nextTriggerMillis(record("daily"), aug(8, 23)))
    }

    @Test
    fun weekdayRepeatsTakeOnlyTheChosenDaysMondayOneToSundaySeven() {
        // Days 1, 3 and 5 are Monday, Wednesday and Friday.
        val monWedFri = record("weekly", 1, 3, 5)
        // From Sunday noon, Monday the 3rd is the next chosen day.
        assertEquals(aug(3, 7, 30), VideoAlarmScheduler.nextTriggerMillis(monWedFri, aug(2, 12)))
        // Monday's 07:30 has passed at 08:00, so Wednesday the 5th is next.
        assertEquals(aug(5, 7, 30), VideoAlarmScheduler.nextTriggerMillis(monWedFri, aug(3, 8)))
        // From Friday after its time, the search wraps to Monday the 10th.
        assertEquals(aug(10, 7, 30), VideoAlarmScheduler.nextTriggerMillis(monWedFri, aug(7, 8)))
        // Sunday only, starting Monday the 3rd, gives Sunday the 9th.
        assertEquals(aug(9, 7, 30), VideoAlarmScheduler.nextTriggerMillis(record("weekly", 7), aug(3, 8)))
        // Today's weekday with its time passed comes round again a week later.
        assertEquals(aug(10, 7, 30), VideoAlarmScheduler.nextTriggerMillis(record("weekly", 1), aug(3, 8)))
        // A weekly record with no chosen days never triggers.
        assertNull(VideoAlarmScheduler.nextTriggerMillis(record("weekly"), aug(3, 8)))
    }

    @Test
    fun queueRefusesRepeatedAndBlankTokensEvenAfterCompletion() {
        // The first token is accepted.
        assertEquals(VideoAlarmEnqueueOutcome(true), VideoAlarmEventQueue.enqueue(app, "a", "a@1", 1L))
        // Enqueuing the same token again is refused and flagged as a duplicate.
        assertEquals(VideoAlarmEnqueueOutcome(false, duplicate = true), VideoAlarmEventQueue.enqueue(app, "a", "a@1", 1L))
        // A blank token is refused without the duplicate flag.
        assertEquals(VideoAlarmEnqueueOutcome(false), VideoAlarmEventQueue.enqueue(app, "a", " ", 1L))
        // Completing succeeds only once for a token.
        assertTrue(VideoAlarmStorage.completePending(app, "a@1"))
        assertFalse(VideoAlarmStorage.completePending(app, "a@1"))
        // A completed token still counts as seen.
        assertEquals(VideoAlarmEnqueueOutcome(false, duplicate = true), VideoAlarmEventQueue.enqueue(app, "a", "a@1", 1L))
        // Nothing is left to consume once the only ring is completed.
        assertNull(VideoAlarmStorage.consumePending(app))
    }

    @Test
    fun legacyPendingKeysBecomeAQueuedRingAndTheLastTokenStaysSeen() {
        // Writes the old single-ring keys straight into the preference file.
        app.getSharedPreferences("bolt_video_alarm_native", Context.MODE_PRIVATE).edit()
            .putString("pending_id", "old").putString("pending_token", "old@5").putLong("pending_at", 5L)
            .putString("last_token", "old@1").commit()
        // The old keys come out as one ring map.
        assertEquals(mapOf("alarmId" to "old", "fireToken" to "old@5", "triggerAtMillis" to 5L), VideoAlarmStorage.consumePending(app))
        // Migration removes the old keys.
        assertFalse(app.getSharedPreferences("bolt_video_alarm_native", Context.MODE_PRIVATE).contains("pending_id"))
        // The old last_token joins the seen tokens.
        assertTrue(VideoAlarmEventQueue.enqueue(app, "old", "old@1", 1L).duplicate)
        // A later ring waits until the presenting one is completed.
        VideoAlarmEventQueue.enqueue(app, "new", "new@9", 9L)
        // old@5 was consumed but not completed, so it still blocks the queue.
        assertNull(VideoAlarmStorage.consumePending(app))
        assertTrue(VideoAlarmStorage.completePending(app, "old@5"))
        // Completing old@5 lets the next queued ring through.
        assertEquals(mapOf("alarmId" to "new", "fireToken" to "new@9", "triggerAtMillis" to 9L), VideoAlarmStorage.consumePending(app))
        assertNull(VideoAlarmStorage.consumePending(app))
    }
}
