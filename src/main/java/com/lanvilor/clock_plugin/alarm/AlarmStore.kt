/*
 * Keeps every alarm as one JSON array string under a single preference key, and each read parses
 * that whole string back into a list of AlarmInfo. upsert, remove and getById all go through
 * getAlarms, so every change reads the full list, edits it in memory and rewrites the whole array
 * through saveAlarms. The same preferences file also holds the dispatcher handle and one snooze
 * counter per alarm, under their own keys. All writes use apply(), which updates the in-memory
 * values at once and writes them to disk later.
 */
package com.lanvilor.clock_plugin.alarm

import android.content.Context
import android.content.SharedPreferences
import com.lanvilor.clock_plugin.AlarmInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists alarm configurations to SharedPreferences as a single JSON array,
 * so alarms can be rebuilt after a reboot — see [BootReceiver].
 */
class AlarmStore(context: Context) {
    companion object {
        private const val PREFS = "clock_plugin_alarms"
        private const val KEY_ALARMS = "alarms"
        /** Stores the dispatcher handle. */
        private const val KEY_DISPATCHER = "dispatcher_handle"

        /**
         * triggerAtMillis and callbackHandle are omitted when null. Weekdays are always written as
         * an array, so null weekdays read back as an empty list.
         */
        fun toJson(alarm: AlarmInfo): JSONObject = JSONObject().apply {
            put("id", alarm.id)
            put("hour", alarm.hour)
            put("minute", alarm.minute)
            put("title", alarm.title)
            put("body", alarm.body)
            put("enabled", alarm.enabled)
            put("snoozeTimes", alarm.snoozeTimes)
            put("snoozeIntervalSec", alarm.snoozeIntervalSec)
            put("vibrate", alarm.vibrate)
            put("playSound", alarm.playSound)
            alarm.triggerAtMillis?.let { put("triggerAtMillis", it) }
            alarm.callbackHandle?.let { put("callbackHandle", it) }
            val arr = JSONArray()
            // Null entries are dropped rather than written, so weekdays [1, null, 3] are stored as
            // [1, 3].
            alarm.weekdays?.forEach { if (it != null) arr.put(it) }
            put("weekdays", arr)
        }

        /**
         * id, hour, minute, snoozeTimes and snoozeIntervalSec are read with getLong, which throws
         * JSONException when the key is missing. The remaining fields fall back to defaults: blank
         * title and body, and enabled, vibrate and playSound set to true.
         */
        fun fromJson(json: JSONObject?): AlarmInfo? {
            if (json == null) return null
            val weekdaysArr = json.optJSONArray("weekdays")
            val weekdays = mutableListOf<Long?>()
            if (weekdaysArr != null) {
                // optLong gives 0 for an entry that is not a number. computeNextTriggerMillis only
                // keeps values in 1..7, so such an entry is ignored there.
                for (i in 0 until weekdaysArr.length()) weekdays.add(weekdaysArr.optLong(i))
            }
            // A key that is absent and a key holding JSON null both become a Kotlin null, so the
            // alarm falls back to its hour, minute and weekdays.
            val triggerAt = if (json.has("triggerAtMillis") && !json.isNull("triggerAtMillis")) {
                json.getLong("triggerAtMillis")
            } else null
            return AlarmInfo(
                id = json.getLong("id"),
                hour = json.getLong("hour"),
                minute = json.getLong("minute"),
                weekdays = weekdays,
                triggerAtMillis = triggerAt,
                title = json.optString("title", ""),
                body = json.optString("body", ""),
                enabled = json.optBoolean("enabled", true),
                snoozeTimes = json.getLong("snoozeTimes"),
                snoozeIntervalSec = json.getLong("snoozeIntervalSec"),
                vibrate = json.optBoolean("vibrate", true),
                playSound = json.optBoolean("playSound", true),
                callbackHandle = if (json.has("callbackHandle")) json.getLong("callbackHandle") else null,
            )
        }
    }

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getAlarms(): List<AlarmInfo> {
        // When nothing is stored, the result is an empty list. If the stored string is not a valid
        // JSON array, the JSONArray constructor throws.
        val raw = prefs.getString(KEY_ALARMS, null) ?: return emptyList()
        val arr = JSONArray(raw)
        val result = mutableListOf<AlarmInfo>()
        for (i in 0 until arr.length()) {
            // Array elements that are not JSON objects are skipped, and the rest of the list still
            // loads.
            val obj = arr.optJSONObject(i) ?: continue
            val alarm = fromJson(obj) ?: continue
            result.add(alarm)
        }
        return result
    }

    fun saveAlarms(alarms: List<AlarmInfo>) {
        val arr = JSONArray()
        alarms.forEach { arr.put(toJson(it)) }
        prefs.edit().putString(KEY_ALARMS, arr.toString()).apply()
    }

    fun upsert(alarm: AlarmInfo) {
        // The old entry is removed and the new one is appended, so the alarm moves to the end of
        // the list. For example, upserting id 1 into [1, 2, 3] gives [2, 3, 1]. Any duplicates
        // with the same id are also removed.
        val next = getAlarms().filterNot { it.id == alarm.id }.toMutableList()
        next.add(alarm)
        saveAlarms(next)
    }

    fun remove(id: Long) {
        val next = getAlarms().filterNot { it.id == id }
        saveAlarms(next)
    }

    fun clear() {
        // Only the alarm list is removed. The dispatcher handle and the snooze counters stay in
        // place.
        prefs.edit().remove(KEY_ALARMS).apply()
    }

    fun getById(id: Long): AlarmInfo? = getAlarms().firstOrNull { it.id == id }

    /** Dispatcher handle; 0 when unset. */
    fun setDispatcherHandle(handle: Long) {
        prefs.edit().putLong(KEY_DISPATCHER, handle).apply()
    }

    fun getDispatcherHandle(): Long = prefs.getLong(KEY_DISPATCHER, 0L)

    /** Returns remaining snoozes, or -1 if no persisted entry exists. */
    fun getSnoozeRemaining(alarmId: Long): Long {
        val key = snoozeKey(alarmId)
        // The contains check is what separates "never set" (-1) from a stored count of 0.
        return if (!prefs.contains(key)) -1L else prefs.getLong(key, 0L)
    }

    fun setSnoozeRemaining(alarmId: Long, count: Long) {
        // Negative counts are stored as 0, so setting -2 makes getSnoozeRemaining return 0, not
        // -1.
        prefs.edit().putLong(snoozeKey(alarmId), count.coerceAtLeast(0)).apply()
    }

    fun clearSnoozeRemaining(alarmId: Long) {
        prefs.edit().remove(snoozeKey(alarmId)).apply()
    }

    private fun snoozeKey(alarmId: Long) = "snooze_remaining_$alarmId"
}
