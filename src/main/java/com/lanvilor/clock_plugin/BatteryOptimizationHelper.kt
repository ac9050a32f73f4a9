package com.lanvilor.clock_plugin

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/** 电池优化白名单：查询本应用是否已忽略电池优化，并打开对应的系统界面。 */
object BatteryOptimizationHelper {
  fun isWhitelisted(ctx: Context): Boolean {
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    return pm.isIgnoringBatteryOptimizations(ctx.packageName)
  }

  /**
   * Not yet exempt: the system's per-app request dialog, else the exemption list. Already exempt:
   * the list only. Returns whether a screen started.
   */
  fun requestOrOpenSettings(ctx: Context): Boolean {
    val list = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    val candidates = if (isWhitelisted(ctx)) listOf(list) else listOf(
      Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}")),
      list,
    )
    return candidates.any { intent ->
      try {
        // NEW_TASK is required when ctx is the application context.
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
      } catch (_: Exception) {
        false
      }
    }
  }
}
