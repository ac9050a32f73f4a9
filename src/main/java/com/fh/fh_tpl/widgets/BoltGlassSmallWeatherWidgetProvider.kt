/*
 * Small glass weather widget that passes its style id and layout to
 * BoltStyleWeatherWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltGlassSmallWeatherWidgetProvider : BoltStyleWeatherWidgetProvider(
    styleId = "weather_glass_small",
    layoutId = R.layout.bolt_weather_v1_glass_small,
)
