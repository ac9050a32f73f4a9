/*
 * Wide sakura date widget, defined by its family, artwork and display label.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltSakuraWideDateWidgetProvider : BoltStyleDateWidgetProvider(
    family = "sakura",
    wide = true,
    artwork = R.drawable.bolt_date_sakura_wide_v1,
    label = "星夜花景",
)
