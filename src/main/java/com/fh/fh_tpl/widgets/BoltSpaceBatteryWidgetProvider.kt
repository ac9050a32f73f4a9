/*
 * Wide space-themed battery widget, defined by its artwork and display label.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltSpaceBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    widgetId = "battery_space_wide",
    style = "space",
    artwork = R.drawable.bolt_battery_space_v1,
    label = "星空电量",
)
