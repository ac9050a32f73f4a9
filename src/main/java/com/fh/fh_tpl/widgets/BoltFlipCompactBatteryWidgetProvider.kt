/*
 * Same flip style, drawable and label as the wide variant, with a trailing true flag.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFlipCompactBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    "battery_flip_compact", "flip", R.drawable.bolt_battery_flip_v1, "翻页电量", true
)
