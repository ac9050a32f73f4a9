/*
 * Wide status-style battery widget. The status style adds health and temperature to its
 * description.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltStatusBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    widgetId = "battery_status_wide",
    style = "status",
    artwork = R.drawable.bolt_battery_status_v1,
    label = "状态电量",
)
