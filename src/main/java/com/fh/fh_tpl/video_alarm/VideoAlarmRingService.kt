/*
 * Runs a foreground service that shows one alarm notification at a time and stops itself after two
 * minutes. onStartCommand hands each start intent to VideoAlarmDurable.receive, passing the
 * service itself. publish promotes the service to the foreground, records the ringing id in
 * VideoAlarmDurableStore and restarts the timeout. onDestroy clears that id, and stopMatching
 * reads it so that only the alarm currently ringing is stopped.
 */
package com.fh.fh_tpl.video_alarm

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class VideoAlarmRingService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var activeNotificationId = 0
    private var pendingId: String? = null

    /**
     * This one Runnable instance is both posted and removed, so removeCallbacks can find it; when
     * it runs, it cancels the notification and stops the service.
     */
    private val finishRinging = Runnable {
        if (activeNotificationId != 0) {
            getSystemService(NotificationManager::class.java).cancel(activeNotificationId)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            pendingId = intent?.getStringExtra("id")
            intent?.let { VideoAlarmDurable.receive(this, it, this) }
        } catch (error: Exception) {
            VideoAlarmLog.i("durable_service_failed", error.javaClass.simpleName)
        }
        // If nothing has been published, stopSelf(startId) ends the service; START_NOT_STICKY
        // keeps the system from recreating it after a kill.
        if (activeNotificationId == 0) stopSelf(startId)
        return START_NOT_STICKY
    }

    fun publish(id: Int, notification: Notification, alarmId: String) {
        // An earlier notification with a different id is cancelled first, so only one alarm
        // notification stays shown.
        if (activeNotificationId != 0 && activeNotificationId != id) {
            getSystemService(NotificationManager::class.java).cancel(activeNotificationId)
        }
        startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        activeNotificationId = id
        pendingId = alarmId
        VideoAlarmDurableStore.get(this).setRinging(alarmId)
        // Removing the pending callback before posting restarts the 120,000 ms limit on every
        // publish.
        handler.removeCallbacks(finishRinging)
        handler.postDelayed(finishRinging, 120_000L)
    }

    override fun onDestroy() {
        VideoAlarmDurableStore.get(this).setRinging(null)
        handler.removeCallbacks(finishRinging)
        if (activeNotificationId != 0) {
            getSystemService(NotificationManager::class.java).cancel(activeNotificationId)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun stopMatching(context: Context, id: String) {
            // An empty id stops the service unconditionally; otherwise the service stops only when
            // the id matches the stored ringing id.
            if (id.isEmpty() || VideoAlarmDurableStore.get(context).ringingId() == id) {
                context.stopService(Intent(context, VideoAlarmRingService::class.java))
            }
        }
    }
}
