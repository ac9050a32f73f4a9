/*
 * Pet battery widget with a wide id that supplies style, artwork and label and leaves compact
 * unset.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltPetBatteryWidgetProvider : BoltStyleBatteryWidgetProvider(
    widgetId = "battery_pet_wide",
    style = "pet",
    artwork = R.drawable.bolt_battery_pet_v1,
    label = "萌宠电量",
)
