/*
 * Wide sunrise date widget; passes true where the small variant passes false.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltSunriseWideDateWidgetProvider : BoltStyleDateWidgetProvider(
    "sunrise",
    true,
    R.drawable.bolt_date_sunrise_wide_v1,
    "日出极简",
)
