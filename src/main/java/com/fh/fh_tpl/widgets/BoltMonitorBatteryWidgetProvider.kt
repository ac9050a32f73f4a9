package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

/**
 * Same content key, art and title as the compact monitor widget.
 */
class BoltMonitorBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    layoutId = "battery_monitor_wide",
    contentKey = "monitor",
    artResourceId = R.drawable.bolt_battery_monitor_v1,
    fallbackTitle = "电池监测",
)
