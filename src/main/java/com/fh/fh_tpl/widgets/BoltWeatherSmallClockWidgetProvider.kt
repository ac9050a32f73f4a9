/*
 * Small clock-and-weather widget using its own key and layout.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltWeatherSmallClockWidgetProvider : BoltWeatherStyleClockWidgetProvider(
    "clock_weather_small",
    R.layout.bolt_clock_v4_weather_small,
)
