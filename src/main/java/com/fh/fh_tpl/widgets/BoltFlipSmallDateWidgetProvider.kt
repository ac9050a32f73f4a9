/*
 * Passes the flip style, false, the small drawable and a label to BoltStyleDateWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFlipSmallDateWidgetProvider : BoltStyleDateWidgetProvider(
    "flip", false, R.drawable.bolt_date_flip_small_v1, "翻页日历"
)
