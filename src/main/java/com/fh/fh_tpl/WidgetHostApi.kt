/*
 * Declares the native operations Flutter can invoke for home-screen widgets and wires each one to
 * its own message channel. setUp registers one BasicMessageChannel per method, all sharing the
 * custom codec. An incoming message has its positional arguments unpacked, and the matching
 * interface method is called with a callback. Whatever Result that callback receives is turned
 * into a reply list by wrapResult or wrapError. Calling setUp with a null api clears every handler
 * instead.
 */
package com.fh.fh_tpl

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** APIs called from Flutter and implemented by native Android. */
interface WidgetHostApi {
  /**
   * Results arrive through callbacks rather than return values, so an implementation may finish
   * asynchronously before the reply is sent.
   */
  fun checkWidgetCapabilities(callback: (Result<WidgetCapability>) -> Unit)

  fun requestPinWidget(widgetId: String, callback: (Result<WidgetPinResult>) -> Unit)

  /**
   * Consume methods may yield null, which is still wrapped as a one-element list holding null.
   */
  fun consumePendingLaunchRoute(callback: (Result<String?>) -> Unit)

  fun consumePinResult(callback: (Result<String?>) -> Unit)

  /**
   * Unlike the consume methods, the success value here is a non-null String.
   */
  fun listInstalledInstanceIds(widgetId: String, callback: (Result<String>) -> Unit)

  companion object {
    /** The codec used by WidgetHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      // The codec is a singleton object, so every channel shares one instance.
      WidgetHostApiCodec
    }

    /** Sets up a [WidgetHostApi] to handle messages from a [binaryMessenger]. */
    @Suppress("UNCHECKED_CAST")
    fun setUp(binaryMessenger: BinaryMessenger, api: WidgetHostApi?) {
      run {
        // The channel name must match the Dart side exactly, and both ends must use the same codec
        // or the custom types fail to decode.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.widget_plugin.WidgetHostApi.checkWidgetCapabilities", codec)
        if (api != null) {
          // The incoming message is ignored because this method takes no arguments.
          channel.setMessageHandler { _, reply ->
            api.checkWidgetCapabilities { result: Result<WidgetCapability> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                // Failures become a three-element list of code, message and details.
                reply.reply(error.wrapError())
              } else {
                val data = result.getOrNull()
                // Success goes out as a one-element list, which differs in length from the
                // three-element error list.
                reply.reply(wrapResult(data))
              }
            }
          }
        } else {
          // Removing the handler detaches this channel, so later messages on it get no native
          // handling.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.widget_plugin.WidgetHostApi.requestPinWidget", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Arguments arrive as a list in parameter order; index 0 is the widget id, cast
            // without a null check.
            val widgetIdArg = args[0] as String
            api.requestPinWidget(widgetIdArg) { result: Result<WidgetPinResult> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(error.wrapError())
              } else {
                val data = result.getOrNull()
                reply.reply(wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.widget_plugin.WidgetHostApi.consumePendingLaunchRoute", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.consumePendingLaunchRoute { result: Result<String?> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(error.wrapError())
              } else {
                val data = result.getOrNull()
                reply.reply(wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.widget_plugin.WidgetHostApi.consumePinResult", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.consumePinResult { result: Result<String?> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(error.wrapError())
              } else {
                val data = result.getOrNull()
                reply.reply(wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.widget_plugin.WidgetHostApi.listInstalledInstanceIds", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Same argument layout as requestPinWidget: the widget id is the only element.
            val widgetIdArg = args[0] as String
            api.listInstalledInstanceIds(widgetIdArg) { result: Result<String> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(error.wrapError())
              } else {
                val data = result.getOrNull()
                reply.reply(wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
