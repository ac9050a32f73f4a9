/*
 * Star clock widget that gives only its id and layout to BoltBaseWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltStarClockWidgetProvider : BoltBaseWidgetProvider() {
    override val widgetId = "star_clock"
    override val layoutId = R.layout.bolt_star_clock_widget
}
