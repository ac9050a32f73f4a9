/*
 * Small hourglass date widget that passes its family, small artwork and label to
 * BoltStyleDateWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltHourglassSmallDateWidgetProvider : BoltStyleDateWidgetProvider(
    family = "hourglass",
    wide = false,
    artwork = R.drawable.bolt_date_hourglass_small_v1,
    label = "时光沙漏",
)
