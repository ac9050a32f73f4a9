/*
 * Extension that fills a metric widget's title, value and suffix views, reading the text and color
 * settings through config with caller defaults and tinting all three views with one colour.
 */
package com.fh.fh_tpl.widgets

import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews
import com.fh.fh_tpl.R

internal fun BoltBaseWidgetProvider.bindMetric(context: Context, views: RemoteViews, defaultText: String, defaultColor: String, value: String) {
  val text = config(context, "text", defaultText)
  val color =
      try {
        Color.parseColor(config(context, "color", defaultColor))
      } catch (_: Exception) {
        Color.parseColor(defaultColor)
      }
  views.setTextViewText(R.id.bolt_widget_title, text)
  views.setTextViewText(R.id.bolt_widget_value, value)
  views.setTextViewText(R.id.bolt_widget_suffix, "天")
  views.setTextColor(R.id.bolt_widget_title, color)
  views.setTextColor(R.id.bolt_widget_value, color)
  views.setTextColor(R.id.bolt_widget_suffix, color)
}
