/*
 * Small sakura weather widget that pairs its style id with its layout.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltSakuraSmallWeatherWidgetProvider : BoltStyleWeatherWidgetProvider(
    styleId = "weather_sakura_small",
    layoutId = R.layout.bolt_weather_v1_sakura_small,
)
