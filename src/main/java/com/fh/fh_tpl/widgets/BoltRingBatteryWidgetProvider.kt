/*
 * Wide ring-style battery widget that uses the base class's default non-compact sizes.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltRingBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    widgetId = "battery_ring_wide",
    style = "ring",
    artwork = R.drawable.bolt_battery_ring_v1,
    label = "环形电量",
)
