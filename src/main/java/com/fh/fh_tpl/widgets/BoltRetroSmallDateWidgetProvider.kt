/*
 * Small retro date widget, defined by its family, artwork and display label.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltRetroSmallDateWidgetProvider : BoltStyleDateWidgetProvider(
    family = "retro",
    wide = false,
    artwork = R.drawable.bolt_date_retro_small_v1,
    label = "复古日历",
)
