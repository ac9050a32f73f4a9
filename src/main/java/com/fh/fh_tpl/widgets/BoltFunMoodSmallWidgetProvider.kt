/*
 * Passes the mood style, false and the small mood drawable to BoltStyleFunWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFunMoodSmallWidgetProvider : BoltStyleFunWidgetProvider("mood", false, R.drawable.bolt_fun_mood_small_v1)
