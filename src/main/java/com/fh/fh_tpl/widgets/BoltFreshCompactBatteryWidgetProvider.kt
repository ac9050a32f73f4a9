/*
 * Same fresh style, drawable and label as the wide variant, with a trailing true flag.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFreshCompactBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    "battery_fresh_compact", "fresh", R.drawable.bolt_battery_fresh_v1, "清新电量", true
)
