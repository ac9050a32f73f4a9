package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

/** 科技风大号天气小组件。 */
class BoltTechWideWeatherWidgetProvider : BoltStyleWeatherWidgetProvider(
    "weather_tech_wide",
    R.layout.bolt_weather_v1_tech_wide,
)
