/*
 * Builds the reply lists that WidgetHostApi sends back for successful and failed calls.
 */
package com.fh.fh_tpl

import android.util.Log

internal fun wrapResult(result: Any?): List<Any?> {
  return listOf(result)
}

internal fun Throwable.wrapError(): List<Any?> {
  return if (this is WidgetPluginFlutterError) {
    listOf(
      code,
      message,
      details
      )
  } else {
    // Other throwables report their class name, string form, and the cause plus stack trace text.
    listOf(
      javaClass.simpleName,
      toString(),
      "Cause: " + cause + ", Stacktrace: " + Log.getStackTraceString(this)
      )
  }
}
