/*
 * Shows the days until the configured "date" through bindMetric; a past date gives a negative
 * count, and a blank one gives 0.
 */
package com.fh.fh_tpl.widgets

import android.content.Context
import android.widget.RemoteViews

import com.fh.fh_tpl.R

class BoltBirthdayWidgetProvider : BoltBaseWidgetProvider() {
    override val widgetId: String = "birthday"
    override val layoutId: Int = R.layout.bolt_metric_widget

    override fun bindViews(context: Context, views: RemoteViews, appWidgetId: Int) {
        bindMetric(context, views, "生日倒计时", "#FFD35A", daysUntil(config(context, "date", "")).toString())
    }
}
