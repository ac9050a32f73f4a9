/*
 * Passes the countdown style, false and the small countdown drawable to
 * BoltStyleFunWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFunCountdownSmallWidgetProvider : BoltStyleFunWidgetProvider("countdown", false, R.drawable.bolt_fun_countdown_small_v1)
