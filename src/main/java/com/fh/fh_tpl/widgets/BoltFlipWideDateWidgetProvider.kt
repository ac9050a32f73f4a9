/*
 * Passes the flip style, true, the wide drawable and a label to BoltStyleDateWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFlipWideDateWidgetProvider : BoltStyleDateWidgetProvider(
    "flip", true, R.drawable.bolt_date_flip_wide_v1, "翻页日历"
)
