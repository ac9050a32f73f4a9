package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

/**
 * Wide hourglass date widget; key and fallback title match the small one.
 */
class BoltHourglassWideDateWidgetProvider : BoltStyleDateWidgetProvider(
    contentKey = "hourglass",
    wide = true,
    artResourceId = R.drawable.bolt_date_hourglass_wide_v1,
    fallbackTitle = "时光沙漏",
)
