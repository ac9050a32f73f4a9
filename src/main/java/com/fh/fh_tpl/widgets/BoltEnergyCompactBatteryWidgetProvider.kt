/*
 * Same energy style, drawable and label as the wide variant, with a trailing true flag.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltEnergyCompactBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    "battery_energy_compact", "energy", R.drawable.bolt_battery_energy_v1, "充电能量", true
)
