/*
 * Fills the weather half of a clock widget from stored config strings, and asks BoltClockWeatherV4
 * for a refresh on every broadcast it receives. onReceive lets the superclass handle the intent
 * first, then holds the broadcast open until the refresh callback runs. bindViews first decides
 * whether the stored data counts as present. It then picks the text and visibility of each weather
 * view, and some views also depend on whether widgetId ends in "_small" or "_wide".
 */
package com.fh.fh_tpl.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.fh.fh_tpl.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class BoltWeatherStyleClockWidgetProvider(
    id: String,
    layout: Int,
) : BoltStyleClockWidgetProvider(id, layout) {

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // goAsync keeps the receiver alive past onReceive. The callback finishes it, and the catch
        // finishes it when the call throws, so the broadcast is not left pending.
        val pendingResult: BroadcastReceiver.PendingResult = goAsync()
        try {
            BoltClockWeatherV4.refreshIfNeeded(context, widgetId) { pendingResult.finish() }
        } catch (_: Exception) {
            pendingResult.finish()
        }
    }

    override fun bindViews(context: Context, views: RemoteViews, appWidgetId: Int) {
        val city = config(context, "weather_city", "").trim()
        val temp = config(context, "weather_temp", "").trim()
        val updatedAt = config(context, "weather_updated_at", "").toLongOrNull() ?: 0L
        val now = System.currentTimeMillis()
        // Data counts only with a city, a parsable temperature and a timestamp no more than five
        // minutes ahead of now. A missing or unparsable timestamp becomes 0 and fails.
        val hasWeather = city.isNotEmpty() && validTemperature(temp) &&
                updatedAt > 0L && updatedAt <= now + 5L * 60L * 1000L
        val cacheAge = now - updatedAt
        val maximumCacheAge = 2L * 60L * 60L * 1000L
        // Two hours is 7,200,000 ms. Data updated three hours ago has an age of 10,800,000, so the
        // status reads as cached.
        val showCached = hasWeather && cacheAge >= maximumCacheAge
        val condition = config(context, "weather_condition", "").trim()
        val humidity = config(context, "weather_humidity", "").trim()
        val feelsLike = config(context, "weather_feels_like", "").trim()
        val updated = if (updatedAt > 0L) {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(updatedAt))
        } else ""
        val range = if (hasWeather && validTemperature(feelsLike)) "体感 ${degrees(feelsLike)}" else ""
        views.setTextViewText(R.id.clock_v4_weather_city, city.ifEmpty { "天气" })
        views.setTextViewText(R.id.clock_v4_weather_temp, if (hasWeather) degrees(temp) else "--°")
        views.setTextViewText(R.id.clock_v4_weather_condition, if (hasWeather) condition else "")
        views.setViewVisibility(R.id.clock_v4_weather_condition, if (hasWeather && condition.isNotEmpty()) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.clock_v4_weather_range, range)
        views.setViewVisibility(R.id.clock_v4_weather_range, if (range.isBlank()) View.GONE else View.VISIBLE)
        if (widgetId.endsWith("_small")) {
            // Only the small variant hides the pill, and only when it would hold neither a
            // condition nor feels-like text.
            views.setViewVisibility(R.id.clock_v4_weather_pill, if (hasWeather && (condition.isNotEmpty() || range.isNotEmpty())) View.VISIBLE else View.GONE)
        }
        views.setTextViewText(R.id.clock_v4_weather_humidity, "湿度 ${if (hasWeather && validHumidity(humidity)) percent(humidity) else "--"}")
        views.setViewVisibility(R.id.clock_v4_weather_humidity, if (widgetId.endsWith("_wide") && hasWeather && validHumidity(humidity)) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.clock_v4_weather_status, when {
            !hasWeather -> "等待天气数据"
            showCached -> "缓存 · ${updated}更新"
            else -> "${updated}更新"
        })
        views.setViewVisibility(R.id.clock_v4_weather_status, View.VISIBLE)
    }

    /**
     * Accepts an optional sign, digits, an optional decimal part and optional unit marks, so "21.5
     * ℃" and "-3" pass while "abc" or an empty string fail.
     */
    private fun validTemperature(value: String) = Regex("[+-]?[0-9]+(?:\\.[0-9]+)?(?:\\s*[°℃CFcf]+)?").matches(value)
    private fun validHumidity(value: String) = value.removeSuffix("%").toDoubleOrNull()?.takeIf { it.isFinite() && it in 0.0..100.0 } != null
}

/** Also the weather V1 family's humidity text. "55" becomes "55%" and "55%" is unchanged. */
internal fun percent(value: String): String = if (value.endsWith("%")) value else "$value%"

/**
 * Existing degree or Celsius suffixes are kept. "21" becomes "21°" and "21℃" is unchanged. Also the
 * weather V1 family's temperature text.
 */
internal fun degrees(value: String): String = when { value.isBlank() -> "--°"; value.endsWith("°") || value.endsWith("℃") || value.endsWith("C", true) -> value; else -> "${value}°" }
