/*
 * Small sakura date widget, defined by its family, artwork and display label.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltSakuraSmallDateWidgetProvider : BoltStyleDateWidgetProvider(
    family = "sakura",
    wide = false,
    artwork = R.drawable.bolt_date_sakura_small_v1,
    label = "星夜花景",
)
