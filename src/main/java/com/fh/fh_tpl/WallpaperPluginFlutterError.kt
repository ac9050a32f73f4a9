/*
 * Exception type carrying a string code plus an optional message and arbitrary details.
 */
package com.fh.fh_tpl

class WallpaperPluginFlutterError(
    val code: String,
    override val message: String? = null,
    val details: Any? = null,
) : Throwable()
