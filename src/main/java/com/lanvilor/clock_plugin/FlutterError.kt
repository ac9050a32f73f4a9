package com.lanvilor.clock_plugin

/**
 * 错误类 —— 携带错误码、消息与附加详情。
 */
class FlutterError (
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()
