/*
 * Creates one high-importance alarm channel that uses the alarm tone, and builds two kinds of
 * notification on it. The ringing notification for the foreground service is ongoing and silent,
 * and both its swipe-away and its close action send the stop action to AlarmForegroundService. The
 * plain notification is posted directly and auto-cancels. Both open AlarmRingLaunchActivity with
 * the alarm id, and both call ensureChannel first, so callers need no setup step. Their
 * PendingIntent request codes are offsets of the notification id, so the different intents for one
 * alarm are kept apart.
 */
package com.lanvilor.clock_plugin.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvilor.clock_plugin.AlarmInfo

/** Notification channels, builders, and IDs for alarms. */
object NotificationHelper {
    /**
     * ensureChannel returns early once a channel with this id exists. Changes to the sound or
     * importance below therefore only reach devices that create the channel fresh under a new id.
     */
    const val CHANNEL_ID = "clock_plugin_alarms_v2"
    private const val CHANNEL_NAME = "闹钟"

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Android 8+ channels are immutable after creation; only create it once.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        // Prefer the system's default alarm tone, falling back to the
        // default notification tone.
        val alarmSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "clock_plugin alarm notifications"
            enableVibration(true)
            // USAGE_ALARM marks the channel sound as an alarm rather than a
            // regular notification.
            setSound(
                alarmSoundUri,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Build a persistent "ringing" notification for the foreground service.
     *
     * The notification is ongoing and non-auto-cancel:
     * - VISIBILITY_PUBLIC on the lock screen so the user knows which alarm
     *   is ringing without unlocking.
     * - The notification itself is silent; dismissing it or tapping the
     *   close action sends the stop action to [AlarmForegroundService].
     */
    fun buildRingingNotification(
        context: Context,
        alarmId: Long,
        title: String,
        body: String,
    ): Notification {
        // The channel must exist before posting; on Android 8+ a notification on a missing channel
        // is not shown.
        ensureChannel(context)
        val dismissIntent = Intent(context, AlarmForegroundService::class.java).apply {
            action = AlarmForegroundService.ACTION_STOP
            putExtra("alarm_id", alarmId)
        }
        // The dismiss and open intents use notificationId + 1 and + 2. This keeps their request
        // codes distinct, so FLAG_UPDATE_CURRENT on one cannot replace the other's extras.
        val dismissPending = PendingIntent.getService(
            context,
            AlarmForegroundService.notificationId(alarmId) + 1,
            dismissIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Tapping the notification opens the ring launch activity.
        val openIntent = Intent(context, AlarmRingLaunchActivity::class.java).apply {
            putExtra(AlarmLaunchBridge.EXTRA_ALARM_ID, alarmId)
        }
        val openPending = PendingIntent.getActivity(
            context,
            AlarmForegroundService.notificationId(alarmId) + 2,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // applicationInfo.icon is 0 when the app declares no icon; in that case the system alarm
        // drawable is used.
        val smallIcon =
            context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_lock_idle_alarm
        // setSilent and setSound(null) override the channel's alarm tone, so posting or updating
        // this notification plays no sound itself. setOnlyAlertOnce stops repeated updates from
        // alerting again.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(title.ifEmpty { CHANNEL_NAME })
            .setContentText(body.ifEmpty { "闹钟响了" })
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setSilent(true)
            .setSound(null)
            .setOnlyAlertOnce(true)
            .setContentIntent(openPending)
            .setDeleteIntent(dismissPending)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "关闭闹钟",
                dismissPending,
            )
            .build()
    }

    fun showAlarmNotification(context: Context, alarm: AlarmInfo, notificationId: Int) {
        // When notifications are disabled, this logs and returns before building anything.
        val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (!notificationsEnabled) {
            Log.w("ClockPlugin.Notify", "notifications disabled")
            return
        }
        ensureChannel(context)

        // Tapping the notification routes through AlarmRingLaunchActivity.
        val launchIntent = Intent(context, AlarmRingLaunchActivity::class.java).apply {
            putExtra(AlarmLaunchBridge.EXTRA_ALARM_ID, alarm.id)
        }
        // The request code is 200_000 plus the notification id, so notificationId 5 gives 200005.
        // This separates it from the notificationId-based codes used by the ringing notification.
        val contentPending = PendingIntent.getActivity(
            context,
            200_000 + notificationId,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val smallIcon = context.applicationInfo.icon.takeIf { it != 0 }
            ?: android.R.drawable.ic_lock_idle_alarm

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(alarm.title.ifEmpty { CHANNEL_NAME })
            .setContentText(alarm.body.ifEmpty { "闹钟响了" })
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(contentPending)

        // notify can throw SecurityException, for example when notification permission is missing
        // on newer Android versions. It is caught and logged, so the caller keeps running.
        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (sec: SecurityException) {
            Log.e("ClockPlugin.Notify", "notify failed: ${sec.message}")
        }
    }

    fun cancel(context: Context, notificationId: Int) {
        NotificationManagerCompat.from(context).cancel(notificationId)
    }
}
