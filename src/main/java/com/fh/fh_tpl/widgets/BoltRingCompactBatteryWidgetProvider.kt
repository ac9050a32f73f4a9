/*
 * Compact ring battery widget. Setting compact = true makes the base class use its smaller bitmap
 * sizes.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltRingCompactBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    widgetId = "battery_ring_compact",
    style = "ring",
    artwork = R.drawable.bolt_battery_ring_v1,
    label = "环形电量",
    compact = true,
)
