/*
 * Wide crystal date widget that uses the same crystal key and label as the small one, but with
 * true.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltCrystalWideDateWidgetProvider : BoltStyleDateWidgetProvider("crystal", true, R.drawable.bolt_date_crystal_wide_v1, "琉璃水晶")
