/*
 * Binds the dawn small weather widget id to its layout.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltDawnSmallWeatherWidgetProvider : BoltStyleWeatherWidgetProvider(
    "weather_dawn_small",
    R.layout.bolt_weather_v1_dawn_small,
)
