/*
 * Compact status battery widget with the same style as the wide one but smaller bitmaps.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltStatusCompactBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    widgetId = "battery_status_compact",
    style = "status",
    artwork = R.drawable.bolt_battery_status_v1,
    label = "状态电量",
    compact = true,
)
