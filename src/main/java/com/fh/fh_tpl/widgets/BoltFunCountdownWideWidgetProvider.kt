/*
 * Passes the countdown style, true and the wide countdown drawable to BoltStyleFunWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFunCountdownWideWidgetProvider : BoltStyleFunWidgetProvider("countdown", true, R.drawable.bolt_fun_countdown_wide_v1)
