/*
 * Pairs the small flip clock id with its layout through BoltStyleClockWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFlipSmallClockWidgetProvider : BoltStyleClockWidgetProvider(
    "clock_flip_small",
    R.layout.bolt_clock_v4_flip_small,
)
