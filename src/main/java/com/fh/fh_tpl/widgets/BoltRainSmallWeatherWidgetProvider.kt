/*
 * Small rain-themed weather widget that pairs its style id with its layout.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltRainSmallWeatherWidgetProvider : BoltStyleWeatherWidgetProvider(
    styleId = "weather_rain_small",
    layoutId = R.layout.bolt_weather_v1_rain_small,
)
