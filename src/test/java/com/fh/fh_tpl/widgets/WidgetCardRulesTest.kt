/*
 * Robolectric tests of the rules behind single widget cards: day counts on birthday, anniversary
 * and countdown cards, mood faces taken from a JSON log, habit streaks, battery texts from the
 * sticky BATTERY_CHANGED broadcast, and calendar texts and grid cells. Most checks save a config
 * through WidgetHost.render, which places one instance, sends it APPWIDGET_UPDATE and returns the
 * drawn view. The other checks call BoltFunDate, BoltBatterySnapshot and BoltDateSnapshot
 * directly. Dates come from day(), so expected values follow the real clock and default time zone
 * at run time.
 */
package com.fh.fh_tpl.widgets

import android.content.Intent
import android.graphics.Color
import android.os.BatteryManager
import android.widget.TextView
import com.fh.fh_tpl.R
import com.fh.fh_tpl.widgets.WidgetHost.app
import com.fh.fh_tpl.widgets.WidgetHost.bitmap
import com.fh.fh_tpl.widgets.WidgetHost.colorOf
import com.fh.fh_tpl.widgets.WidgetHost.render
import com.fh.fh_tpl.widgets.WidgetHost.text
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import kotlin.math.abs

/**
 * NATIVE graphics mode gives bitmaps real pixels, which the mood checks sample with getPixel.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetCardRulesTest {
    /**
     * Empties each widget provider's intent filter before every test, so a broadcast reaches only
     * the provider it names.
     */
    @Before fun deliverAsAndroid() = WidgetHost.asAndroid()

    /**
     * Builds the config key for the date offset days from today with the same BoltFunDate.key the
     * widgets read, so the keys match whatever format that uses.
     */
    private fun day(offset: Int) = (Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }).let(BoltFunDate::key)

    @Test
    fun metricWidgetsCountDaysUntilAndSince() {
        // A birthday two days ahead shows 2, a birthday three days past shows -3, an anniversary
        // three days past shows 3, and a countdown with an empty or unparsable date shows 0.
        for ((cls, date, shown) in listOf(
            Triple(BoltBirthdayWidgetProvider::class.java, day(2), "2"),
            Triple(BoltBirthdayWidgetProvider::class.java, day(-3), "-3"),
            Triple(BoltAnniversaryWidgetProvider::class.java, day(-3), "3"),
            Triple(BoltCountdownWidgetProvider::class.java, "", "0"),
            Triple(BoltCountdownWidgetProvider::class.java, "someday", "0"),
        )) {
            // The message names the provider and the date, so a failing row can be told apart.
            assertEquals("${cls.simpleName} $date", shown, render(cls, mapOf("date" to date)).text(R.id.bolt_widget_value))
        }
        // A spring-forward day between today and the date still counts whole days: the next one
        // ahead, or else (a fall-back change comes first) the last one behind.
        val zone = TimeZone.getDefault()
        // The default zone is changed for the whole JVM, so finally restores it even when the
        // assertion fails.
        try {
            val newYork = ZoneId.of("America/New_York")
            TimeZone.setDefault(TimeZone.getTimeZone(newYork))
            val next = newYork.rules.nextTransition(Instant.now())
            // When the next transition is a fall-back overlap, the previous one is a
            // spring-forward gap, so change is a gap either way.
            val change = if (next.isGap) next else newYork.rules.previousTransition(Instant.now())
            // One day past a gap that lies ahead, counted toward by the birthday card, or one day
            // before a gap that lies behind, counted since by the anniversary card, so the span
            // from today always contains the short day.
            val date = change.dateTimeAfter.toLocalDate().plusDays(if (next.isGap) 1 else -1)
            val cls = if (next.isGap) BoltBirthdayWidgetProvider::class.java else BoltAnniversaryWidgetProvider::class.java
            // Counted on local dates in the zone, so the 23-hour day still counts as one whole
            // day.
            val days = abs(ChronoUnit.DAYS.between(LocalDate.now(newYork), date))
            assertEquals("$date", "$days", render(cls, mapOf("date" to "$date")).text(R.id.bolt_widget_value))
        } finally {
            TimeZone.setDefault(zone)
        }
        // Title and value colour come from config, and the suffix keeps its fixed day unit.
        val styled = render(BoltAnniversaryWidgetProvider::class.java, mapOf("text" to "在一起", "color" to "#00FF00"))
        assertEquals(listOf("在一起", "天"), listOf(styled.text(R.id.bolt_widget_title), styled.text(R.id.bolt_widget_suffix)))
        assertEquals(Color.GREEN, styled.findViewById<TextView>(R.id.bolt_widget_value).currentTextColor)
        // An unparsable colour keeps the widget's own.
        val fallback = render(BoltBirthdayWidgetProvider::class.java, mapOf("color" to "gold"))
        assertEquals(Color.parseColor("#FFD35A"), fallback.findViewById<TextView>(R.id.bolt_widget_value).currentTextColor)
    }

    @Test
    fun moodLogPicksTheFaceOfEachDay() {
        // Colours of two mood faces, each a solid placeholder drawable, used to recognise which
        // face a card drew.
        val faces = intArrayOf(R.drawable.bolt_fun_mood_face_0, R.drawable.bolt_fun_mood_face_3).map(::colorOf)
        val art = colorOf(R.drawable.bolt_fun_mood_small_v1)
        // The small card draws today's face beside its label; a value outside the seven moods is unrecorded.
        for ((log, pixel) in listOf("""{"${day(0)}":3}""" to faces[1], """{"${day(0)}":9}""" to art, """{"${day(-1)}":0}""" to art)) {
            // One fixed pixel of the background bitmap is compared for each log.
            assertEquals(log, pixel, render(BoltFunMoodSmallWidgetProvider::class.java, mapOf("moodLog" to log)).bitmap(R.id.bolt_widget_bg).getPixel(257, 124))
        }
        // The wide card has a Monday-first week row; days without a mood get the empty face.
        val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7
        // Another day of the same week; an index of 6 wraps to 0.
        val other = (today + 1) % 7
        // The log also holds a non-integer entry, and today's face is still expected.
        val week = render(BoltFunMoodWideWidgetProvider::class.java, mapOf("moodLog" to """{"${day(0)}":0,"bad":"x"}""")).bitmap(R.id.bolt_widget_bg)
        // Maps a week-row index to an x position in the bitmap, at a fixed y.
        val face = { index: Int -> week.getPixel(((57.5f + 61 * index) * 1.25f).toInt(), 170) }
        assertEquals(listOf(faces[0], colorOf(R.drawable.bolt_fun_mood_face_empty)), listOf(face(today), face(other)))
    }

    @Test
    fun habitStreakCountsFullDaysBackFromToday() {
        val now = Calendar.getInstance()
        // Turns offsets into date keys, so each streak case is written relative to today.
        val streak = { log: Map<Int, Int> -> BoltFunDate.streak(log.mapKeys { day(it.key) }, now) }
        // Days logged with 15 count toward the run and 7 does not, so the run from today back
        // stops before day -3, at 3.
        assertEquals(3, streak(mapOf(0 to 15, -1 to 15, -2 to 15, -3 to 7)))
        // An unfinished today doesn't break yesterday's run; a gap does.
        assertEquals(2, streak(mapOf(0 to 5, -1 to 15, -2 to 15)))
        // Today is logged, day -1 is missing and day -2 is logged, which gives 1.
        assertEquals(1, streak(mapOf(0 to 15, -2 to 15)))
        // An empty log gives 0.
        assertEquals(0, streak(emptyMap()))
    }

    @Test
    fun batterySnapshotReadsTheStickyBroadcast() {
        // Each call replaces the previous sticky intent, and booleans and ints go through their
        // matching putExtra overloads.
        fun read(vararg extras: Pair<String, Any>): BoltBatterySnapshot {
            val intent = Intent(Intent.ACTION_BATTERY_CHANGED)
            extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v as Int) }
            app.sendStickyBroadcast(intent)
            return BoltBatterySnapshot.read(app)
        }
        // Level 37 of scale 50 is 74%. Temperature 300 is in tenths of a degree and shows as 30°C.
        // With no voltage extra the voltage shows a dash.
        val full = read(BatteryManager.EXTRA_LEVEL to 37, BatteryManager.EXTRA_SCALE to 50,
            BatteryManager.EXTRA_STATUS to BatteryManager.BATTERY_STATUS_FULL, BatteryManager.EXTRA_TEMPERATURE to 300)
        assertEquals(listOf("74%", "已充满", "30°C", "—"), listOf(full.percentText, full.statusText, full.temperatureText, full.voltageText))
        // Level 80 of scale 50 would be above 100%, and the snapshot shows "--%". With no status
        // extra it shows the pending status text.
        val unknown = read(BatteryManager.EXTRA_LEVEL to 80, BatteryManager.EXTRA_SCALE to 50)
        assertEquals(listOf("--%", "状态待更新"), listOf(unknown.percentText, unknown.statusText))
        // A battery reported absent yields the default snapshot, whatever the level.
        assertEquals(BoltBatterySnapshot(), read(BatteryManager.EXTRA_PRESENT to false, BatteryManager.EXTRA_LEVEL to 10))
        // 65 minutes splits into 1 hour 5 minutes; 45 stays minutes only.
        assertEquals(listOf("1小时5分钟", "45分钟"), listOf(65, 45).map { BoltBatterySnapshot(remainingMinutes = it).estimateText })
    }

    @Test
    fun dateSnapshotTexts() {
        val date = BoltDateSnapshot.from(GregorianCalendar(2025, Calendar.MARCH, 5))
        assertEquals(listOf("3月05日", "2025年3月", "周三", "03/05"), listOf(date.fullDate, date.yearMonth, date.weekday, date.shortDate))
        // March 2025 starts on a Saturday and has 31 days.
        assertEquals(listOf(null, 1, 30, 31, null), listOf(date.dateAt(0, 5), date.dateAt(0, 6), date.dateAt(5, 0), date.dateAt(5, 1), date.dateAt(5, 2)))
    }
}
