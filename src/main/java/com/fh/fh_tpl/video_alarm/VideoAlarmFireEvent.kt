/*
 * Holds one alarm fire event and converts it to JSON for storage, back from JSON, and to a plain
 * map for callers; the three constants name its status stages.
 */
package com.fh.fh_tpl.video_alarm

import org.json.JSONObject

data class VideoAlarmFireEvent(
    val alarmId: String,
    val fireToken: String,
    val triggerAtMillis: Long,
    val status: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("alarmId", alarmId)
        .put("fireToken", fireToken)
        .put("triggerAtMillis", triggerAtMillis)
        .put("status", status)

    /**
     * Status is left out, so callers get only the alarm id, token and trigger time.
     */
    fun toMap(): Map<String, Any> = hashMapOf(
        "alarmId" to alarmId,
        "fireToken" to fireToken,
        "triggerAtMillis" to triggerAtMillis,
    )

    companion object {
        const val QUEUED = "queued"
        const val PRESENTING = "presenting"
        const val HANDLED = "handled"

        fun fromJson(raw: JSONObject): VideoAlarmFireEvent? {
            val id = raw.optString("alarmId")
            val token = raw.optString("fireToken")
            // Returning null lets a loader skip an entry that has no id or token.
            if (id.isBlank() || token.isBlank()) return null
            // A missing or blank status reads as QUEUED, and a missing trigger time reads as 0.
            return VideoAlarmFireEvent(
                alarmId = id,
                fireToken = token,
                triggerAtMillis = raw.optLong("triggerAtMillis"),
                status = raw.optString("status", QUEUED).ifBlank { QUEUED },
            )
        }
    }

    fun copy(status: String = this.status): VideoAlarmFireEvent =
        VideoAlarmFireEvent(alarmId, fireToken, triggerAtMillis, status)
}
