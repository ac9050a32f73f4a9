/*
 * Wide simple clock widget that pairs its widget id with its layout.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltSimpleWideClockWidgetProvider : BoltStyleClockWidgetProvider(
    widgetId = "clock_simple_wide",
    layoutId = R.layout.bolt_clock_v4_simple_wide,
)
