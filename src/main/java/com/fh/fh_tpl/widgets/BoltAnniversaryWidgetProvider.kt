/*
 * Shows the whole days between today and the configured "date" through bindMetric, with a fixed
 * title and colour.
 */
package com.fh.fh_tpl.widgets

import android.content.Context
import android.widget.RemoteViews

import com.fh.fh_tpl.R

class BoltAnniversaryWidgetProvider : BoltBaseWidgetProvider() {
    override val widgetId: String = "anniversary"
    override val layoutId: Int = R.layout.bolt_metric_widget

    override fun bindViews(context: Context, views: RemoteViews, appWidgetId: Int) {
        // daysSince takes the absolute value, so a date three days ahead also shows 3; a blank or
        // unparsable date shows 0.
        bindMetric(context, views, "纪念日", "#E85A87", daysSince(config(context, "date", "")).toString())
    }
}
