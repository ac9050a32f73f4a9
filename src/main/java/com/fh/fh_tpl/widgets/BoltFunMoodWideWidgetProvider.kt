/*
 * Passes the mood style, true and the wide mood drawable to BoltStyleFunWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFunMoodWideWidgetProvider : BoltStyleFunWidgetProvider("mood", true, R.drawable.bolt_fun_mood_wide_v1)
