package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

/** 科技风小号天气小组件。 */
class BoltTechSmallWeatherWidgetProvider : BoltStyleWeatherWidgetProvider(
    "weather_tech_small",
    R.layout.bolt_weather_v1_tech_small,
)
