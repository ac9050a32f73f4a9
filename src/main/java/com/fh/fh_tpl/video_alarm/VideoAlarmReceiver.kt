/*
 * Handles alarm broadcasts: FIRE, DISMISS and SNOOZE actions carrying an alarm id and fire token,
 * plus boot and clock-change broadcasts. Each alarm action looks the record up in
 * VideoAlarmStorage, then calls VideoAlarmEventQueue, VideoAlarmAlertService, VideoAlarmBridge and
 * VideoAlarmScheduler in a fixed order. FIRE offers the token to the queue before anything rings.
 * DISMISS and SNOOZE complete the token and stop the alert, and on every path they end by calling
 * startNextQueued. Repeating alarms are rescheduled with a fresh token of the form id@millis.
 */
package com.fh.fh_tpl.video_alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class VideoAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    val appContext = context.applicationContext
    // A missing intent or a missing action ends the call with no effect.
    intent ?: return
    when (intent.action ?: return) {
      "com.fh.fh_tpl.video_alarm.FIRE" -> {
        val id = intent.getStringExtra("alarm_id").orEmpty()
        val requestedToken = intent.getStringExtra("fire_token").orEmpty()
        if (id.isBlank()) return
        val record = VideoAlarmStorage.find(appContext, id) ?: return
        // An empty fire_token extra falls back to the token stored on the record.
        val token = requestedToken.ifBlank { record.fireToken }
        // When the queue does not accept the token, the delivery is logged as fire_duplicate and
        // returns before any pending state, ringing or rescheduling happens.
        if (!VideoAlarmEventQueue.enqueue(appContext, id, token, record.triggerAtMillis).accepted) {
          VideoAlarmLog.i("fire_duplicate", "id_hash=${id.hashCode()} token_hash=${token.hashCode()}")
          return
        }
        // Only hashes of the id and token are logged, never their text.
        VideoAlarmLog.i("fire", "id_hash=${id.hashCode()} token_hash=${token.hashCode()}")
        VideoAlarmStorage.setPending(
          appContext,
          id,
          token,
          record.triggerAtMillis,
        )
        VideoAlarmBridge.rememberPending(id, token, record.triggerAtMillis)
        // If starting the alert service throws, notifyFallback is called with the same record and
        // token instead.
        try {
          VideoAlarmAlertService.start(appContext, record, token)
        } catch (_: Exception) {
          VideoAlarmAlertService.notifyFallback(appContext, record, token)
        }
        VideoAlarmBridge.onAlarmFired(appContext, id, token, record.triggerAtMillis)
        if (!record.oneShot) {
          // The next trigger is searched from one second past now. The copy gets the token
          // "<id>@<millis>", so id "a" due at 5000 gets "a@5000", and it is forced to be repeating
          // and enabled. A null result schedules nothing.
          VideoAlarmScheduler.nextTriggerMillis(record, System.currentTimeMillis() + 1000)?.let {
            VideoAlarmScheduler.schedule(
              appContext,
              record.copy(triggerAtMillis = it, fireToken = "${record.id}@$it", oneShot = false, enabled = true),
            )
          }
        }
      }
      "com.fh.fh_tpl.video_alarm.DISMISS" -> {
        val id = intent.getStringExtra("alarm_id").orEmpty()
        val token = intent.getStringExtra("fire_token").orEmpty()
        // Only a non-blank token is completed in the queue; the alert is stopped either way.
        if (token.isNotBlank()) {
          VideoAlarmEventQueue.complete(appContext, token)
        }
        VideoAlarmAlertService.stop(appContext)
        VideoAlarmLog.i("dismiss", "id_hash=${id.hashCode()}")
        val record = VideoAlarmStorage.find(appContext, id)
        if (record == null) {
          VideoAlarmAlertService.startNextQueued(appContext)
          return
        }
        // A dismiss is recorded with time 0, while snooze stores its new trigger time.
        VideoAlarmStorage.setPendingAction(appContext, "dismiss", id, 0L)
        // A one-shot alarm is cancelled; a repeating one moves to its next occurrence, the same
        // way as in FIRE.
        if (record.oneShot) {
          VideoAlarmScheduler.cancel(appContext, id)
        } else {
          VideoAlarmScheduler.nextTriggerMillis(record, System.currentTimeMillis() + 1000)?.let {
            VideoAlarmScheduler.schedule(
              appContext,
              record.copy(triggerAtMillis = it, fireToken = "${record.id}@$it", oneShot = false, enabled = true),
            )
          }
        }
        VideoAlarmAlertService.startNextQueued(appContext)
      }
      "com.fh.fh_tpl.video_alarm.SNOOZE" -> {
        val id = intent.getStringExtra("alarm_id").orEmpty()
        val token = intent.getStringExtra("fire_token").orEmpty()
        val record = VideoAlarmStorage.find(appContext, id)
        if (token.isNotBlank()) {
          VideoAlarmEventQueue.complete(appContext, token)
        }
        VideoAlarmAlertService.stop(appContext)
        VideoAlarmLog.i("snooze", "id_hash=${id.hashCode()}")
        // As with DISMISS, an unknown id still advances the queue, so later alerts are not held
        // back.
        if (record == null) {
          VideoAlarmAlertService.startNextQueued(appContext)
          return
        }
        // The 60_000L literal keeps the product in Long; a snoozeMinutes of 10 adds 600,000 ms to
        // now.
        val nextAt = System.currentTimeMillis() + record.snoozeMinutes * 60_000L
        VideoAlarmStorage.setPendingAction(
          appContext,
          "snooze",
          id,
          nextAt,
        )
        // The snoozed copy keeps its oneShot flag unchanged, unlike FIRE and DISMISS, which force
        // it to false; its token becomes id@nextAt.
        VideoAlarmScheduler.schedule(
          appContext,
          record.copy(triggerAtMillis = nextAt, fireToken = "${record.id}@$nextAt", enabled = true),
        )
        VideoAlarmAlertService.startNextQueued(appContext)
      }
      // Boot, locked boot, and clock or time zone changes all hand off to rescheduleAll.
      Intent.ACTION_BOOT_COMPLETED,
      Intent.ACTION_LOCKED_BOOT_COMPLETED,
      Intent.ACTION_TIME_CHANGED,
      Intent.ACTION_TIMEZONE_CHANGED -> VideoAlarmScheduler.rescheduleAll(appContext)
    }
  }
}
