/*
 * Passes the habit style, true and the wide habit drawable to BoltStyleFunWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFunHabitWideWidgetProvider : BoltStyleFunWidgetProvider("habit", true, R.drawable.bolt_fun_habit_wide_v1)
