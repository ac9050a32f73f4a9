/*
 * Passes the habit style, false and the small habit drawable to BoltStyleFunWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFunHabitSmallWidgetProvider : BoltStyleFunWidgetProvider("habit", false, R.drawable.bolt_fun_habit_small_v1)
