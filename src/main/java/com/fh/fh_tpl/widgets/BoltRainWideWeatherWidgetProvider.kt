/*
 * Wide rain-themed weather widget that pairs its style id with its layout.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltRainWideWeatherWidgetProvider : BoltStyleWeatherWidgetProvider(
    styleId = "weather_rain_wide",
    layoutId = R.layout.bolt_weather_v1_rain_wide,
)
