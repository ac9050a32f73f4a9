package com.lanvilor.clock_plugin.alarm

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Rings one alarm at a time in the foreground: sound, vibration and
 * [NotificationHelper.buildRingingNotification], until [ACTION_STOP] for that alarm arrives (the
 * notification's close action and swipe, or [stop]).
 */
class AlarmForegroundService : Service() {
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val alarmId = intent?.getLongExtra(EXTRA_ALARM_ID, -1L) ?: -1L
        if (intent?.action == ACTION_STOP) {
            // A stop for an alarm that no longer rings leaves the current one ringing.
            if (alarmId == ringingAlarmId || ringingAlarmId == null) {
                stopRinging()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            return START_NOT_STICKY
        }
        val alarm = AlarmStore(this).getById(alarmId)
        // A newer alarm replaces the one ringing, together with its notification.
        stopRinging()
        ringingAlarmId = alarmId
        // Every start must reach startForeground, or the startForegroundService call is left
        // unanswered.
        startForeground(
            notificationId(alarmId),
            NotificationHelper.buildRingingNotification(this, alarmId, alarm?.title.orEmpty(), alarm?.body.orEmpty()),
        )
        if (alarm?.playSound != false) playSound()
        if (alarm?.vibrate != false) vibrate()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopRinging()
        super.onDestroy()
    }

    private fun playSound() {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val mp = MediaPlayer().also { player = it }
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            mp.setDataSource(this, uri)
            // The tone loops until the alarm is stopped.
            mp.isLooping = true
            mp.prepare()
            mp.start()
        } catch (e: Exception) {
            // Without a playable tone the alarm still vibrates and shows its notification.
            Log.w(TAG, "alarm tone failed: ${e.message}")
        }
    }

    private fun vibrate() {
        val vib = ContextCompat.getSystemService(this, Vibrator::class.java) ?: return
        vibrator = vib
        // No delay, 800 ms on, 400 ms off; repeat index 0 loops the pattern until cancel.
        vib.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 400), 0))
    }

    private fun stopRinging() {
        player?.let {
            try {
                it.stop()
            } catch (_: IllegalStateException) {
                // Never started: nothing to stop.
            }
            it.release()
        }
        player = null
        vibrator?.cancel()
        vibrator = null
        ringingAlarmId?.let { NotificationHelper.cancel(this, notificationId(it)) }
        ringingAlarmId = null
    }

    companion object {
        private const val TAG = "ClockPlugin.AlarmRing"
        const val ACTION_STOP = "com.lanvilor.clock_plugin.action.STOP_ALARM_RING"
        private const val EXTRA_ALARM_ID = "alarm_id"
        private const val NOTIFICATION_ID_BASE = 0x4000_0000

        /** The alarm ringing now, or null. */
        @Volatile private var ringingAlarmId: Long? = null

        /** Never 0 (startForeground refuses 0); the low 24 bits of the id keep alarms apart. */
        fun notificationId(alarmId: Long): Int = NOTIFICATION_ID_BASE + (alarmId and 0xFFFFFFL).toInt()

        fun start(context: Context, alarmId: Long) {
            val intent = Intent(context, AlarmForegroundService::class.java).putExtra(EXTRA_ALARM_ID, alarmId)
            ContextCompat.startForegroundService(context, intent)
        }

        /** Stops the ringing if [alarmId] is the alarm ringing; otherwise does nothing. */
        fun stop(context: Context, alarmId: Long) {
            if (ringingAlarmId != alarmId) return
            context.startService(
                Intent(context, AlarmForegroundService::class.java).setAction(ACTION_STOP).putExtra(EXTRA_ALARM_ID, alarmId),
            )
        }
    }
}
