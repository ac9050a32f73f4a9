package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

/**
 * Differs from the wide pet battery provider only in widgetId and compact = true.
 */
class BoltPetCompactBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    widgetId = "battery_pet_compact",
    style = "pet",
    artwork = R.drawable.bolt_battery_pet_v1,
    label = "萌宠电量",
    compact = true,
)
