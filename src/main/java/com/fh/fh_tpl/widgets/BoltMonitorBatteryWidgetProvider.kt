/*
 * Monitor battery widget with a wide id that supplies style, artwork and label and leaves compact
 * unset.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltMonitorBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    widgetId = "battery_monitor_wide",
    style = "monitor",
    artwork = R.drawable.bolt_battery_monitor_v1,
    label = "电池监测",
)
