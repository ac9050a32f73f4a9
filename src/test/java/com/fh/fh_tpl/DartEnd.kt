package com.fh.fh_tpl

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Acts as Flutter's Dart side on the stand-in engine's messenger, for the start and the tests. */
class DartEnd(engine: FlutterEngine) {
    val messenger: BinaryMessenger = engine.dartExecutor.dartSide

    data class MethodError(val code: String, val message: String?, val details: Any?)

    /** Sends [args] to a pigeon host API and returns its decoded reply list. */
    @Suppress("UNCHECKED_CAST")
    fun pigeon(channel: String, codec: MessageCodec<Any?>, args: List<Any?>? = null): List<Any?>? {
        var answer: Any? = null
        BasicMessageChannel(messenger, channel, codec).send(args) { answer = it }
        idle()
        return answer as List<Any?>?
    }

    /** Invokes a MethodChannel method; returns its success value, a [MethodError], or "notImplemented". */
    fun invoke(channel: String, method: String, args: Any? = null): Any? {
        var answer: Any? = null
        MethodChannel(messenger, channel).invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = MethodError(errorCode, errorMessage, errorDetails)
            }
            override fun notImplemented() { answer = "notImplemented" }
        })
        idle()
        return answer
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
