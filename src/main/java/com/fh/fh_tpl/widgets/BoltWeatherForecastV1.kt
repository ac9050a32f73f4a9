/*
 * Turns a JSON array of forecast entries into at most three display items, in either hourly or
 * daily mode, with all labels in the Asia/Shanghai zone. Each entry is skipped if its time does
 * not parse exactly, if it is already past, or if it has no usable temperature. The kept entries
 * are sorted by instant and deduplicated. Any exception, including malformed JSON, gives an empty
 * list.
 */
package com.fh.fh_tpl.widgets

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

object BoltWeatherForecastV1 {
    data class Item(val label: String, val temperature: String, val condition: String)

    /**
     * Daily dates are parsed and every label is formatted in this fixed zone, whatever the device
     * zone is. Hourly times carry their own offset.
     */
    private val cityTimeZone: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")

    fun parse(raw: String, hourly: Boolean, now: Long): List<Item> {
        return try {
            val array = JSONArray(raw)
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).apply {
                isLenient = false
                timeZone = cityTimeZone
            }.format(Date(now))
            val parsed = mutableListOf<Pair<Long, Item>>()

            for (index in 0 until array.length()) {
                val entry = array.optJSONObject(index) ?: continue
                val rawTime = entry.optString(if (hourly) "time" else "date", "")
                val instant = if (hourly) {
                    parseHour(rawTime)
                } else {
                    SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).apply {
                        isLenient = false
                        timeZone = cityTimeZone
                    }.parseExact(rawTime)
                } ?: continue
                // An hourly slot is kept until an hour after it starts. With now at 10:30, a 09:30
                // entry stays and a 09:00 entry is dropped.
                if (hourly && instant < now - 3_600_000L) continue
                // This compares the raw date text against today's Shanghai date as strings.
                if (!hourly && rawTime < today) continue

                val temperature = if (hourly) {
                    number(entry, "temp")?.let { "$it°" } ?: continue
                } else {
                    val max = number(entry, "tempMax")
                    val min = number(entry, "tempMin")
                    // A daily entry needs at least one bound, and a missing side shows as "--",
                    // e.g. "28°/--". A pair longer than 8 characters, such as "-12.5°/-20.5°", is
                    // split onto two lines after the slash.
                    if (max == null && min == null) continue
                    "${max?.let { "$it°" } ?: "--"}/${min?.let { "$it°" } ?: "--"}"
                        .let { if (it.length > 8) it.replace("/", "/\n") else it }
                }
                val label = SimpleDateFormat(
                    if (hourly) "HH时" else "EEE",
                    Locale.CHINA,
                ).apply { timeZone = cityTimeZone }.format(Date(instant))
                val condition = if (entry.isNull("condition")) "" else entry.optString("condition").trim()
                parsed.add(instant to Item(label, temperature, condition))
            }

            // The sort is stable, so for duplicate instants the earlier array entry survives.
            parsed.sortedBy { it.first }
                .distinctBy { it.first }
                .take(3)
                .map { it.second }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Returns the trimmed original text, so "25.0" stays "25.0". A null, missing or non-numeric
     * value gives null, and the abs check also rejects Infinity and NaN.
     */
    private fun number(entry: JSONObject, key: String): String? {
        if (entry.isNull(key)) return null
        val text = entry.optString(key).trim()
        val value = text.toDoubleOrNull() ?: return null
        return text.takeIf { abs(value) <= Double.MAX_VALUE }
    }

    /**
     * Rejects partial matches: the parse must consume the whole string, so trailing text yields
     * null.
     */
    private fun SimpleDateFormat.parseExact(value: String): Long? {
        val position = ParsePosition(0)
        val parsed = parse(value, position) ?: return null
        return parsed.time.takeIf { position.index == value.length }
    }

    /**
     * SimpleDateFormat's Z pattern needs a "+0800"-style offset, so "+08:00" is compacted and a
     * trailing Z becomes "+0000". "…T09:00+08:00" then matches the pattern without seconds. Times
     * with no offset fail both patterns.
     */
    private fun parseHour(value: String): Long? {
        val normalized = value
            .replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
            .replace(Regex("Z$"), "+0000")
        listOf("yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ").forEach { pattern ->
            val parsed = SimpleDateFormat(pattern, Locale.US).apply {
                isLenient = false
            }.parseExact(normalized)
            if (parsed != null) return parsed
        }
        return null
    }
}
