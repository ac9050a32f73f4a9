/*
 * Small cute clock widget that binds the clock_cute_small key to its small cute clock layout.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltCuteSmallClockWidgetProvider : BoltStyleClockWidgetProvider("clock_cute_small", R.layout.bolt_clock_v4_cute_small)
