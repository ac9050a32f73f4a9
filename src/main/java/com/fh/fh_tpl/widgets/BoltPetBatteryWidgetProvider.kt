package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

/**
 * Shares the "pet" key, art and fallback title with the compact variant.
 */
class BoltPetBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    layoutId = "battery_pet_wide",
    contentKey = "pet",
    artResourceId = R.drawable.bolt_battery_pet_v1,
    fallbackTitle = "萌宠电量",
)
