/*
 * Holds one alarm's settings and schedule state and converts it to and from org.json objects.
 * toJson writes every field under its own name, so fromJson can restore a record that toJson
 * produced. fromJson fills absent keys with defaults and derives soundKind when it is missing.
 * copy replaces only the schedule fields, which is how the receiver builds rescheduled alarms.
 */
package com.fh.fh_tpl.video_alarm

import org.json.JSONArray
import org.json.JSONObject

/**
 * A plain class, not a data class, so equality is by identity and the hand-written copy below is
 * the only copy.
 */
class VideoAlarmRecord(
  val id: String,
  val name: String,
  val hour: Int,
  val minute: Int,
  val repeatKind: String,
  val weekdays: List<Int>,
  val triggerAtMillis: Long,
  val fireToken: String,
  val snoozeMinutes: Int,
  val videoUri: String,
  val videoVolume: Double,
  val videoAudioEnabled: Boolean,
  val toneId: String,
  val toneUri: String,
  val toneVolume: Double,
  val soundKind: String,
  val voiceEnabled: Boolean,
  val voiceText: String,
  val voicePackId: String,
  val voiceRate: Double,
  val vibrateEnabled: Boolean,
  val oneShot: Boolean,
  val enabled: Boolean,
) {
  /**
   * Either a soundKind of "none" or a toneVolume of 0.001 or less means no tone.
   */
  fun playsTone(): Boolean = soundKind != "none" && toneVolume > 0.001

  fun toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("name", name)
    .put("hour", hour)
    .put("minute", minute)
    .put("repeatKind", repeatKind)
    .put("weekdays", JSONArray(weekdays))
    .put("triggerAtMillis", triggerAtMillis)
    .put("fireToken", fireToken)
    .put("snoozeMinutes", snoozeMinutes)
    .put("videoUri", videoUri)
    .put("videoVolume", videoVolume)
    .put("videoAudioEnabled", videoAudioEnabled)
    .put("toneId", toneId)
    .put("toneUri", toneUri)
    .put("toneVolume", toneVolume)
    .put("soundKind", soundKind)
    .put("voiceEnabled", voiceEnabled)
    .put("voiceText", voiceText)
    .put("voicePackId", voicePackId)
    .put("voiceRate", voiceRate)
    .put("vibrateEnabled", vibrateEnabled)
    .put("oneShot", oneShot)
    .put("enabled", enabled)

  // Copies the record with a new schedule state; all other settings are kept.
  fun copy(
    triggerAtMillis: Long = this.triggerAtMillis,
    fireToken: String = this.fireToken,
    oneShot: Boolean = this.oneShot,
    enabled: Boolean = this.enabled,
  ): VideoAlarmRecord = VideoAlarmRecord(
    id, name, hour, minute, repeatKind, weekdays, triggerAtMillis, fireToken,
    snoozeMinutes, videoUri, videoVolume, videoAudioEnabled, toneId, toneUri, toneVolume, soundKind,
    voiceEnabled, voiceText, voicePackId, voiceRate, vibrateEnabled, oneShot, enabled,
  )

  companion object {
    fun fromJson(raw: JSONObject): VideoAlarmRecord {
      // A missing weekdays array leaves an empty list; non-numeric entries are read as 0 by
      // optInt.
      val days = mutableListOf<Int>()
      raw.optJSONArray("weekdays")?.let { array ->
        for (i in 0 until array.length()) {
          days.add(array.optInt(i))
        }
      }
      // A missing toneVolume defaults to 1.0, and the value feeds both the field and the derived
      // sound kind.
      val toneVolume = raw.optDouble("toneVolume", 1.0)
      // Used only when soundKind is absent or blank: toneId "none" or toneVolume at most 0.001
      // gives "none", otherwise "system". For example, toneId "beep" with toneVolume 0.5 becomes
      // "system".
      val legacyKind = when {
        raw.optString("toneId") == "none" || toneVolume <= 0.001 -> "none"
        else -> "system"
      }
      // Absent text keys become empty strings, and absent hour, minute and triggerAtMillis become
      // 0. The other defaults are repeatKind "once", snoozeMinutes 10, videoVolume 0.8, voiceRate
      // 1.0, and oneShot and enabled true; the remaining flags default to false.
      return VideoAlarmRecord(
      id = raw.optString("id"),
      name = raw.optString("name"),
      hour = raw.optInt("hour"),
      minute = raw.optInt("minute"),
      repeatKind = raw.optString("repeatKind", "once"),
      weekdays = days,
      triggerAtMillis = raw.optLong("triggerAtMillis"),
      fireToken = raw.optString("fireToken"),
      snoozeMinutes = raw.optInt("snoozeMinutes", 10),
      videoUri = raw.optString("videoUri"),
      videoVolume = raw.optDouble("videoVolume", 0.8),
      videoAudioEnabled = raw.optBoolean("videoAudioEnabled", false),
      toneId = raw.optString("toneId"),
      toneUri = raw.optString("toneUri"),
      toneVolume = toneVolume,
      soundKind = raw.optString("soundKind").ifBlank { legacyKind },
      voiceEnabled = raw.optBoolean("voiceEnabled", false),
      voiceText = raw.optString("voiceText"),
      voicePackId = raw.optString("voicePackId"),
      voiceRate = raw.optDouble("voiceRate", 1.0),
      vibrateEnabled = raw.optBoolean("vibrateEnabled", false),
      oneShot = raw.optBoolean("oneShot", true),
      enabled = raw.optBoolean("enabled", true),
      )
    }
  }
}
