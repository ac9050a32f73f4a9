package com.lanvilor.clock_plugin

import android.util.Log

/** Shared helpers of the clock plugin's pigeon channels. */
internal object ClockApiPigeonUtils {
  fun createConnectionError(channelName: String): FlutterError {
    return FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
  }

  fun wrapResult(result: Any?): List<Any?> {
    return listOf(result)
  }

  /**
   * A [FlutterError] keeps its code, message and details; other throwables send their class name,
   * toString and the cause plus stack trace.
   */
  fun wrapError(exception: Throwable): List<Any?> {
    return if (exception is FlutterError) {
      listOf(
        exception.code,
        exception.message,
        exception.details
      )
    } else {
      listOf(
        exception.javaClass.simpleName,
        exception.toString(),
        "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
      )
    }
  }

  /** Lists are compared element by element, so nested lists compare by contents. */
  fun deepEquals(a: Any?, b: Any?): Boolean {
    if (a is List<*> && b is List<*>) {
      return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
    }
    return a == b
  }
}
