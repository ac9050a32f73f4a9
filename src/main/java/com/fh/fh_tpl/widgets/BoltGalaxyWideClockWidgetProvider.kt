package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

/**
 * Wide variant; the widgetId and layoutId both name the wide galaxy clock.
 */
class BoltGalaxyWideClockWidgetProvider : BoltStyleClockWidgetProvider(
    widgetId = "clock_galaxy_wide",
    layoutId = R.layout.bolt_clock_v4_galaxy_wide,
)
