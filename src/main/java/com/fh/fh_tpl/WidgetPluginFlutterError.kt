/*
 * Error type whose code, message and details wrapError passes through unchanged.
 */
package com.fh.fh_tpl

class WidgetPluginFlutterError (
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()
