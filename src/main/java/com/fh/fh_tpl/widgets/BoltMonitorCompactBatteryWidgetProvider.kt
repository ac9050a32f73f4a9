package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

/**
 * Differs from the wide monitor provider only in layoutId and compact = true.
 */
class BoltMonitorCompactBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    layoutId = "battery_monitor_compact",
    contentKey = "monitor",
    artResourceId = R.drawable.bolt_battery_monitor_v1,
    fallbackTitle = "电池监测",
    compact = true,
)
