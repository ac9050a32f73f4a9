/*
 * Pairs the wide flip clock id with its layout through BoltStyleClockWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFlipWideClockWidgetProvider : BoltStyleClockWidgetProvider(
    "clock_flip_wide",
    R.layout.bolt_clock_v4_flip_wide,
)
