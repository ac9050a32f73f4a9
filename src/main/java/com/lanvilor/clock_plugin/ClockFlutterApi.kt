package com.lanvilor.clock_plugin

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** APIs implemented by Flutter and called from native Android. */
class ClockFlutterApi(private val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String = "") {
  companion object {
    /** The codec used by ClockFlutterApi. */
    val codec: MessageCodec<Any?> by lazy {
      ClockHostApiCodec
    }
  }

  /** Tells Dart that an alarm fired. With no Dart listener the callback gets a channel error. */
  fun onAlarmFired(eventArg: AlarmTriggerEvent, callback: (Result<Unit>) -> Unit) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.clock_plugin.ClockFlutterApi.onAlarmFired$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(eventArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String?, it[2])))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(ClockApiPigeonUtils.createConnectionError(channelName)))
      }
    }
  }
}
