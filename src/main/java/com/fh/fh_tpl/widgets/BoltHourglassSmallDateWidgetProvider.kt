package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

/**
 * Shares the "hourglass" key and fallback title with the wide date variant.
 */
class BoltHourglassSmallDateWidgetProvider : BoltStyleDateWidgetProvider(
    contentKey = "hourglass",
    wide = false,
    artResourceId = R.drawable.bolt_date_hourglass_small_v1,
    fallbackTitle = "时光沙漏",
)
