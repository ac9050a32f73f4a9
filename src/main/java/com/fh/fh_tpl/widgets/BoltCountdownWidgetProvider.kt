/*
 * Countdown widget that reads the date setting (empty when unset), turns it into a day count with
 * daysUntil, and shows that count through bindMetric with default colour #37DDF5.
 */
package com.fh.fh_tpl.widgets

import android.content.Context
import android.widget.RemoteViews
import com.fh.fh_tpl.R

class BoltCountdownWidgetProvider : BoltBaseWidgetProvider() {
  override val widgetId = "countdown"
  override val layoutId = R.layout.bolt_metric_widget

  override fun bindViews(context: Context, views: RemoteViews, appWidgetId: Int) {
    val date = config(context, "date", "")
    bindMetric(context, views, "距离目标", "#37DDF5", daysUntil(date).toString())
  }
}
