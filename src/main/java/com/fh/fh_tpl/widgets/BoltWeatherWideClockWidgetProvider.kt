/*
 * Wide weather clock; its "_wide" id suffix turns on the humidity line.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltWeatherWideClockWidgetProvider : BoltWeatherStyleClockWidgetProvider(
    id = "clock_weather_wide",
    layout = R.layout.bolt_clock_v4_weather_wide,
)
