/*
 * Compact space battery widget. Setting compact = true selects smaller decode and render sizes.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltSpaceCompactBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    widgetId = "battery_space_compact",
    style = "space",
    artwork = R.drawable.bolt_battery_space_v1,
    label = "星空电量",
    compact = true,
)
