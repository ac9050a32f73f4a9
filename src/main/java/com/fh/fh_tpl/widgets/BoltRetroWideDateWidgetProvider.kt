/*
 * Wide retro date widget, defined by its family, artwork and display label.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltRetroWideDateWidgetProvider : BoltStyleDateWidgetProvider(
    family = "retro",
    wide = true,
    artwork = R.drawable.bolt_date_retro_wide_v1,
    label = "复古日历",
)
