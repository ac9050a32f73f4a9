/*
 * Supplies the narrow calendar artwork and label to BoltStyleDateWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltCalendarSmallDateWidgetProvider : BoltStyleDateWidgetProvider(
    family = "calendar",
    wide = false,
    artwork = R.drawable.bolt_date_calendar_small_v1,
    label = "月历视图"
)
