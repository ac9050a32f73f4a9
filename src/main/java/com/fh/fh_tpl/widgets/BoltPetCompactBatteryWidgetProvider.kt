package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

/**
 * Differs from the wide pet battery provider only in layoutId and compact = true.
 */
class BoltPetCompactBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    layoutId = "battery_pet_compact",
    contentKey = "pet",
    artResourceId = R.drawable.bolt_battery_pet_v1,
    fallbackTitle = "萌宠电量",
    compact = true,
)
