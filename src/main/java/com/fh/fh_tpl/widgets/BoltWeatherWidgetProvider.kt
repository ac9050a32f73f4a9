/*
 * Labels five weather day slots with weekday names, starting from today.
 */
package com.fh.fh_tpl.widgets

import android.content.Context
import android.widget.RemoteViews
import com.fh.fh_tpl.R
import java.util.Calendar

/** Weather widget with live weekday labels. */
class BoltWeatherWidgetProvider : BoltBaseWidgetProvider() {
    override val widgetId = "weather"
    override val layoutId = R.layout.bolt_weather_widget

    override fun bindViews(context: Context, views: RemoteViews, appWidgetId: Int) {
        val labels = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
        val ids = intArrayOf(
            R.id.bolt_weather_day_1,
            R.id.bolt_weather_day_2,
            R.id.bolt_weather_day_3,
            R.id.bolt_weather_day_4,
            R.id.bolt_weather_day_5
        )
        val calendar = Calendar.getInstance()
        ids.forEachIndexed { index, id ->
            val weekday = (calendar.get(Calendar.DAY_OF_WEEK) + index + 5) % 7
            views.setTextViewText(id, labels[weekday])
        }
    }
}
