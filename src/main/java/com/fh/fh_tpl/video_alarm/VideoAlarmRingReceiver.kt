package com.fh.fh_tpl.video_alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the durable alarm notification's DURABLE_DISMISS (its delete intent). */
class VideoAlarmRingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        intent ?: return
        VideoAlarmDurable.receive(context.applicationContext, intent)
    }
}
