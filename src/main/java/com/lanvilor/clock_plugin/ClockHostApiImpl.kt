/*
 * Turns the ClockHostApi calls from Flutter into work on AlarmScheduler for system timers,
 * AlarmStore for the stored alarms, snooze counts and dispatcher handle, and Android permission or
 * settings screens. Alarm changes go to the scheduler first and only then to the store, so a throw
 * while scheduling leaves the store as it was. Screens start from the Activity that
 * activityProvider returns, or from the application Context when it returns none. Every call
 * answers through its callback, and calls wrapped in try send any exception back as Result.failure
 * instead of throwing it.
 */
package com.lanvilor.clock_plugin

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat

import com.lanvilor.clock_plugin.alarm.AlarmForegroundService
import com.lanvilor.clock_plugin.alarm.AlarmLaunchBridge
import com.lanvilor.clock_plugin.alarm.AlarmScheduler
import com.lanvilor.clock_plugin.alarm.AlarmStore
import com.lanvilor.clock_plugin.alarm.NotificationHelper
import com.lanvilor.clock_plugin.oem.OemSettingsNavigator

import kotlin.math.max

/**
 * activityProvider can be replaced so the plugin can point it at the current Activity, or at null,
 * as the Activity comes and goes; with no Activity, the permission and settings calls fall back to
 * the Context or report without showing anything.
 */
class ClockHostApiImpl(
  private val context: Context,
  private var activityProvider: (() -> Activity?)? = null
) : ClockHostApi {
  private val store = AlarmStore(context)
  private val scheduler = AlarmScheduler(context)

  init {
    // The channel is created as soon as the API exists, so notifications shown later have a
    // channel and isAlarmChannelHighImportance normally finds one.
    NotificationHelper.ensureChannel(context)
  }

  fun setActivityProvider(provider: () -> Activity?) {
    activityProvider = provider
  }

  override fun getPlatformVersion(): String =
    "Android ${Build.VERSION.RELEASE}"

  override fun scheduleAlarm(alarm: AlarmInfo, callback: (Result<Unit>) -> Unit) {
    try {
      // From API S on, exact alarms need the user's grant; without it the call fails with
      // SecurityException before any trigger is computed or anything is stored.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (!am.canScheduleExactAlarms()) {
          callback(Result.failure(
            SecurityException("未授予「精确闹钟」权限，请在系统设置中允许本应用设置闹钟")
          ))
          return
        }
      }

      // The alarm is stored only once it is scheduled (or, disabled, unscheduled), so an enabled
      // alarm with no future trigger, or whose scheduling throws, is refused and not stored.
      if (alarm.enabled) {
        val trigger = AlarmScheduler.computeNextTriggerMillis(alarm, System.currentTimeMillis())
        if (trigger == null) {
          callback(Result.failure(
            IllegalArgumentException("闹钟时间无效或已过期（指定时刻须晚于当前时间）")
          ))
          return
        }
        scheduler.schedule(alarm, trigger)
      } else {
        // Disabling cancels any pending system alarm, but the alarm stays in the store with
        // enabled set to false.
        scheduler.cancel(alarm.id)
      }
      store.upsert(alarm)
      callback(Result.success(Unit))
    } catch (e: Exception) {
      callback(Result.failure(e))
    }
  }

  override fun cancelAlarm(id: Long, callback: (Result<Unit>) -> Unit) {
    try {
      // The scheduler is cancelled before the store entry is removed, so the entry is kept if
      // cancel throws.
      scheduler.cancel(id)
      store.remove(id)
      callback(Result.success(Unit))
    } catch (e: Exception) {
      callback(Result.failure(e))
    }
  }

  override fun cancelAllAlarms(callback: (Result<Unit>) -> Unit) {
    try {
      // Ids are read from the store before it is cleared, because cancelling goes id by id; only
      // alarms held in the store get cancelled.
      val alarms = store.getAlarms()
      alarms.forEach { scheduler.cancel(it.id) }
      store.clear()
      callback(Result.success(Unit))
    } catch (e: Exception) {
      callback(Result.failure(e))
    }
  }

  override fun getAlarms(callback: (Result<List<AlarmInfo>>) -> Unit) {
    callback(Result.success(store.getAlarms()))
  }

  override fun requestExactAlarmPermission(callback: (Result<Boolean>) -> Unit) {
    // Below API S exact alarms need no grant, so true is sent at once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      callback(Result.success(true))
      return
    }
    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    if (am.canScheduleExactAlarms()) {
      callback(Result.success(true))
      return
    }
    // startActivity returns before the user can act on the screen, so the value sent afterwards is
    // normally still the state from before the request; with no Activity no screen opens.
    activityProvider?.invoke()?.let { act ->
      val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
        data = Uri.parse("package:${context.packageName}")
      }
      act.startActivity(intent)
    }
    callback(Result.success(am.canScheduleExactAlarms()))
  }

  override fun requestNotificationPermission(callback: (Result<Boolean>) -> Unit) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      callback(Result.success(NotificationManagerCompat.from(context).areNotificationsEnabled()))
      return
    }
    // The runtime dialog needs an Activity, so without one false is sent without checking whether
    // notifications are enabled.
    val activity = activityProvider?.invoke() ?: run {
      callback(Result.success(false))
      return
    }
    // requestPermissions does not wait for the user; its answer comes back later to the Activity
    // under REQ_NOTIFICATION, and the value sent here is the state at the moment of asking.
    ActivityCompat.requestPermissions(
      activity,
      arrayOf(Manifest.permission.POST_NOTIFICATIONS),
      REQ_NOTIFICATION
    )
    callback(Result.success(
      NotificationManagerCompat.from(context).areNotificationsEnabled()
    ))
  }

  override fun requestIgnoreBatteryOptimization(callback: (Result<Boolean>) -> Unit) {
    val target = activityProvider?.invoke() ?: context
    BatteryOptimizationHelper.requestOrOpenSettings(target)
    callback(Result.success(BatteryOptimizationHelper.isWhitelisted(context)))
  }

  override fun openNotificationSettings(callback: (Result<Boolean>) -> Unit) {
    callback(Result.success(openAppNotificationSettings()))
  }

  override fun openAlarmChannelSettings(callback: (Result<Boolean>) -> Unit) {
    callback(Result.success(openAlarmChannelSettingsInternal()))
  }

  override fun checkPermissions(callback: (Result<PermissionStatus>) -> Unit) {
    val exactAlarm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        .canScheduleExactAlarms()
    } else {
      true
    }
    val notification = NotificationManagerCompat.from(context).areNotificationsEnabled()
    val batteryIgnore = BatteryOptimizationHelper.isWhitelisted(context)
    val alarmChannelHighImportance = isAlarmChannelHighImportance()
    // reminderGranted is always reported as true here.
    callback(
      Result.success(
        PermissionStatus(
          exactAlarmGranted = exactAlarm,
          notificationGranted = notification,
          reminderGranted = true,
          batteryOptimizationIgnored = batteryIgnore,
          notificationChannelHighImportance = alarmChannelHighImportance
        )
      )
    )
  }

  private fun isAlarmChannelHighImportance(): Boolean {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // A missing channel counts as high importance
    val channel = nm.getNotificationChannel(NotificationHelper.CHANNEL_ID) ?: return true
    // For example IMPORTANCE_DEFAULT is below IMPORTANCE_HIGH, so a channel the user lowered to
    // default reports false.
    return channel.importance >= NotificationManager.IMPORTANCE_HIGH
  }

  private fun openAppNotificationSettings(): Boolean {
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
      putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
      // NEW_TASK lets the intent start when startSettingsIntent falls back to the application
      // Context, which has no task of its own.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return startSettingsIntent(intent)
  }

  private fun openAlarmChannelSettingsInternal(): Boolean {
    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
      putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
      putExtra(Settings.EXTRA_CHANNEL_ID, NotificationHelper.CHANNEL_ID)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return startSettingsIntent(intent)
  }

  private fun startSettingsIntent(intent: Intent): Boolean {
    val starter = activityProvider?.invoke() ?: context
    return try {
      // A null resolveActivity means no screen on the device handles this action, so false is sent
      // instead of a thrown ActivityNotFoundException; any other exception also gives false.
      if (intent.resolveActivity(starter.packageManager) != null) {
        starter.startActivity(intent)
        true
      } else {
        false
      }
    } catch (e: Exception) {
      false
    }
  }

  override fun registerBackgroundCallback(dispatcherHandle: Long, callback: (Result<Unit>) -> Unit) {
    // The handle is only stored here, and the call always reports success.
    store.setDispatcherHandle(dispatcherHandle)
    callback(Result.success(Unit))
  }

  override fun getOemEnhancementStatus(callback: (Result<OemEnhancementStatus>) -> Unit) {
    callback(Result.success(OemSettingsNavigator.getStatus(context)))
  }

  override fun openOemSetting(kind: OemSettingKind, callback: (Result<Boolean>) -> Unit) {
    // The Activity is used when one is available; the Context is used only when there is none.
    val opened = activityProvider?.invoke()?.let { OemSettingsNavigator.open(it, kind) }
      ?: OemSettingsNavigator.open(context, kind)
    callback(Result.success(opened))
  }

  override fun stopAlarmRinging(alarmId: Long, callback: (Result<Unit>) -> Unit) {
    try {
      // Stopping the ring also cancels any pending snooze and clears the stored snooze count, and
      // clearing the launch extras stops consumeLaunchAlarmId from reporting this alarm again
      // later.
      AlarmForegroundService.stop(context, alarmId)
      scheduler.cancelSnooze(alarmId)
      store.clearSnoozeRemaining(alarmId)
      AlarmLaunchBridge.clearLaunchExtras(activityProvider?.invoke()?.intent)
      callback(Result.success(Unit))
    } catch (e: Exception) {
      callback(Result.failure(e))
    }
  }

  override fun snoozeAlarm(alarmId: Long, callback: (Result<Long>) -> Unit) {
    try {
      val alarm = store.getById(alarmId) ?: run {
        callback(Result.failure(IllegalArgumentException("Alarm $alarmId not found")))
        return
      }
      // The result codes are: -1 means the alarm has no snoozing, 0 means no snoozes are left, and
      // a positive value is the count left after this snooze.
      if (alarm.snoozeTimes <= 0) {
        callback(Result.success(-1L))
        return
      }
      val stored = store.getSnoozeRemaining(alarmId)
      // A negative stored value means no count is recorded yet, so the alarm's full snoozeTimes is
      // used; with snoozeTimes 3 and nothing stored, remaining is 3 and this snooze leaves 2.
      val remaining = if (stored >= 0) stored else alarm.snoozeTimes
      if (remaining <= 0) {
        callback(Result.success(0L))
        return
      }
      AlarmForegroundService.stop(context, alarmId)
      NotificationHelper.cancel(
        context,
        AlarmForegroundService.notificationId(alarmId)
      )
      // The interval has a floor of 30 s: snoozeIntervalSec 10 gives 30000 ms, while 300 gives
      // 300000 ms.
      val intervalMs = max(30L, alarm.snoozeIntervalSec) * 1000L
      val triggerAt = System.currentTimeMillis() + intervalMs
      scheduler.schedule(alarm, triggerAt, fromSnooze = true)
      val newRemaining = remaining - 1L
      // The count goes down only after schedule returns, so a throw while scheduling leaves it
      // unchanged.
      store.setSnoozeRemaining(alarmId, newRemaining)
      callback(Result.success(newRemaining))
    } catch (e: Exception) {
      callback(Result.failure(e))
    }
  }

  override fun getSnoozeRemaining(alarmId: Long, callback: (Result<Long>) -> Unit) {
    val alarm = store.getById(alarmId) ?: run {
      // An unknown alarm gets -1, the same value snoozeAlarm uses when an alarm has no snoozing.
      callback(Result.success(-1L))
      return
    }
    val stored = store.getSnoozeRemaining(alarmId)
    callback(Result.success(if (stored >= 0) stored else alarm.snoozeTimes))
  }

  override fun consumeLaunchAlarmId(callback: (Result<Long>) -> Unit) {
    val activity = activityProvider?.invoke()
    // An id already captured by AlarmLaunchBridge comes first, then one read from the Activity's
    // intent; both paths clear the intent extras so one launch is reported once, and -1 means
    // neither held an id.
    AlarmLaunchBridge.consume()?.let { id ->
      AlarmLaunchBridge.clearLaunchExtras(activity?.intent)
      callback(Result.success(id))
      return
    }
    val id = AlarmLaunchBridge.extractAndClearIntent(activity?.intent)
    callback(Result.success(id ?: -1L))
  }

  companion object {
    /**
     * This request code goes with the notification permission request so its answer can be told
     * apart from others.
     */
    const val REQ_NOTIFICATION = 44001
  }
}
