package com.fh.fh_tpl.video_alarm

import android.content.Context
import org.json.JSONObject

/**
 * Saved alarm records (one JSON string per id) and the pending state handed to Flutter.
 *
 * Pending rings live in [VideoAlarmEventQueue]; the legacy pending_* and last_token keys that its
 * migration reads are never written here.
 */
object VideoAlarmStorage {
    private const val RECORDS = "bolt_video_alarm_records"
    private const val PREFS = "bolt_video_alarm_native"

    private fun records(context: Context) =
        context.getSharedPreferences(RECORDS, Context.MODE_PRIVATE)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** A record whose JSON fails to parse counts as missing. */
    fun find(context: Context, id: String): VideoAlarmRecord? {
        val raw = records(context).getString(id, null) ?: return null
        return try {
            VideoAlarmRecord.fromJson(JSONObject(raw))
        } catch (_: Exception) {
            null
        }
    }

    fun save(context: Context, record: VideoAlarmRecord) {
        records(context).edit().putString(record.id, record.toJson().toString()).apply()
    }

    fun remove(context: Context, id: String) {
        records(context).edit().remove(id).apply()
    }

    /** Marks the ring in progress; its fire is already in the queue, which callers fill first. */
    fun setPending(context: Context, id: String, token: String, at: Long) {
        prefs(context).edit()
            .putString("active_id", id)
            .putString("active_token", token)
            .putLong("active_at", at)
            .apply()
    }

    /**
     * Claims the oldest queued ring. Its durable fired marker is dropped so the same fire is not
     * handed out a second time through VideoAlarmDurable.consumeFired.
     */
    fun consumePending(context: Context): Map<String, Any?>? {
        val ring = VideoAlarmEventQueue.claimNext(context) ?: return null
        VideoAlarmDurableStore.get(context).dropFired(ring["fireToken"]?.toString().orEmpty())
        return ring
    }

    /** True when the token was still live in the queue and is now handled. */
    fun completePending(context: Context, token: String): Boolean {
        VideoAlarmDurableStore.get(context).dropFired(token)
        return VideoAlarmEventQueue.complete(context, token)
    }

    /** Only the latest notification action is kept. */
    fun setPendingAction(context: Context, action: String, id: String, at: Long) {
        val value = JSONObject()
            .put("action", action)
            .put("alarmId", id)
            .put("triggerAtMillis", at)
        prefs(context).edit().putString("pending_action", value.toString()).apply()
    }

    fun consumePendingAction(context: Context): Map<String, Any?>? {
        val raw = prefs(context).getString("pending_action", null) ?: return null
        prefs(context).edit().remove("pending_action").apply()
        return try {
            val value = JSONObject(raw)
            hashMapOf(
                "action" to value.optString("action"),
                "alarmId" to value.optString("alarmId"),
                "triggerAtMillis" to value.optLong("triggerAtMillis"),
            )
        } catch (_: Exception) {
            null
        }
    }

    fun clearActive(context: Context) {
        prefs(context).edit()
            .remove("active_id")
            .remove("active_token")
            .remove("active_at")
            .apply()
    }
}
