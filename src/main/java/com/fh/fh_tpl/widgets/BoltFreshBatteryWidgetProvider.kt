/*
 * Supplies the wide fresh battery widget's id, style key, drawable and label to the shared battery
 * base.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFreshBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    "battery_fresh_wide", "fresh", R.drawable.bolt_battery_fresh_v1, "清新电量"
)
