/*
 * Wide glass weather widget that passes its style id and layout to BoltStyleWeatherWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltGlassWideWeatherWidgetProvider : BoltStyleWeatherWidgetProvider(
    styleId = "weather_glass_wide",
    layoutId = R.layout.bolt_weather_v1_glass_wide,
)
