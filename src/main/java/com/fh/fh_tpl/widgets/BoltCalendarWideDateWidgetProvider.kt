/*
 * Supplies the wide calendar artwork and label to BoltStyleDateWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltCalendarWideDateWidgetProvider : BoltStyleDateWidgetProvider(
    family = "calendar",
    wide = true,
    artwork = R.drawable.bolt_date_calendar_wide_v1,
    label = "月历视图"
)
