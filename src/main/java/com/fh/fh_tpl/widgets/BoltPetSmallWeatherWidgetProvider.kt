/*
 * Small pet weather widget that passes its style id and layout to BoltStyleWeatherWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltPetSmallWeatherWidgetProvider : BoltStyleWeatherWidgetProvider(
    styleId = "weather_pet_small",
    layoutId = R.layout.bolt_weather_v1_pet_small,
)
