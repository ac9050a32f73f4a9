/*
 * Supplies the wide flip battery widget's id, style key, drawable and label to the shared battery
 * base.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFlipBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    "battery_flip_wide", "flip", R.drawable.bolt_battery_flip_v1, "翻页电量"
)
