/*
 * Fills the weather widget's RemoteViews from string config values. A single hasWeather check,
 * which needs a city, a temperature and a valid update time, decides between real values and
 * placeholders for the main fields. The forecast row takes hourly entries when there are any and
 * falls back to daily ones. detail handles the labelled humidity, wind and air fields, and icon
 * maps condition text to a drawable.
 */
package com.fh.fh_tpl.widgets

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.fh.fh_tpl.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Weather V1 family: binds the weather_v1_* views from the weather_* config keys, over the clock
 * family's skin and background handling. The forecast row shows weather_hourly after a "现在"
 * column when it has entries, otherwise the days of weather_daily.
 */
abstract class BoltStyleWeatherWidgetProvider(
    styleId: String,
    layoutId: Int,
) : BoltStyleClockWidgetProvider(styleId, layoutId) {

    override fun bindViews(context: Context, views: RemoteViews, appWidgetId: Int) {
        // Every value is a config string that defaults to empty and is trimmed before use.
        val city = config(context, "weather_city", "").trim()
        val temp = config(context, "weather_temp", "").trim()
        val condition = config(context, "weather_condition", "").trim()
        val feelsLike = config(context, "weather_feels_like", "").trim()
        // A missing or non-numeric time becomes 0, which makes hasWeather false.
        val updatedAt = config(context, "weather_updated_at", "").toLongOrNull() ?: 0L
        val now = System.currentTimeMillis()
        // Condition is not required. For example, city and temperature set but an empty update
        // time gives "--°" and the waiting status.
        val hasWeather = city.isNotEmpty() && temp.isNotEmpty() && updatedAt > 0L
        views.setTextViewText(R.id.weather_v1_city, city.ifEmpty { "天气" })
        views.setTextViewText(R.id.weather_v1_temp, if (hasWeather) degrees(temp) else "--°")
        views.setTextViewText(R.id.weather_v1_condition, if (hasWeather) condition else "")
        // The icon is always set, even from empty text, and visibility then hides it when there is
        // no weather.
        views.setImageViewResource(R.id.weather_v1_icon, icon(condition))
        views.setViewVisibility(R.id.weather_v1_icon, visibleIf(hasWeather && condition.isNotEmpty()))
        views.setTextViewText(R.id.weather_v1_range, if (hasWeather && feelsLike.isNotEmpty()) "体感 ${degrees(feelsLike)}" else "")
        // percent runs only on non-empty humidity, so an empty value stays empty and detail hides
        // the field.
        detail(views, R.id.weather_v1_humidity, "湿度", config(context, "weather_humidity", "").trim().let { if (it.isEmpty()) it else percent(it) }, hasWeather)
        detail(views, R.id.weather_v1_wind, "风力", config(context, "weather_wind", ""), hasWeather)
        detail(views, R.id.weather_v1_air, "空气", config(context, "weather_air", ""), hasWeather)
        views.setTextViewText(
            R.id.weather_v1_status,
            if (hasWeather) "${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(updatedAt))}更新" else "等待天气数据",
        )

        val hourly = BoltWeatherForecastV1.parse(config(context, "weather_hourly", ""), true, now)
        // Daily entries are parsed only when the hourly list comes out empty.
        val forecast = hourly.ifEmpty { BoltWeatherForecastV1.parse(config(context, "weather_daily", ""), false, now) }
        views.setViewVisibility(R.id.weather_v1_forecast, visibleIf(forecast.isNotEmpty()))
        // The "now" column appears only beside hourly entries, never beside daily ones.
        views.setViewVisibility(R.id.weather_v1_now_column, visibleIf(hasWeather && hourly.isNotEmpty()))
        views.setTextViewText(R.id.weather_v1_now_label, "现在")
        views.setTextViewText(R.id.weather_v1_now_temp, if (hasWeather) degrees(temp) else "--°")
        views.setImageViewResource(R.id.weather_v1_now_icon, icon(condition))
        // There are three slots. Extra forecast entries are not shown, and slots without an entry
        // are set to GONE.
        forecastViews.forEachIndexed { index, ids ->
            val item = forecast.getOrNull(index)
            views.setViewVisibility(ids[0], visibleIf(item != null))
            // return@forEachIndexed skips only this slot, and the loop goes on with the next one.
            if (item == null) return@forEachIndexed
            views.setTextViewText(ids[1], item.label)
            views.setImageViewResource(ids[2], icon(item.condition))
            views.setTextViewText(ids[3], item.temperature)
        }
    }

    /**
     * The text always gets a "--" placeholder, but the view is visible only with weather and a
     * value; an empty wind sets "风力 --" and stays GONE.
     */
    private fun detail(views: RemoteViews, viewId: Int, label: String, value: String, hasWeather: Boolean) {
        val text = value.trim()
        views.setTextViewText(viewId, "$label ${text.ifEmpty { "--" }}")
        views.setViewVisibility(viewId, visibleIf(hasWeather && text.isNotEmpty()))
    }

    private fun visibleIf(visible: Boolean) = if (visible) View.VISIBLE else View.GONE

    /**
     * The order of the checks in icon decides mixed conditions: "雨夹雪" matches snow before rain,
     * "多云" matches partly cloudy before plain cloud, and text that matches nothing, including
     * empty text, gives the sun icon.
     */
    companion object {
        /** Column, day label, icon and temperature of each of the three forecast slots. */
        private val forecastViews = listOf(
            intArrayOf(R.id.weather_v1_forecast_column_0, R.id.weather_v1_forecast_day_0, R.id.weather_v1_forecast_icon_0, R.id.weather_v1_forecast_temp_0),
            intArrayOf(R.id.weather_v1_forecast_column_1, R.id.weather_v1_forecast_day_1, R.id.weather_v1_forecast_icon_1, R.id.weather_v1_forecast_temp_1),
            intArrayOf(R.id.weather_v1_forecast_column_2, R.id.weather_v1_forecast_day_2, R.id.weather_v1_forecast_icon_2, R.id.weather_v1_forecast_temp_2),
        )

        /** Picks the icon from the condition text, e.g. "小雨" gives rain and "多云" partly cloudy. */
        private fun icon(condition: String): Int = when {
            "雪" in condition -> R.drawable.bolt_weather_icon_snow_v1
            "雨" in condition -> R.drawable.bolt_weather_icon_rain_v1
            "雾" in condition || "霾" in condition -> R.drawable.bolt_weather_icon_fog_v1
            "多云" in condition || "晴间" in condition -> R.drawable.bolt_weather_icon_partly_cloudy_v1
            "阴" in condition || "云" in condition -> R.drawable.bolt_weather_icon_cloud_v1
            else -> R.drawable.bolt_weather_icon_sun_v1
        }
    }
}
