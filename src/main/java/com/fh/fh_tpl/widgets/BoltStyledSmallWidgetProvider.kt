/*
 * Binds the shared slot provider to the SMALL widget slot.
 */
package com.fh.fh_tpl.widgets

class BoltStyledSmallWidgetProvider : BoltStyledSlotProvider(BoltWidgetSlot.SMALL)
