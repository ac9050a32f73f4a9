/*
 * Supplies the wide energy battery widget's id, style key, drawable and label to the shared
 * battery base.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltEnergyBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    "battery_energy_wide", "energy", R.drawable.bolt_battery_energy_v1, "充电能量"
)
