package com.fh.fh_tpl.widgets

/**
 * Binds the shared styled slot provider to the LARGE slot.
 */
class BoltStyledLargeWidgetProvider : BoltStyledSlotProvider(BoltWidgetSlot.LARGE)
