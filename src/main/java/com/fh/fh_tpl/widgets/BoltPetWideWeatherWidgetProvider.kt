/*
 * Wide pet weather widget that passes its style id and layout to BoltStyleWeatherWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltPetWideWeatherWidgetProvider : BoltStyleWeatherWidgetProvider(
    styleId = "weather_pet_wide",
    layoutId = R.layout.bolt_weather_v1_pet_wide,
)
