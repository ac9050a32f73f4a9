/*
 * Schedules video alarms so they survive the app being closed, and handles them when they go off.
 * schedule checks notification readiness and exact-alarm permission, works out the due time,
 * writes the record to VideoAlarmDurableStore and only then registers an AlarmManager alarm clock.
 * That alarm starts VideoAlarmRingService with a FIRE intent that carries the id and due. receive
 * acts on FIRE only when the stored row's due equals the intent's due. It then deletes a one-shot
 * row, or advances and re-arms a repeating one, records a fired marker and posts an insistent
 * alarm notification. cancel, stopRinging and restore undo or redo the registrations using the
 * same PendingIntent identities.
 */
package com.fh.fh_tpl.video_alarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import com.fh.fh_tpl.MainActivity

/**
 * 视频闹钟的持久调度：系统精确闹钟注册、到点通知与取消。
 *
 * 到点经 PendingIntent.getForegroundService 拉起 [VideoAlarmRingService]，
 * 通知不携带 fullScreenIntent。
 */
object VideoAlarmDurable {
    private const val CHANNEL = "bolt_video_alarm_clock_v1"
    private const val FIRE = "com.fh.fh_tpl.video_alarm.DURABLE_FIRE"
    const val PROCESS_SUFFIX = ":video_alarms"
    private const val DISMISS = "com.fh.fh_tpl.video_alarm.DURABLE_DISMISS"

    private fun alarms(c: Context) = c.getSystemService(AlarmManager::class.java)

    private fun notifications(c: Context) = c.getSystemService(NotificationManager::class.java)

    /**
     * Creates the channel first so that getNotificationChannel can find it. Recreating an existing
     * channel does not override an importance the user lowered. The result is true only when
     * POST_NOTIFICATIONS is granted (or the API is below 33), app notifications are enabled, and
     * the channel is not IMPORTANCE_NONE.
     */
    fun notificationsReady(c: Context): Boolean {
        createChannel(c)
        val permitted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        val channel =
            notifications(c).getNotificationChannel(CHANNEL)
        val open =
            (channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE)
        return permitted && notifications(c).areNotificationsEnabled() && open
    }

    /**
     * Checks run in order: notifications, exact permission, due time, store write. A failure
     * returns ok=false with an empty token plus a code and message, and nothing is registered with
     * AlarmManager.
     */
    fun schedule(context: Context, record: VideoAlarmRecord): ScheduleOutcome {
        val app = context.applicationContext
        if (!notificationsReady(app)) {
            return ScheduleOutcome(
                false,
                "",
                "notifications_disabled",
                "通知权限或闹钟通知渠道未开启",
            )
        }
        if (!VideoAlarmScheduler.canExact(app)) {
            return ScheduleOutcome(
                false,
                "",
                "exact_alarm_denied",
                "尚未授予精确闹钟权限",
            )
        }
        val due = dueFor(record) ?: return ScheduleOutcome(
            false,
            "",
            "invalid_schedule",
            "无法计算下一次提醒时间",
        )
        // An existing fireToken is kept. Otherwise the token is built as id@due, so id "7" due at
        // 90000 gives "7@90000".
        val token = record.fireToken.ifBlank { record.id + "@" + due }
        val stored = record.copy(triggerAtMillis = due, fireToken = token)
        // The store row is written before arming, so a FIRE that arrives at once finds a row whose
        // due matches its extra.
        if (!VideoAlarmDurableStore.get(app).upsert(stored, due)) {
            return ScheduleOutcome(
                false,
                "",
                "storage_failed",
                "闹钟未能写入本地记录",
            )
        }
        return try {
            // If arm throws SecurityException, the store row already holds the new due, but
            // VideoAlarmStorage is not saved.
            arm(app, stored.id, due)
            VideoAlarmStorage.save(app, stored)
            ScheduleOutcome(true, stored.fireToken)
        } catch (error: SecurityException) {
            ScheduleOutcome(
                false,
                "",
                "exact_alarm_denied",
                error.message ?: "系统拒绝注册精确闹钟",
            )
        }
    }

    fun cancel(context: Context, id: String) {
        val app = context.applicationContext
        // Intent matching ignores extras, so a PendingIntent built with due 0 still matches the
        // registered one by action, data URI and component.
        alarms(app).cancel(firePending(app, id, 0L))
        notifications(app).cancel(notificationId(id))
        VideoAlarmRingService.stopMatching(app, id)
        VideoAlarmDurableStore.get(app).delete(id)
        VideoAlarmStorage.remove(app, id)
    }

    /** 按存储的记录重新注册所有启用的闹钟（覆盖已有注册）。 */
    fun restore(context: Context) {
        // Returns without any change when exact alarms are not allowed. Disabled rows are skipped,
        // and so are rows whose dueFor is null (a past one-shot); those rows stay in the store.
        // The first SecurityException ends the loop, which leaves later rows unarmed.
        val app = context.applicationContext
        if (!VideoAlarmScheduler.canExact(app)) return
        VideoAlarmDurableStore.get(app).all().forEach { row ->
            val rec = row.record
            if (!rec.enabled) return@forEach
            val due = dueFor(rec) ?: return@forEach
            val updated = rec.copy(triggerAtMillis = due)
            VideoAlarmDurableStore.get(app).upsert(updated, due)
            try {
                arm(app, updated.id, due)
            } catch (error: SecurityException) {
                return
            }
        }
    }

    /** 停止响铃：id 为空时取正在响铃的闹钟，并清除所有闹钟通知。 */
    fun stopRinging(
        context: Context,
        id: String,
    ) {
        val app = context.applicationContext
        val store = VideoAlarmDurableStore.get(app)
        val nm = notifications(app)
        // With an empty id, the target falls back to the stored ringingId. If that is empty too,
        // no single cancel runs, but the loop below still clears every stored alarm's
        // notification.
        val target = id.ifEmpty { store.ringingId() }
        if (target.isNotEmpty()) {
            nm.cancel(notificationId(target))
        }
        if (id.isEmpty()) {
            store.all().forEach { alarm -> nm.cancel(notificationId(alarm.record.id)) }
        }
        VideoAlarmRingService.stopMatching(app, target)
    }

    /**
     * Returns the pending fired marker and deletes it, or null when there is none.
     */
    fun consumeFired(context: Context): Map<String, Any?>? = VideoAlarmDurableStore.get(context).consumeFired()

    /** 处理到点（FIRE）与关闭（DISMISS）意图。 */
    fun receive(
        context: Context,
        intent: Intent,
        foreground: VideoAlarmRingService? = null,
    ) {
        // An intent without an id is dropped. DISMISS needs only the id, since a fired one-shot's
        // row is already gone; a FIRE for an id no longer stored is dropped, so a cancelled alarm
        // never rings.
        val id = intent.getStringExtra("id") ?: return
        // DISMISS skips the store lookup and the due check entirely.
        if (intent.action == DISMISS) {
            notifications(context).cancel(notificationId(id))
            VideoAlarmRingService.stopMatching(context, id)
            return
        }
        val store = VideoAlarmDurableStore.get(context)
        val alarm = store.find(id) ?: return
        if (intent.action != FIRE) return
        val due = alarm.due
        // A missing due extra reads as -1 and never matches. So does an old intent: after a
        // reschedule from 5000 to 9000, a FIRE carrying 5000 is ignored.
        if (due == 0L || due != intent.getLongExtra("due", -1L)) return
        val record = alarm.record
        if (record.oneShot) {
            // clearDue deletes only if due is still the expected value. A false result means the
            // occurrence was already consumed, so no second notification is posted.
            if (!store.clearDue(id, due)) return
        } else {
            // The next occurrence is asked for from one second past now, and the new token follows
            // the id@due form.
            val nextDue =
                VideoAlarmScheduler.nextTriggerMillis(record, System.currentTimeMillis() + 1_000)
                    ?: return
            val advanced =
                record.copy(
                    triggerAtMillis = nextDue,
                    fireToken = record.id + "@" + nextDue,
                )
            if (!store.replaceDue(id, due, advanced, nextDue)) return
            // A refused re-arm is swallowed, so the row points at nextDue while no system alarm is
            // set for it.
            try {
                arm(context, id, nextDue)
            } catch (_: SecurityException) {
            }
        }
        // This runs after the store update, so with notifications off the occurrence is still
        // consumed or advanced, but no marker or notification is produced.
        if (!notificationsReady(context)) return
        // The token comes from the record as it was before any advance, so it names the occurrence
        // that just fired.
        val fireToken = record.fireToken.ifBlank { id + "@" + due }
        store.markFired(id, fireToken, due)
        // Swiping the notification away sends DISMISS to VideoAlarmRingReceiver. Every id shares
        // request code 0, and the per-id data URI keeps each PendingIntent distinct.
        val dismiss =
            PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, VideoAlarmRingReceiver::class.java)
                    .setAction(DISMISS)
                    .setData(Uri.parse("bolt://video-alarm/dismiss/" + id))
                    .putExtra("id", id),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val open =
            PendingIntent.getActivity(
                context,
                notificationId(id),
                VideoAlarmIntents
                    .ringActivity(context, id, fireToken)
                    .putExtra("bolt_video_alarm_at", due),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val label = record.name.ifBlank { "视频闹钟" }
        val builder =
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(label)
                .setContentText("视频闹钟到点了")
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(open)
                .setDeleteIntent(dismiss)
                .setAutoCancel(true)
        // Priority matters only below API 26; from 26 on, the channel's IMPORTANCE_HIGH governs.
        builder.setPriority(Notification.PRIORITY_HIGH)
        // The system removes the notification after 120000 ms (two minutes) if it is still
        // showing.
        builder.setTimeoutAfter(120_000)
        val notification =
            builder.build().apply { flags = flags or Notification.FLAG_INSISTENT }
        // With a service passed in, the notification goes through its publish; otherwise it is
        // posted directly. Failures of either path are only logged.
        try {
            if (foreground != null) {
                foreground.publish(notificationId(id), notification, id)
            } else {
                notifications(context).notify(notificationId(id), notification)
            }
        } catch (error: Exception) {
            VideoAlarmLog.i("durable_notify_failed", error.javaClass.simpleName)
        }
    }

    /**
     * A stored trigger still in the future is returned unchanged. A past one-shot yields null; for
     * example, trigger 1000 at now 5000 gives null. A past repeating alarm asks the scheduler for
     * its next time.
     */
    private fun dueFor(record: VideoAlarmRecord): Long? {
        if (record.triggerAtMillis > System.currentTimeMillis()) return record.triggerAtMillis
        if (record.oneShot) return null
        return VideoAlarmScheduler.nextTriggerMillis(record, System.currentTimeMillis() + 1_000)
    }

    private fun arm(
        context: Context,
        id: String,
        due: Long,
    ) {
        // The alarm-clock info intent opens MainActivity at a per-id show URI. Request code 31000
        // is shared, and the differing data URIs keep ids apart.
        val info =
            PendingIntent.getActivity(
                context,
                31000,
                Intent(context, MainActivity::class.java)
                    .setData(Uri.parse("bolt://video-alarm/show/" + id))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        alarms(context).setAlarmClock(
            AlarmManager.AlarmClockInfo(due, info),
            firePending(context, id, due),
        )
    }

    /**
     * The id goes into the data URI so each alarm has its own PendingIntent. The due goes into
     * extras, and FLAG_UPDATE_CURRENT replaces it whenever the alarm is re-armed.
     */
    private fun firePending(
        context: Context,
        id: String,
        due: Long,
    ): PendingIntent =
        PendingIntent.getForegroundService(
            context,
            0,
            Intent(context, VideoAlarmRingService::class.java)
                .setAction(FIRE)
                .setData(Uri.parse("bolt://video-alarm/" + id))
                .putExtra("id", id)
                .putExtra("due", due),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Keeps the low 12 bits of the hash, giving 24000..28095. A hash of 0x1234 gives 24000 + 0x234
     * = 24564. Ids whose hashes share those bits share a notification slot.
     */
    private fun notificationId(id: String): Int = 24_000 + ((id.hashCode() and 0xFFF))

    /**
     * The channel uses high importance, the default alarm ringtone with USAGE_ALARM, vibration and
     * public lockscreen visibility.
     */
    private fun createChannel(context: Context) {
        val channel =
            NotificationChannel(
                    CHANNEL,
                    "视频闹钟",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "到点播放视频闹钟，应用被划掉后仍由系统拉起"
                    enableVibration(true)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                        AudioAttributes
                            .Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                }
        notifications(context).createNotificationChannel(channel)
    }
}
