package com.lanvilor.clock_plugin.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.lanvilor.clock_plugin.AlarmTriggerEvent
import com.lanvilor.clock_plugin.ClockFlutterApi
import com.lanvilor.clock_plugin.MainEngineHolder
import com.lanvilor.clock_plugin.TriggerSource
import com.lanvilor.clock_plugin.bg.AlarmService

/**
 * Receives the alarm that [AlarmScheduler] armed: starts the ringing service, re-arms a weekday
 * alarm for its next day, and tells Dart, through the main engine when the app runs, else through
 * the background isolate ([AlarmService]).
 */
class AlarmBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val alarmId = intent.getLongExtra("alarm_id", -1L)
        val fromSnooze = intent.getBooleanExtra("from_snooze", false)
        val app = context.applicationContext
        // A removed alarm's leftover trigger is dropped.
        val alarm = AlarmStore(app).getById(alarmId) ?: return

        try {
            AlarmForegroundService.start(app, alarmId)
        } catch (e: Exception) {
            // The service may not start from the background; a plain notification still shows.
            Log.w(TAG, "ring service not started: ${e.message}")
            NotificationHelper.showAlarmNotification(app, alarm, AlarmForegroundService.notificationId(alarmId))
        }
        if (!fromSnooze && !alarm.weekdays.isNullOrEmpty()) {
            AlarmScheduler(app).scheduleNext(alarm)
        }

        val engine = MainEngineHolder.engine
        if (engine != null) {
            val event = AlarmTriggerEvent(alarmId, System.currentTimeMillis(), fromSnooze, TriggerSource.FOREGROUND)
            ClockFlutterApi(engine.dartExecutor.binaryMessenger).onAlarmFired(event) { }
        } else {
            AlarmService.enqueue(app, alarmId, fromSnooze)
        }
    }

    companion object {
        private const val TAG = "ClockPlugin.AlarmReceiver"
    }
}
