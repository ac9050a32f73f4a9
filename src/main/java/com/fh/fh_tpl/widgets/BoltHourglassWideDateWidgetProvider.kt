/*
 * Wide hourglass date widget that passes its family, wide artwork and label to
 * BoltStyleDateWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltHourglassWideDateWidgetProvider : BoltStyleDateWidgetProvider(
    family = "hourglass",
    wide = true,
    artwork = R.drawable.bolt_date_hourglass_wide_v1,
    label = "时光沙漏",
)
