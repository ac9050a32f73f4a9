/*
 * Bridge for calls from Flutter. setUp registers one BasicMessageChannel per method, named after
 * that method. Each handler takes the decoded argument list, casts its first element to the
 * parameter type, calls the implementation and sends its Result back as a reply list. Every method
 * except getPlatformVersion answers through a callback, so the implementation can reply later from
 * another task. Arguments are decoded with ClockHostApiCodec, so custom types such as AlarmInfo
 * and OemSettingKind arrive already rebuilt.
 */
package com.lanvilor.clock_plugin

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** APIs called from Flutter and implemented by native Android. */
interface ClockHostApi {
  /**
   * This is the only method that returns directly; its handler catches whatever it throws and
   * sends it back as an error list.
   */
  fun getPlatformVersion(): String

  /**
   * Each time an implementation invokes a callback, one reply goes back to Flutter.
   */
  fun scheduleAlarm(alarm: AlarmInfo, callback: (Result<Unit>) -> Unit)

  fun cancelAlarm(id: Long, callback: (Result<Unit>) -> Unit)

  fun cancelAllAlarms(callback: (Result<Unit>) -> Unit)

  fun getAlarms(callback: (Result<List<AlarmInfo>>) -> Unit)

  fun requestExactAlarmPermission(callback: (Result<Boolean>) -> Unit)

  fun requestNotificationPermission(callback: (Result<Boolean>) -> Unit)

  fun requestIgnoreBatteryOptimization(callback: (Result<Boolean>) -> Unit)

  fun checkPermissions(callback: (Result<PermissionStatus>) -> Unit)

  fun openNotificationSettings(callback: (Result<Boolean>) -> Unit)

  fun openAlarmChannelSettings(callback: (Result<Boolean>) -> Unit)

  fun registerBackgroundCallback(dispatcherHandle: Long, callback: (Result<Unit>) -> Unit)

  fun getOemEnhancementStatus(callback: (Result<OemEnhancementStatus>) -> Unit)

  fun openOemSetting(kind: OemSettingKind, callback: (Result<Boolean>) -> Unit)

  fun stopAlarmRinging(alarmId: Long, callback: (Result<Unit>) -> Unit)

  fun snoozeAlarm(alarmId: Long, callback: (Result<Long>) -> Unit)

  fun getSnoozeRemaining(alarmId: Long, callback: (Result<Long>) -> Unit)

  fun consumeLaunchAlarmId(callback: (Result<Long>) -> Unit)

  companion object {
    /** The codec used by ClockHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      // This is the same codec object that ClockFlutterApi uses, so messages in both directions
      // share the same type markers.
      ClockHostApiCodec
    }

    /** Sets up a [ClockHostApi] to handle messages from a [binaryMessenger]. */
    @Suppress("UNCHECKED_CAST")
    fun setUp(binaryMessenger: BinaryMessenger, api: ClockHostApi?) {
      // Channel names must match the Dart side exactly, or messages never reach these handlers.
      // A null api removes the handlers.
      fun handle(method: String, call: (ClockHostApi, List<Any?>, BasicMessageChannel.Reply<Any?>) -> Unit) {
        // For example, cancelAlarm listens on
        // "dev.flutter.pigeon.clock_plugin.ClockHostApi.cancelAlarm"; unlike ClockFlutterApi, no
        // suffix is added to the name.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.clock_plugin.ClockHostApi.$method", codec)
        if (api != null) {
          // A null message becomes an empty list, so methods that take no arguments still run when
          // Dart sends nothing.
          channel.setMessageHandler { message, reply -> call(api, (message as List<Any?>?).orEmpty(), reply) }
        } else {
          channel.setMessageHandler(null)
        }
      }
      // Errors go back as a three-element list and successes as a one-element list (null for a
      // Unit result), so the receiver can tell them apart by length.
      fun <T> replyTo(reply: BasicMessageChannel.Reply<Any?>): (Result<T>) -> Unit = { result ->
        val error = result.exceptionOrNull()
        if (error != null) {
          // The error list has three elements: a FlutterError sends its code, message and details,
          // and any other throwable sends its class name, text and stack trace.
          reply.reply(ClockApiPigeonUtils.wrapError(error))
        } else {
          // As an example, getAlarms sends back [list of AlarmInfo], while snoozeAlarm sends back
          // [the Long its implementation produced].
          reply.reply(ClockApiPigeonUtils.wrapResult(result.getOrNull().takeUnless { it == Unit }))
        }
      }
      handle("getPlatformVersion") { a, _, reply ->
        val wrapped: List<Any?> = try {
          // Only this handler catches exceptions itself; the others report failures only when the
          // implementation passes Result.failure to its callback.
          ClockApiPigeonUtils.wrapResult(a.getPlatformVersion())
        } catch (exception: Throwable) {
          ClockApiPigeonUtils.wrapError(exception)
        }
        reply.reply(wrapped)
      }
      // The codec has already rebuilt the AlarmInfo from marker 128; a null or other value here
      // throws when the cast runs.
      handle("scheduleAlarm") { a, args, reply -> a.scheduleAlarm(args[0] as AlarmInfo, replyTo(reply)) }
      handle("cancelAlarm") { a, args, reply -> a.cancelAlarm(args[0] as Long, replyTo(reply)) }
      handle("cancelAllAlarms") { a, _, reply -> a.cancelAllAlarms(replyTo(reply)) }
      handle("getAlarms") { a, _, reply -> a.getAlarms(replyTo(reply)) }
      handle("requestExactAlarmPermission") { a, _, reply -> a.requestExactAlarmPermission(replyTo(reply)) }
      handle("requestNotificationPermission") { a, _, reply -> a.requestNotificationPermission(replyTo(reply)) }
      handle("requestIgnoreBatteryOptimization") { a, _, reply -> a.requestIgnoreBatteryOptimization(replyTo(reply)) }
      handle("checkPermissions") { a, _, reply -> a.checkPermissions(replyTo(reply)) }
      handle("openNotificationSettings") { a, _, reply -> a.openNotificationSettings(replyTo(reply)) }
      handle("openAlarmChannelSettings") { a, _, reply -> a.openAlarmChannelSettings(replyTo(reply)) }
      handle("registerBackgroundCallback") { a, args, reply -> a.registerBackgroundCallback(args[0] as Long, replyTo(reply)) }
      handle("getOemEnhancementStatus") { a, _, reply -> a.getOemEnhancementStatus(replyTo(reply)) }
      // The codec has already turned the raw Int under marker 133 into an OemSettingKind through
      // ofRaw.
      handle("openOemSetting") { a, args, reply -> a.openOemSetting(args[0] as OemSettingKind, replyTo(reply)) }
      handle("stopAlarmRinging") { a, args, reply -> a.stopAlarmRinging(args[0] as Long, replyTo(reply)) }
      handle("snoozeAlarm") { a, args, reply -> a.snoozeAlarm(args[0] as Long, replyTo(reply)) }
      handle("getSnoozeRemaining") { a, args, reply -> a.getSnoozeRemaining(args[0] as Long, replyTo(reply)) }
      handle("consumeLaunchAlarmId") { a, _, reply -> a.consumeLaunchAlarmId(replyTo(reply)) }
    }
  }
}
