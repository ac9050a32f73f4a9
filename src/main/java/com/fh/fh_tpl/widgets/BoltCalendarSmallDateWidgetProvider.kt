package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

/**
 * Shares the "calendar" key with the wide variant and differs only in the wide flag and
 * background.
 */
class BoltCalendarSmallDateWidgetProvider : BoltStyleDateWidgetProvider(
    widgetId = "calendar",
    wide = false,
    backgroundDrawable = R.drawable.bolt_date_calendar_small_v1,
    categoryTitle = "月历视图"
)
