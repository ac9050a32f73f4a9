/*
 * Wide cute clock widget that binds the clock_cute_wide key to the wide cute clock layout.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltCuteWideClockWidgetProvider : BoltStyleClockWidgetProvider("clock_cute_wide", R.layout.bolt_clock_v4_cute_wide)
