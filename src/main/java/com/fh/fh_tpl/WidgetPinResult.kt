/*
 * Pin request outcome sent over the channel as a five-element list whose order toList and fromList
 * must share.
 */
package com.fh.fh_tpl

/** Pin request and callback result payload. */
data class WidgetPinResult(
  val status: String,
  val widgetId: String? = null,
  val errorCode: String? = null,
  val message: String? = null,
  val pinSupported: Boolean? = null,
) {
  fun toList(): List<Any?> {
    return listOf(
      status,
      widgetId,
      errorCode,
      message,
      pinSupported,
    )
  }

  companion object {
    fun fromList(list: List<Any?>): WidgetPinResult {
      val status = list[0] as String
      // Only status is required; the remaining entries may be null and are cast as nullable.
      val widgetId = list[1] as String?
      val errorCode = list[2] as String?
      val message = list[3] as String?
      val pinSupported = list[4] as Boolean?
      return WidgetPinResult(status, widgetId, errorCode, message, pinSupported)
    }
  }
}
