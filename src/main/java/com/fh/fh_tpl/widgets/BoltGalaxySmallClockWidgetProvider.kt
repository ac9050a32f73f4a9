package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

/**
 * widgetId and layoutId must stay paired; the wide galaxy clock has its own.
 */
class BoltGalaxySmallClockWidgetProvider : BoltStyleClockWidgetProvider(
    widgetId = "clock_galaxy_small",
    layoutId = R.layout.bolt_clock_v4_galaxy_small,
)
