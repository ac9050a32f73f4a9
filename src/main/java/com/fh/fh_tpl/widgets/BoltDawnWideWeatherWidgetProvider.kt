/*
 * Binds the dawn wide weather widget id to its layout.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltDawnWideWeatherWidgetProvider : BoltStyleWeatherWidgetProvider(
    "weather_dawn_wide",
    R.layout.bolt_weather_v1_dawn_wide,
)
