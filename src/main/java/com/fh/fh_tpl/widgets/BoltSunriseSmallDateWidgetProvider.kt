/*
 * Small sunrise date widget; differs from the wide one by flag and drawable.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltSunriseSmallDateWidgetProvider : BoltStyleDateWidgetProvider(
    "sunrise",
    false,
    R.drawable.bolt_date_sunrise_small_v1,
    "日出极简",
)
