/*
 * Holds one immutable reading of the battery, where each null field means the value was
 * unavailable. read takes the sticky battery broadcast and turns its raw extras into percent,
 * charging state, health, degrees and volts. While charging, it also asks BatteryManager for the
 * time left. The text getters format these values for display and fall back to placeholders.
 * toChannelMap exposes the raw fields under their property names.
 */
package com.fh.fh_tpl.widgets

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import java.util.Locale

data class BoltBatterySnapshot(
    val percent: Int? = null,
    val charging: Boolean? = null,
    val remainingMinutes: Int? = null,
    val health: String? = null,
    val temperatureC: Double? = null,
    val voltageV: Double? = null,
    val full: Boolean = false
) {
    val percentText: String get() = percent?.let { "$it%" } ?: "--%"

    val statusText: String get() = when {
        // Checked first because a full battery also has charging set to false and would otherwise
        // read as not charging.
        full -> "已充满"
        charging == true -> "充电中"
        charging == false -> "未充电"
        else -> "状态待更新"
    }

    /**
     * For example, 125 minutes gives "2小时5分钟" and 45 gives "45分钟"; the hours part is left out
     * below an hour.
     */
    val estimateText: String? get() = remainingMinutes?.let {
        val h = it / 60
        val m = it % 60
        buildString {
            if (h > 0) append("${h}小时")
            append("${m}分钟")
        }
    }

    val temperatureText: String get() = temperatureC?.let {
        "%.${if (it % 1.0 == 0.0) "0" else "1"}f°C".format(Locale.ROOT, it)
    } ?: "—"

    val voltageText: String get() = voltageV?.let { "%.2fV".format(Locale.ROOT, it) } ?: "—"

    fun toChannelMap(): Map<String, Any?> = mapOf(
        "percent" to percent,
        "charging" to charging,
        "remainingMinutes" to remainingMinutes,
        "health" to health,
        "temperatureC" to temperatureC,
        "voltageV" to voltageV,
        "full" to full
    )

    companion object {
        fun read(context: Context): BoltBatterySnapshot {
            val appContext = context.applicationContext
            // Registering a null receiver only returns the sticky broadcast without subscribing;
            // if no broadcast exists, every field stays unknown.
            val battery = appContext.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            ) ?: return BoltBatterySnapshot()

            // A battery counts as absent only when the extra is present and false; a missing extra
            // is not treated as absent.
            if (battery.hasExtra(BatteryManager.EXTRA_PRESENT) &&
                !battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)
            ) return BoltBatterySnapshot()

            val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
            // FULL maps to false, and the full flag carries that state instead; unknown or
            // unlisted statuses stay null.
            val charging = when (status) {
                BatteryManager.BATTERY_STATUS_CHARGING -> true
                BatteryManager.BATTERY_STATUS_DISCHARGING,
                BatteryManager.BATTERY_STATUS_NOT_CHARGING,
                BatteryManager.BATTERY_STATUS_FULL -> false
                else -> null
            }
            val health = when (battery.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN)) {
                BatteryManager.BATTERY_HEALTH_GOOD -> "良好"
                BatteryManager.BATTERY_HEALTH_OVERHEAT -> "过热"
                BatteryManager.BATTERY_HEALTH_DEAD -> "失效"
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "过压"
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "异常"
                BatteryManager.BATTERY_HEALTH_COLD -> "过冷"
                else -> null
            }
            // The multiplication is done in Long, so level 50 at scale 200 gives 25; a level
            // outside 0..scale gives null.
            val percent = if (scale > 0 && level in 0..scale) (level * 100L / scale).toInt() else null
            // Int.MIN_VALUE marks a missing extra, so real sub-zero readings survive; the value is
            // in tenths, so 315 becomes 31.5.
            val temperatureTenths = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            // Millivolts, so 4200 becomes 4.2; zero or negative readings become null.
            val voltageMillivolts = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
            // The charge-time estimate is only asked for while charging; otherwise it stays null.
            val estimate = if (charging == true) remainingMinutes(appContext) else null
            return BoltBatterySnapshot(
                percent = percent,
                charging = charging,
                remainingMinutes = estimate,
                health = health,
                temperatureC = temperatureTenths.takeIf { it != Int.MIN_VALUE }?.let { it / 10.0 },
                voltageV = voltageMillivolts.takeIf { it > 0 }?.let { it / 1000.0 },
                full = status == BatteryManager.BATTERY_STATUS_FULL
            )
        }

        // Charge time left, rounded up to whole minutes; null when unknown.
        private fun remainingMinutes(context: Context): Int? {
            val manager = context.getSystemService(BatteryManager::class.java) ?: return null
            // runCatching turns a thrown call into null, and a negative result is treated as
            // unknown by the next check.
            val millis = runCatching { manager.computeChargeTimeRemaining() }.getOrNull() ?: return null
            if (millis < 0L) return null
            val fullMinutes = millis / 60_000L
            // A partial minute rounds up, so 90_000 ms gives 1 + 1 = 2 and 120_000 gives exactly
            // 2.
            val extraMinute = if (millis % 60_000L == 0L) 0L else 1L
            // The value is clamped before the Int conversion so that a very large value cannot
            // wrap around.
            return (fullMinutes + extraMinute).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
    }
}
