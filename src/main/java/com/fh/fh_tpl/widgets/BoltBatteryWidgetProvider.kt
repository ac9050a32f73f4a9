/*
 * Shows the battery percent from BoltWidgetRegistry as text and as a bar. The widget is refreshed
 * whenever a battery or power broadcast reaches this provider.
 */
package com.fh.fh_tpl.widgets

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.fh.fh_tpl.R

class BoltBatteryWidgetProvider : BoltBaseWidgetProvider() {
    override val widgetId: String = "tech_battery"
    override val layoutId: Int = R.layout.bolt_battery_widget

    override fun bindViews(context: Context, views: RemoteViews, appWidgetId: Int) {
        val percent = BoltWidgetRegistry.readBatteryPercent(context)
        views.setTextViewText(R.id.bolt_widget_title, "科技电量")
        views.setTextViewText(R.id.bolt_widget_value, "$percent%")
        // The maximum is 100, so the percent fills the bar directly.
        views.setProgressBar(R.id.bolt_widget_progress, 100, percent, false)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first so that the standard widget broadcasts still reach onUpdate.
        super.onReceive(context, intent)
        when (intent.action) {
            Intent.ACTION_BATTERY_CHANGED,
            Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_POWER_DISCONNECTED -> BoltWidgetRegistry.refresh(context, widgetId)
        }
    }
}
