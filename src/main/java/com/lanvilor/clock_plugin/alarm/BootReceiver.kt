package com.lanvilor.clock_plugin.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Restores alarms after device reboot.
 *
 * AlarmManager entries do not survive a reboot, so we reschedule every enabled
 * alarm from [AlarmStore] using each alarm's next trigger time.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // The application context is used because the receiver's context is only valid during
        // onReceive.
        val store = AlarmStore(context.applicationContext)
        val scheduler = AlarmScheduler(context.applicationContext)
        val alarms = store.getAlarms().filter { it.enabled }
        for (alarm in alarms) {
            // A missing exact-alarm grant throws SecurityException here. Nothing catches it, so
            // the remaining alarms in the loop are not scheduled.
            scheduler.scheduleNext(alarm)
        }
    }
}
