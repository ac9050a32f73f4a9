/*
 * Small crystal date widget that shares the crystal key and passes false where its wide sibling
 * passes true.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltCrystalSmallDateWidgetProvider : BoltStyleDateWidgetProvider("crystal", false, R.drawable.bolt_date_crystal_small_v1, "琉璃水晶")
