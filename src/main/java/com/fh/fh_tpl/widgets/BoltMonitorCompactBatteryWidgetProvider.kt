package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

/**
 * Differs from the wide monitor provider only in widgetId and compact = true.
 */
class BoltMonitorCompactBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    widgetId = "battery_monitor_compact",
    style = "monitor",
    artwork = R.drawable.bolt_battery_monitor_v1,
    label = "电池监测",
    compact = true,
)
